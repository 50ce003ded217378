package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.Presenter;

import java.util.Locale;

/**
 * Displays a comparison of a pair of numeric values, where the compared value can be colored to be evaluated
 * against the baseline (good or bad)
 */
public class NumericComparisonView extends LinearLayout
{
  /** Specifies how comparison values are compared for display purposes. */
  public enum ComparisonDirection
  {
    /** No comparison will be performed. */
    None,

    /** A lower value for the second value wil be 'good' */
    LowerIsBetter,

    /** A higher value for the second value wil be 'good' */
    HigherIsBetter
  }

  /**
   * Used only when the difference points the wrong way for the current direction; both instance
   * colors are resolved from the context in the constructor.
   */
  private static final int BAD_COLOR = Color.RED;
  private final int GOOD_COLOR;
  private final int NEUTRAL_COLOR;

  private TextView _itemName;
  private TextView _baseValue;
  private TextView _comparedValue;

  private ComparisonDirection _comparisonDirection;

  public NumericComparisonView(Context context)
  {
    this(context, null);
  }

  public NumericComparisonView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    LayoutInflater.from(context).inflate(R.layout.view_numeric_comparison, this);

    _itemName = findViewById(R.id.item_name);
    _baseValue = findViewById(R.id.base_value);
    _comparedValue = findViewById(R.id.compared_value);

    // The good color comes from an app resource, while the neutral color is taken from the theme's
    // primary text color so unchanged values look like ordinary text.
    GOOD_COLOR = ContextCompat.getColor(context, R.color.omni_green);

    TypedValue tv = new TypedValue();
    // Passing true resolves references, so tv.data holds the final color value rather than a
    // resource reference.
    getContext().getTheme().resolveAttribute(android.R.attr.textColorPrimary, tv, true);

    // LowerIsBetter is the default until setComparisonDirection is called.
    _comparisonDirection = ComparisonDirection.LowerIsBetter;
    NEUTRAL_COLOR = tv.data;
  }

  /**
   * Sets the item name
   *
   * @param name
   */
  public void setItemName(String name)
  {
    _itemName.setText(name);
  }

  /**
   * Sets the direction of the comparison
   *
   * @param direction
   */
  public void setComparisonDirection(ComparisonDirection direction)
  {
    // The new direction affects only the next setComparedValues call; the current text color is
    // not recomputed here.
    _comparisonDirection = direction;
  }

  /**
   * Sets the double values displayed in the UI
   *
   * @param baseValue
   * @param comparedValue
   */
  public void setComparedValues(double baseValue, double comparedValue)
  {
    // Formatting uses the device locale, so the decimal separator may be a comma, for example 3.50
    // shown as "3,50".
    _baseValue.setText(String.format(Locale.getDefault(), "%.2f", baseValue));
    _comparedValue.setText(String.format(Locale.getDefault(), "%.2f", comparedValue));

    updateComparedValueStyle(comparedValue - baseValue);
  }

  /**
   * Sets the integer values displayed in the UI
   *
   * @param baseValue
   * @param comparedValue
   */
  public void setComparedValues(int baseValue, int comparedValue)
  {
    _baseValue.setText(String.format(Locale.getDefault(), "%d", baseValue));
    _comparedValue.setText(String.format(Locale.getDefault(), "%d", comparedValue));

    // The int difference is computed before widening, so extreme values can wrap; for example
    // MAX_VALUE minus -1 becomes negative.
    updateComparedValueStyle(comparedValue - baseValue);
  }

  /**
   * Sets the long values as times (formatted within this method) to be displayed in the UI. These values
   * are in milliseconds.
   *
   * @param baseValue
   * @param comparedValue
   */
  public void setComparedValuesWithTime(long baseValue, long comparedValue)
  {
    _baseValue.setText(Presenter.formatApproximateTimespan(baseValue, false));
    _comparedValue.setText(Presenter.formatApproximateTimespan(comparedValue, false));

    updateComparedValueStyle(comparedValue - baseValue);
  }

  /**
   * A zero difference is always neutral. With None, any nonzero difference falls through to the
   * good color because neither bad branch matches.
   */
  private void updateComparedValueStyle(double difference)
  {
    if (difference == 0)
    {
      _comparedValue.setTextColor(NEUTRAL_COLOR);
    }
    else if (difference > 0 && _comparisonDirection == ComparisonDirection.LowerIsBetter)
    {
      _comparedValue.setTextColor(BAD_COLOR);
    }
    else if (difference < 0 && _comparisonDirection == ComparisonDirection.HigherIsBetter)
    {
      _comparedValue.setTextColor(BAD_COLOR);
    }
    else
    {
      _comparedValue.setTextColor(GOOD_COLOR);
    }
  }
}
