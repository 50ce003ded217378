/*
 * Fills an inflated details layout from one QuantityItem. The child views are looked up once in
 * the constructor and reused for every item bound through setDataEntity. The descriptor,
 * instructions and user-defined text are shown only when non-empty, and the instructions header
 * follows the instructions' visibility. The quantity is shown unless route rules turn it off.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.UserDefinedPresenter;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.QuantityItem;

public class QuantityItemDetailsView extends LinearLayout implements IDataEntityView<QuantityItem>
{
  private final TextView _identifier;
  private final TextView _descriptor;
  private final QuantityView _quantity;
  private final TextView _instructionsHeader;
  private final TextView _instructions;
  private final TextView _udf;

  public QuantityItemDetailsView(Context context)
  {
    this(context, null);
  }

  public QuantityItemDetailsView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    LayoutInflater.from(context).inflate(R.layout.view_quantityitem_details, this);

    setOrientation(VERTICAL);

    _identifier = findViewById(R.id.identifier);
    _descriptor = findViewById(R.id.descriptor);
    _quantity = findViewById(R.id.quantity);
    _instructionsHeader = findViewById(R.id.instructions_header);
    _instructions = findViewById(R.id.instructions);
    _udf = findViewById(R.id.user_defined);
  }

  @Override
  public void setDataEntity(QuantityItem item)
  {
    _identifier.setText(item.getIdentifier());

    setTextOrHide(_descriptor, item.getDescriptor());

    // The result of setTextOrHide drives the header, so an item with no instructions hides both
    // the header and the body.
    _instructionsHeader.setVisibility(setTextOrHide(_instructions, item.getInstructions()) ?
        View.VISIBLE : View.GONE);

    // The item's detail level picks which set of user-defined fields the presenter formats.
    UserDefinedPresenter udf = new UserDefinedPresenter(item.getUserDefined(),
        getUDFTypeForDetailLevel(item.getDetailLevel()));
    setTextOrHide(_udf, udf.getDetails());

    // The quantity is hidden when quantities are off route-wide, or when all sizes are hidden and
    // the item matches the current detail level. Otherwise it is bound and made visible again,
    // since an earlier bind may have hidden it.
    if (!RouteRules.areQuantitiesEnabled() || (RouteRules.hideAllSizes() &&
        RouteRules.doesItemMatchDetailLevel(item)))
    {
      _quantity.setVisibility(View.GONE);
    }
    else
    {
      _quantity.setDataEntity1(item.getQuantity());
      _quantity.setVisibility(View.VISIBLE);
    }
  }

  private UserDefinedPresenter.AssociatedType getUDFTypeForDetailLevel(DetailLevel detailLevel)
  {
    switch (detailLevel)
    {
      case Route:
        return UserDefinedPresenter.AssociatedType.Route;
      case Stop:
        return UserDefinedPresenter.AssociatedType.Stop;
      case Order:
        return UserDefinedPresenter.AssociatedType.Order;
      case LineItem:
        return UserDefinedPresenter.AssociatedType.LineItem;
    }
    // Reached for any level outside these four; a null level fails earlier, with a
    // NullPointerException from the switch.
    throw new IllegalArgumentException("Detail level " + detailLevel + " is not supported");
  }

  private boolean setTextOrHide(TextView view, CharSequence text)
  {
    // Null and empty text both count as empty; for example, a descriptor of "" hides the view and
    // returns false.
    if (!TextUtils.isEmpty(text))
    {
      view.setText(text);
      view.setVisibility(View.VISIBLE);
      return true;
    }
    else
    {
      view.setVisibility(View.GONE);
      return false;
    }
  }
}
