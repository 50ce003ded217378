/*
 * Text watcher that trims typed quantity input to an optional minus sign, digits, the locale's
 * decimal separator and at most the given number of decimals, replacing the whole text with the
 * first match.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.text.Editable;
import android.text.TextWatcher;

import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuantityTextWatcher implements TextWatcher
{
  private boolean shouldFormat = true;
  private final Pattern formatPattern;

  /**
   * Build a text watcher to format quantity values.
   *
   * @param decimalDigits The number of decimal digits to allow.
   */
  public QuantityTextWatcher(int decimalDigits, boolean allowNegative)
  {
    String negativePattern = allowNegative ? "-?" : "";
    // With 2 digits, negatives allowed and '.' as the separator, this compiles (-?\d*\.\d{0,2});
    // typing 1.234 matches 1.23, while text with no separator does not match and is left alone.
    formatPattern = Pattern.compile(String.format(Locale.US, "(%1$s\\d*\\%2$s\\d{0,%3$d})",
        negativePattern,
        DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator(),
        decimalDigits));
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after)
  {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count)
  {
    // Only edits that add characters are formatted, so deletions pass through untouched.
    shouldFormat = count > before;
  }

  @Override
  public void afterTextChanged(Editable s)
  {
    if (s.length() > 0 && shouldFormat)
    {
      Matcher m = formatPattern.matcher(s);
      if (m.find())
      {
        shouldFormat = false;
        s.replace(0, s.length(), m.group());
        shouldFormat = true;
      }
    }
  }
}
