/*
 * Form for creating or editing a stop, order or line item, which returns the entered identity,
 * quantity type, descriptor, user-defined fields and SKU through IQuantityItemProvider. The
 * constructors inflate the layout and wire the widgets in init. The caller then calls setItem,
 * which branches on the identity's detail level to prefill, lock or hide fields. SKU choices come
 * from setSkuList and setRecentSkus and are shown by refreshView. The getters read the widgets
 * back, and getQuantityItemIdentity rebuilds the identity from the typed id, so setItem must run
 * before any getter.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.adapter.SkuListAdapter;
import com.zenverix.mobile.amx.ui.presenters.QuantityItemPresenter;
import com.zenverix.mobile.amx.ui.presenters.UserDefinedPresenter;
import com.zenverix.mobile.base.build.IProductFamilyConfiguration;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.entities.LineItemIdentity;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.OrderIdentity;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.QuantityType;
import com.zenverix.mobile.base.entities.Sku;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.UserDefined;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddNewQuantityItemView extends LinearLayout implements IQuantityItemProvider {
    private Spinner _orderTypeSpinner;
    /**
     * Parallel to the spinner's display array: the entry at the selected position is the numeric
     * quantity type that getQuantity parses.
     */
    private String[] _orderTypeValues;
    private EditText _descriptor;
    private EditText _id;
    private UserDefinedEditorView _udfEditor;
    /**
     * Set by setItem. It supplies the detail level and the stop and order ids that
     * getQuantityItemIdentity reuses.
     */
    private QuantityItemIdentity _quantityItemIdentity;
    private AutoCompleteTextView _skuPicker;
    /**
     * Keyed by Sku.toString(). getSku looks up the picker's exact text here, so a SKU is returned
     * only when the text equals one of these keys.
     */
    private Map<String, Sku> _skuMap;
    private List<Sku> _skuList;
    private Map<String, Date> _recentSkus;
    private TextView _skuLabel;
    private TextView _typeLabel;
    private IProductFamilyConfiguration _configuration;

    /**
     * Maximum lengths given to the descriptor field through LengthFilter: 32 characters for orders
     * and 128 for line items.
     */
    private static final int ORDER_DESCRIPTOR_COLUMN_SIZE = 32;
    private static final int LINEITEM_DESCRIPTION_COLUMN_SIZE = 128;



    public List<Sku> getSkuList() {
        return _skuList;
    }

    public Map<String, Date> getRecentSkus() {
        return _recentSkus;
    }

    /**
     * skuList must not be null. Every call rebuilds the lookup map; when two SKUs share the same
     * toString(), the later one replaces the earlier one.
     */
    public void setSkuList(List<Sku> skuList) {
        _skuList = skuList;
        _skuMap = new HashMap<>();
        for (Sku sku : skuList) {
            _skuMap.put(sku.toString(), sku);
        }
    }

    /**
     * Maps the default to a spinner position that follows the resource array's order. Pickup
     * selects position 0 and every other value selects position 1. The values are matched by enum
     * name.
     */
    public void setLineItemTypeDefault(Order.LineItemTypeDefault lineItemTypeDefault) {
        if(_orderTypeSpinner != null && lineItemTypeDefault != null) {
            int selection = 1; // Default is Normal (selection == 1)
            if(Order.LineItemTypeDefault.Pickup.name().equals(lineItemTypeDefault.name()))
            {
                selection = 0; // Pickup has selection == 0
            }

            _orderTypeSpinner.setSelection(selection);
        }
    }

    public void setRecentSkus(Map<String, Date> recentSkus) {
        _recentSkus = recentSkus;
    }

    /**
     * Writes the picker's visibility, as setItem also does, so whichever of the two runs last
     * decides. Example: with an empty list, the picker is hidden even when setItem showed it.
     */
    public void refreshView(){
        List<Sku> skuList = getSkuList();
        Map<String, Date> recentSkus = getRecentSkus();
        if(skuList != null && skuList.size() > 0 && RouteRules.areSkusEnabled()) {
            SkuListAdapter adapter = new SkuListAdapter(getContext(), skuList, recentSkus);
            _skuPicker.setAdapter(adapter);
            _skuPicker.setVisibility(VISIBLE);
            _skuLabel.setVisibility(VISIBLE);
        } else {
            _skuPicker.setVisibility(GONE);
            _skuLabel.setVisibility(GONE);
        }
    }

    public AddNewQuantityItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public AddNewQuantityItemView(Context context) {
        super(context);

        init(context);
    }

    private void init(Context context) {
        // Passing this as the root attaches the inflated children directly to this LinearLayout.
        LayoutInflater.from(context).inflate(R.layout.view_add_new_quantity_item, this);

        _typeLabel = (TextView) findViewById(R.id.pickup_delivery_label);
        _orderTypeSpinner = (Spinner) findViewById(R.id.new_order_type);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
                R.array.new_order_type_array, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        _orderTypeSpinner.setAdapter(adapter);

        _orderTypeValues = getResources().getStringArray(R.array.new_order_type_array_values);
        _descriptor = (EditText) findViewById(R.id.new_object_ref);
        _id = (EditText) findViewById(R.id.new_object_id);
        _skuPicker = (AutoCompleteTextView) findViewById(R.id.sku_picker);
        _skuLabel = (TextView) findViewById(R.id.sku_label);

        // Show Sku Items on Click
        _skuPicker.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (_skuPicker.isPopupShowing()) {
                    _skuPicker.dismissDropDown();
                }
                else {
                    _skuPicker.showDropDown();
                }

            }
            return false;
        });

        // The description row is hidden when the product family does not support item
        // descriptions.
        _configuration = ConfigurationManager.getInstance().getProductFamily().getConfiguration();
        if(!_configuration.areQuantityItemDescriptionsSupported()) {
            findViewById(R.id.new_object_ref_layout).setVisibility(GONE);
        }

        _udfEditor = (UserDefinedEditorView)findViewById(R.id.udf_editor);

        // The Add New Quantity Item dialog re-uses the edit details switch.
        if (RouteRules.isEditDetailsEnabled()) {
            _udfEditor.setVisibility(VISIBLE);
            UserDefined.Field[] values = UserDefined.Field.values();
            for (UserDefined.Field value : values) {
                _udfEditor.setFieldVisibility(value, true);
            }
        }
        else {
            _udfEditor.setVisibility(GONE);
        }
    }

    /**
     * id is only read when a new line item is set up; a non-empty value is pre-filled and locked.
     */
    public void setItem(QuantityItemIdentity quantityItemIdentity, boolean isItemExisting, String id) {
        _quantityItemIdentity = quantityItemIdentity;
        // Whether SKUs are shown depends on the item's detail level.
        boolean showSku = RouteRules.showSku(quantityItemIdentity.getDetailLevel());
        _skuPicker.setVisibility(showSku ? VISIBLE : GONE);
        _skuLabel.setVisibility(showSku ? VISIBLE : GONE);
        ManifestProvider manifestProvider = new ManifestProvider();

        // An existing stop shows its user-defined fields and its internal stop id read-only, and
        // hides the order type and descriptor.
        if (DetailLevel.Stop == quantityItemIdentity.getDetailLevel() && isItemExisting) {
            Stop stop = manifestProvider.getStop(quantityItemIdentity.getInternalStopId());

            _udfEditor.setUserDefined(stop.getUserDefined(), UserDefinedPresenter.AssociatedType.Stop);

            _id.setText(String.valueOf(stop.getInternalStopId()));
            _id.setEnabled(false);

            // hide Order stuff for Stop
            _orderTypeSpinner.setVisibility(GONE);
            _typeLabel.setVisibility(GONE);
            findViewById(R.id.descriptor).setVisibility(GONE);
        } else if(DetailLevel.Order == quantityItemIdentity.getDetailLevel()){
            ((TextView)findViewById(R.id.descriptor)).setText(getResources().getString(R.string.new_order_descriptor));
            ((TextView)findViewById(R.id.descriptor_label)).setText(R.string.new_object_ref);

            // The type spinner is hidden when the route works at line-item level or the order
            // already exists; getQuantity then returns None.
            if (DetailLevel.LineItem == RouteRules.getCurrentDetailLevel() || isItemExisting) {
                _orderTypeSpinner.setVisibility(GONE);
                _typeLabel.setVisibility(GONE);
            }

            // The identifier filters come from the product family configuration for the order
            // level.
            _id.setFilters(_configuration.getInputFiltersForNewItemIdentifier(DetailLevel.Order));
            _descriptor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(ORDER_DESCRIPTOR_COLUMN_SIZE)}); // db column length is 32

            // For an existing order the stored values are loaded, the id is locked and the
            // descriptor row is hidden, because the descriptor cannot be changed.
            if(isItemExisting){
                Order order = manifestProvider.getOrder(new OrderIdentity(quantityItemIdentity.getInternalStopId(), quantityItemIdentity.getOrderId()));

                _udfEditor.setUserDefined(order.getUserDefined(), UserDefinedPresenter.AssociatedType.Order);

                _id.setText(String.valueOf(order.getOrderId()));
                _id.setEnabled(false);
                _descriptor.setText(order.getDescriptor());

                // hide because one cannot change/alter the Order Descriptor
                findViewById(R.id.descriptor).setVisibility(GONE);
            } else {
                _udfEditor.setUserDefined(new UserDefined(), UserDefinedPresenter.AssociatedType.Order);
            }
        } else { // aka. (DetailLevel.LineItem == quantityItemIdentity.getDetailLevel())
            ((TextView)findViewById(R.id.descriptor)).setText(getResources().getString(R.string.new_line_item_descriptor));
            ((TextView)findViewById(R.id.descriptor_label)).setText(R.string.new_object_description);

            // The identifier filters come from the configuration for the line-item level, and the
            // description is limited to 128 characters.
            _id.setFilters(_configuration.getInputFiltersForNewItemIdentifier(DetailLevel.LineItem));
            _descriptor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(LINEITEM_DESCRIPTION_COLUMN_SIZE)}); // db column length is 128

            if(isItemExisting){
                LineItem lineItem = manifestProvider.getLineItem(new LineItemIdentity(quantityItemIdentity.getInternalStopId(), quantityItemIdentity.getOrderId(), quantityItemIdentity.getLineItemId()));

                _udfEditor.setUserDefined(lineItem.getUserDefined(), UserDefinedPresenter.AssociatedType.LineItem);
                _id.setText(String.valueOf(lineItem.getLineItemId()));
                _id.setEnabled(false);
                _descriptor.setText(lineItem.getDescriptor());
                // hide Order stuff for LineItem
                _orderTypeSpinner.setVisibility(GONE);
                findViewById(R.id.descriptor).setVisibility(GONE);
                _typeLabel.setVisibility(GONE);

                // Don't allow users to edit the Sku after they set it
                QuantityItemPresenter presenter = new QuantityItemPresenter(new QuantityItem(lineItem));
                _skuPicker.setText(presenter.getSkuIdAndDescription());
                _skuPicker.setEnabled(false);
            } else {
                // id must not be null here, since isEmpty is called on it.
                if (!id.isEmpty()) {
                    // Default the item id with the given value
                    _id.setText(id);
                    _id.setEnabled(false);
                }

                _udfEditor.setUserDefined(new UserDefined(), UserDefinedPresenter.AssociatedType.LineItem);
            }
        }
    }


    @Override
    public QuantityItemIdentity getQuantityItemIdentity() {
        // For a stop, the identity passed to setItem is returned unchanged.
        QuantityItemIdentity identity = _quantityItemIdentity;
        // Orders and line items are rebuilt around the typed id. Example: typing A12 on an order
        // gives OrderIdentity(stored stop id, "A12"); on a line item, the stored stop and order
        // ids are kept and A12 becomes the line item id.
        if(DetailLevel.Order == _quantityItemIdentity.getDetailLevel()) {
            OrderIdentity orderIdentity = new OrderIdentity(_quantityItemIdentity.getInternalStopId(), _id.getText().toString());
            return  new QuantityItemIdentity(orderIdentity);
        } else if(DetailLevel.LineItem == _quantityItemIdentity.getDetailLevel()) {
            LineItemIdentity lineItemIdentity = new LineItemIdentity(_quantityItemIdentity.getInternalStopId(), _quantityItemIdentity.getOrderId(), _id.getText().toString());
            return  new QuantityItemIdentity(lineItemIdentity);
        } else { //(DetailLevel.Stop )
            return identity;
        }

    }

    @Override
    public Quantity getQuantity() {
        int orderTypeNativeValue = _orderTypeSpinner.getSelectedItemPosition();

        QuantityType quantityType = QuantityType.None;
        // A hidden spinner yields None even though it still has a selection. Otherwise the value
        // at the selected position is parsed with Integer.parseInt, which throws
        // NumberFormatException if that entry is not numeric.
        if (_orderTypeSpinner.getVisibility() == VISIBLE && orderTypeNativeValue != AdapterView.INVALID_POSITION) {
            quantityType = QuantityType.fromInteger(Integer.parseInt(_orderTypeValues[orderTypeNativeValue]));
        }
        return new Quantity(quantityType);
    }

    @Override
    public String getDescriptor() {
        return _descriptor.getText().toString();
    }

    @Override
    public UserDefined getUserDefined() {
        return _udfEditor.getUserDefined();
    }

    @Override
    public boolean isUserDefinedValid() {
        return _udfEditor.isValid();
    }


    @Override
    public Sku getSku() {
        // Returns null when the picker is hidden, no list has been set, or the text is free text
        // that matches no SKU key.
        if(_skuPicker.getVisibility() == VISIBLE && _skuMap != null && _skuMap.containsKey(_skuPicker.getText().toString())) {
            return _skuMap.get(_skuPicker.getText().toString());
        } else {
            return null;
        }
    }

}
