/*
 * Lets the user add new child items under one parent by typing or scanning identifiers: line items
 * under an order, or orders under a stop. New items are kept in _newItemsMap keyed by identifier
 * and mirrored in the list adapter. Saving hands the fragment itself, as an
 * IQuantityItemsProvider, to SaveNewQuantityItemsAction, which can then read the items, quantity
 * type, SKU and common UDF values. Three loaders feed the screen: the parent loader fills the
 * header and _oldItemsMap for duplicate checks, and the SKU loader fills _skuMap and then starts
 * the recently-used SKU loader that sets up the picker.
 */
package com.zenverix.mobile.amx;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.zenverix.mobile.amx.businesslogic.ClientPreferencesManager;
import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.actions.SaveNewQuantityItemsAction;
import com.zenverix.mobile.amx.ui.adapter.SkuListAdapter;
import com.zenverix.mobile.amx.ui.loader.RecentlyUsedItemLoader;
import com.zenverix.mobile.amx.ui.loader.SkuLoader;
import com.zenverix.mobile.amx.ui.presenters.QuantityPresenter;
import com.zenverix.mobile.amx.ui.presenters.UserDefinedPresenter;
import com.zenverix.mobile.amx.ui.widget.IQuantityItemsProvider;
import com.zenverix.mobile.amx.ui.widget.UserDefinedEditorView;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityInputQuality;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.QuantityItemSource;
import com.zenverix.mobile.base.entities.QuantityPart;
import com.zenverix.mobile.base.entities.QuantityType;
import com.zenverix.mobile.base.entities.Sku;
import com.zenverix.mobile.base.entities.UserDefined;
import com.zenverix.mobile.base.hardware.Platform;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuickItemAddFragment extends ScannerFragment implements IQuantityItemsProvider
{
    /** Arguments constant for selected SKU picker text. */
    private static final String ARG_SELECTED_SKU_TEXT = QuickItemAddFragment.class.getName() + ".SelectedSkuText";
    /** Arguments constant for selected quantity type spinner. */
    private static final String ARG_SELECTED_QUANTITY_TYPE_POSITION = QuickItemAddFragment.class.getName() + ".SelectedQuantityTypePosition";
    /** Arguments constant for the map of new items. */
    private static final String ARG_NEW_ITEMS_MAP = QuickItemAddFragment.class.getName() + ".NewItemsMap";
    /** Loader ID for the parent item. */
    private static final int LOADER_PARENT_ITEM = 0;
    /** Loader ID for the list of available SKUs. */
    private static final int LOADER_SKU_LIST = 1;
    /** Loader ID for the list of recently used SKUs. */
    private static final int LOADER_RECENTLY_USED_SKUS = 2;
    /** Logger. */
    private static final ILog _logger = LogManager.getLogger("QuickItemAddFragment");

    /** Adapter use for rendering the items. */
    private QuantityItemAdapter _quantityItemAdapter;
    /** Spinner used to select the quantity type by the user. */
    private Spinner _quantityTypeSpinner;
    /** TextView showing the number of added items. */
    private TextView _itemCounterText;
    /** TextView showing the descriptor of the parent item. */
    private TextView _parentDescriptorText;
    /** TextView showing the identifier of the parent item. */
    private TextView _parentIdText;
    /** Container with common properties. */
    private ScrollView _commonPropertiesScrollView;
    /** Wrapper for the SKU picker view. */
    private View _skuPickerWrapper;
    /** Picker for the line item SKU picker. Not visible unless SKUs are enabled. */
    private AutoCompleteTextView _skuPicker;
    /** Button used for saving the new items. */
    private Button _saveButton;
    /** UDF editor having all UDFs that have been enabled for quick add grouping. */
    private UserDefinedEditorView _udfEditorView;
    /** Map between the item ID and items added in this fragment. */
    private HashMap<String,QuantityItem> _newItemsMap = new HashMap<>();
    /** Map between the item ID and the existing children of the parent item. */
    private HashMap<String,QuantityItem> _oldItemsMap = new HashMap<>();
    /** Map between the sku and SKU items. */
    private HashMap<String,Sku> _skuMap = new HashMap<>();
    /** List of values of the quantity types to be saved when the save button is pressed. */
    private String[] _quantityTypeValues;
    /** The ID of the parent item. */
    private QuantityItemIdentity _parentIdentity;
    /** The selected SKU text to be set to the SKU picker after the SKUs have been loaded. */
    private String _skuPickerText;

    /**
     * Runs after onViewCreated, so the spinner and adapter already exist when saved state is
     * applied here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        if (savedInstanceState != null)
        {
            // The restored map replaces the empty one, and its items are re-added to the new
            // adapter further down, because onViewCreated always builds an empty adapter.
            _newItemsMap        = (HashMap<String,QuantityItem>)savedInstanceState.getSerializable(ARG_NEW_ITEMS_MAP);
            // This restored position can be replaced when the parent loader finishes, since its
            // callback selects the parent's line-item preference.
            _quantityTypeSpinner.setSelection(savedInstanceState.getInt(ARG_SELECTED_QUANTITY_TYPE_POSITION));
            _skuPickerText      = savedInstanceState.getString(ARG_SELECTED_SKU_TEXT);
        }

        // SKUs are loaded only when SKUs are enabled and the children are line items. Picker
        // visibility is decided separately in onViewCreated and again in the recently-used SKU
        // callback.
        if (RouteRules.areSkusEnabled()
                && getItemsDetailLevel() == DetailLevel.LineItem)
        {
            getLoaderManager().initLoader(LOADER_SKU_LIST, null, _skuLoaderCallbacks);
        }

        // Started on every creation. Until it delivers, _oldItemsMap is empty, so createItem can
        // only detect duplicates among the items added in this screen.
        getLoaderManager().initLoader(LOADER_PARENT_ITEM, null, _parentItemLoaderCallbacks);

        // Updates the counter and the save button state to match the restored items, for example
        // enabling save when two items were restored.
        _quantityItemAdapter.addAll(_newItemsMap.values());
        updateItemCounter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Every detail-level decision in this fragment reads this identity, so it has to be set
        // here before onViewCreated calls getItemsDetailLevel.
        _parentIdentity     = (QuantityItemIdentity)this.getArguments().getParcelable(QuickItemAddActivity.EXTRA_PARENT_IDENTITY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is inflated without a parent, so it is not attached here; the returned view is
        // what the fragment manager attaches.
        return inflater.inflate(R.layout.fragment_quick_item_add, null);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Holds the stored values that run parallel to the display strings in
        // new_order_type_array. A spinner position indexes both arrays, and getQuantityType relies
        // on that alignment.
        this._quantityTypeValues    = getResources().getStringArray(R.array.new_order_type_array_values);
        _quantityTypeSpinner        = view.findViewById(R.id.quantity_type_spinner);
        _parentDescriptorText       = view.findViewById(R.id.parent_descriptor);
        _parentIdText               = view.findViewById(R.id.parent_id);
        _itemCounterText            = view.findViewById(R.id.item_counter_text);
        _commonPropertiesScrollView = view.findViewById(R.id.common_properties_list);
        _udfEditorView              = view.findViewById(R.id.udf_editor_view);

        // Each UDF field is shown only if route rules enable quick-add grouping by that field.
        for (UserDefined.Field field : UserDefined.Field.values())
        {
            _udfEditorView.setFieldVisibility(field, RouteRules.isQuickAddGroupingByUdfEnabled(field));
        }

        // Starts from an empty UserDefined, so the common values begin blank. getUserDefined later
        // returns whatever the user entered here.
        _udfEditorView.setUserDefined(new UserDefined(), UserDefinedPresenter.AssociatedType.LineItem);

        _skuPickerWrapper = view.findViewById(R.id.sku_picker_wrapper);
        _skuPicker        = view.findViewById(R.id.sku_picker);

        // The picker appears only when SKU grouping is enabled and the children are line items.
        // Otherwise it collapses, and the properties scroll view gets height 0 with weight 1 so it
        // fills the remaining space.
        if (RouteRules.isQuickAddGroupingBySkuEnabled()
                && getItemsDetailLevel() == DetailLevel.LineItem)
        {
            _skuPickerWrapper.setVisibility(View.VISIBLE);
        }
        else
        {
            _skuPickerWrapper.setVisibility(View.GONE);

            // Make common properties container take up all the extra space.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(_commonPropertiesScrollView.getLayoutParams().width,
                    0, 1);
            _commonPropertiesScrollView.setLayoutParams(params);
        }

        // The common properties are hidden when the child level differs from the route's working
        // level. For example, with a stop parent the children are orders, so they are hidden on a
        // line-item route.
        if (getItemsDetailLevel() != RouteRules.getCurrentDetailLevel())
        {
            _commonPropertiesScrollView.setVisibility(View.GONE);
        }

        // The display strings come from new_order_type_array; the matching stored values are in
        // _quantityTypeValues.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.new_order_type_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _quantityTypeSpinner.setAdapter(adapter);

        final ListView itemList = view.findViewById(R.id.item_list);
        View headerView         = LayoutInflater.from(getContext()).inflate(R.layout.view_quick_add_list_header, null);

        ((TextView)headerView.findViewById(R.id.quantity_header)).setText(QuantityPresenter.getSizeAlias(QuantityPart.Size.One));

        // The header column is hidden under the same conditions in which rows show no quantity:
        // all sizes hidden, or children that are not at the route's current level.
        if (RouteRules.hideAllSizes()
                || getItemsDetailLevel() != RouteRules.getCurrentDetailLevel())
        {
            headerView.findViewById(R.id.quantity_header).setVisibility(View.GONE);
        }

        // The header view becomes the first ListView row, so adapter rows follow it.
        itemList.addHeaderView(headerView);
        // The adapter starts empty and is filled only by createItem and by the state restore in
        // onActivityCreated.
        itemList.setAdapter(_quantityItemAdapter = new QuantityItemAdapter(getContext(), new ArrayList<QuantityItem>()));

        final EditText itemIdText = view.findViewById(R.id.item_id_text);
        // Handles both the IME_NULL hardware Enter key and the soft-keyboard Done action. Empty
        // text is ignored but the event is still consumed. The field is cleared only when the item
        // was created, so a duplicate identifier stays visible for correction.
        itemIdText.setOnEditorActionListener((TextView editText, int actionId, KeyEvent keyEvent) ->
        {
            if (actionId == EditorInfo.IME_NULL
                    || actionId == EditorInfo.IME_ACTION_DONE)
            {
                if (editText.getText().length() > 0)
                {
                    if (createItem(editText.getText().toString(), QuantityInputQuality.Entered))
                    {
                        editText.setText("");
                    }
                }

                return true;
            }

            return false;
        });

        // Applies the same configured filters that isIdentifierValid uses for scans, so typed
        // identifiers are constrained while they are entered rather than checked afterwards.
        itemIdText.setFilters(ConfigurationManager.getInstance().getProductFamily().getConfiguration().getInputFiltersForNewItemIdentifier(getItemsDetailLevel()));

        _saveButton = view.findViewById(R.id.save_button);
        // The button saves and then clears the list for further entry.
        _saveButton.setOnClickListener((v) -> saveItems(true));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The map is stored as a Serializable, so every QuantityItem in it has to be serializable.
        // The SKU text is stored as plain text and re-applied only after the SKUs reload.
        outState.putSerializable(ARG_NEW_ITEMS_MAP, _newItemsMap);
        outState.putInt(ARG_SELECTED_QUANTITY_TYPE_POSITION, _quantityTypeSpinner.getSelectedItemPosition());
        outState.putString(ARG_SELECTED_SKU_TEXT, _skuPicker.getText().toString());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_editquantity, menu);

        // The scan menu item is removed when there is no back camera or picture verification
        // scanning is off. The send-note item is always removed.
        if (!Platform.hasBackCamera(this.getActivity()) || !RouteRules.isPictureVerificationScanningEnabled())
        {
            menu.removeItem(R.id.menu_scan_barcode);
        }
        menu.removeItem(R.id.menu_send_note);
    }

    @Override
    public boolean isScanningEnabled()
    {
        return RouteRules.isQuantityVerificationScanningEnabled();
    }

    /**
     * Has three outcomes. An invalid identifier shows a toast, an unseen identifier creates an
     * item, and an identifier already in this screen is incremented only when the rule and detail
     * level allow it. Every other case, including a failed create or increment, plays the bad-scan
     * sound. For example, scanning one code twice with incrementing enabled first creates the item
     * and then raises its actual quantity.
     */
    @Override
    public void onSuccessfulScan(String item)
    {
        boolean success = false;

        if (!isIdentifierValid(item))
        {
            Toast.makeText(getContext(), R.string.identifier_validation_error, Toast.LENGTH_LONG).show();
        }
        else if (!_newItemsMap.containsKey(item))
        {
            success = createItem(item, QuantityInputQuality.Scanned);
        }
        else if (RouteRules.isIncrementVerificationScanningEnabled()
                && getItemsDetailLevel() == RouteRules.getCurrentDetailLevel())
        {
            success = incrementItem(item);
        }

        if (success)
        {
            getSoundManager().playScanBeep();
        }
        else
        {
            getSoundManager().playBadScan();
        }
    }

    @Override
    public DetailLevel getItemsDetailLevel()
    {
        // Children sit one level below the parent: an Order parent gives LineItem children, and
        // any other parent (a stop) gives Order children.
        return _parentIdentity.getDetailLevel() == DetailLevel.Order ? DetailLevel.LineItem : DetailLevel.Order;
    }

    @Override
    public String getDescriptor()
    {
        return "";
    }

    @Override
    public UserDefined getUserDefined()
    {
        return _udfEditorView.getUserDefined();
    }

    @Override
    public Sku getSku()
    {
        // A SKU is returned only when the picker is visible and its text exactly equals a key
        // built from Sku.toString(). Partially typed text, or any text while the picker is hidden,
        // yields null.
        return _skuPickerWrapper.getVisibility() == View.VISIBLE
                && _skuMap.containsKey(_skuPicker.getText().toString())
                ? _skuMap.get(_skuPicker.getText().toString())
                : null;
    }

    @Override
    public QuantityType getQuantityType()
    {
        // Maps the spinner position through the values array, parses it as an integer and converts
        // it to a QuantityType. A non-numeric entry would throw NumberFormatException.
        return QuantityType.fromInteger(Integer.parseInt(_quantityTypeValues[_quantityTypeSpinner.getSelectedItemPosition()]));
    }

    @Override
    public Collection<QuantityItem> getQuantityItems()
    {
        // Returns the map's live values view rather than a copy, so later changes to the map show
        // through.
        return _newItemsMap.values();
    }

    /**
     * Checks run in order: the UDF editor must be valid, then a matching SKU is required only
     * while the picker is visible. After saving, clearing also restarts the parent loader so that
     * the saved items join _oldItemsMap as existing children, and reloads recently used SKUs.
     */
    public void saveItems(boolean clearItems)
    {
        if (_udfEditorView.isValid())
        {
            if (_skuPickerWrapper.getVisibility() == View.VISIBLE)
            {
                if (getSku() == null)
                {
                    Toast.makeText(getContext(), R.string.choose_valid_sku, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            new SaveNewQuantityItemsAction(getContext(), this).onClick();

            if (clearItems)
            {
                _newItemsMap.clear();
                _quantityItemAdapter.clear();
                getLoaderManager().restartLoader(LOADER_PARENT_ITEM, null, _parentItemLoaderCallbacks);
                getLoaderManager().restartLoader(LOADER_RECENTLY_USED_SKUS, null, _recentlyUsedSkuLoaderCallbacks);
            }

            // Marks the host activity's result as OK after any save, whether or not the items were
            // cleared.
            getActivity().setResult(Activity.RESULT_OK);
            onItemsModified();
        }
        else
        {
            Toast.makeText(getContext(), R.string.udf_validation_fail, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @return true if changes have been made to the fragment, otherwise false.
     */
    public boolean hasChanges()
    {
        // True while at least one unsaved new item exists.
        return _newItemsMap.size() > 0;
    }

    /**
     * Handles when line items have been modified.
     */
    private void onItemsModified()
    {
        // Called after every add, remove or save; it refreshes the counter and then calls
        // ManifestManipulator.undoEndService.
        updateItemCounter();

        new ManifestManipulator().undoEndService();
    }

    /**
     * Updates the item counter and the save button for the current new items.
     */
    private void updateItemCounter()
    {
        // The save button is enabled only when at least one new item exists. With zero items it is
        // disabled, so an empty save cannot start from the button.
        _itemCounterText.setText(getString(R.string.added_items_counter_format, _newItemsMap.size()));

        if (_newItemsMap.size() > 0)
        {
            _saveButton.setEnabled(true);
        }
        else
        {
            _saveButton.setEnabled(false);
        }
    }

    /**
     * Creates and adds an item with the given ID.
     *
     * @param identifier ID of the item to add.
     * @param quality Quality of the item being added, to be applied to the actual quantity.
     * @return True if the item successfully was added, otherwise false.
     */
    private boolean createItem(String identifier, QuantityInputQuality quality)
    {
        //Check to make sure there are no other items w/ the same id
        if (!_newItemsMap.containsKey(identifier) && !_oldItemsMap.containsKey(identifier))
        {
            // With an Order parent, a LineItem of type None is built. Its actual quantity gets the
            // default driver-added size in the unit of service plus a Count of 1, so with a
            // default size of 3 the list row shows 3. The input quality is stamped with a
            // timestamp.
            if (_parentIdentity.getDetailLevel() == DetailLevel.Order)
            {
                Quantity quantity = new Quantity(QuantityType.None);
                quantity.set(Quantity.ComponentPart.Actual, RouteRules.getUnitOfService(),
                        RouteRules.getDefaultDriverAddedItemQuantitySize());
                quantity.set(Quantity.ComponentPart.Actual, QuantityPart.Size.Count, 1.0);

                LineItem newItem = new LineItem(null, _parentIdentity.getInternalStopId(),
                        _parentIdentity.getOrderId(), identifier, "", quantity, new UserDefined());
                newItem.getQuantity().get(Quantity.ComponentPart.Actual).setInputQualityWithTimestamp(quality);

                QuantityItem qi = new QuantityItem(newItem);
                _newItemsMap.put(identifier, qi);
                _quantityItemAdapter.add(qi);
                _quantityItemAdapter.notifyDataSetChanged();
            }
            else   //DetailLevel.STOP
            {
                // Only Order and Stop parents are supported; any other level throws here after the
                // duplicate check has passed.
                if (_parentIdentity.getDetailLevel() != DetailLevel.Stop) {
                    throw new IllegalArgumentException("Quick quantity item add. Unsupported parent detail level: " + _parentIdentity.getDetailLevel());
                }

                Order newItem = new Order();
                // The source is HELPER_ADDED on a shared route and DRIVER_ADDED otherwise.
                newItem.setSource(ConfigurationManager.getInstance().isSharedRoute() ? QuantityItemSource.HELPER_ADDED :
                        QuantityItemSource.DRIVER_ADDED);
                newItem.setInternalStopId(_parentIdentity.getInternalStopId());
                newItem.setOrderId(identifier);
                // A Pickup quantity is built only when the new order has none. The default size is
                // set only on an Order-level route, and Count 1 is added only when all sizes are
                // hidden.
                if (newItem.getQuantity() == null)
                {
                    Quantity quantity = new Quantity(QuantityType.Pickup);

                    if (RouteRules.getCurrentDetailLevel() == DetailLevel.Order)
                    {
                        quantity.set(Quantity.ComponentPart.Actual, RouteRules.getUnitOfService(),
                                RouteRules.getDefaultDriverAddedItemQuantitySize());
                        if (RouteRules.hideAllSizes())
                        {
                            quantity.set(Quantity.ComponentPart.Actual, QuantityPart.Size.Count, 1.0);
                        }
                    }
                    newItem.setQuantity(quantity);
                }
                // Unlike the line-item branch, this sets the input quality without a timestamp.
                newItem.getQuantity().get(Quantity.ComponentPart.Actual).setInputQuality(quality);

                // When the rule is on, the planned quantity is set to the actual quantity, so both
                // start out equal.
                if (RouteRules.defaultPlannedToActualForDriverAddedQuantityItems()) {
                    newItem.getQuantity().set(Quantity.ComponentPart.Planned, newItem.getQuantity().get(Quantity.ComponentPart.Actual));
                }

                QuantityItem qi = new QuantityItem(newItem);
                _newItemsMap.put(identifier, qi);
                _quantityItemAdapter.add(qi);
                _quantityItemAdapter.notifyDataSetChanged();
            }

            onItemsModified();
            return true;
        }
        else
        {
            // A duplicate identifier, whether new in this screen or already an existing child,
            // produces a toast chosen by the child level, and the method returns false.
            if (getItemsDetailLevel() == DetailLevel.Order)
            {
                Toast.makeText(this.getContext(), R.string.error_duplicate_order_id, Toast.LENGTH_LONG).show();
            }
            else if (getItemsDetailLevel() == DetailLevel.LineItem)
            {
                Toast.makeText(this.getContext(), R.string.error_duplicate_line_item_id, Toast.LENGTH_LONG).show();
            }
        }

        return false;
    }

    /**
     * Increments the actual quantity of an item.
     *
     * @param identifier ID of the item to increment
     * @return True if the item successfully incremented
     */
    private boolean incrementItem(String identifier)
    {
        // Assumes the identifier is already in _newItemsMap; onSuccessfulScan checks containsKey
        // before calling. A false result from increment leaves the list unchanged and leads to the
        // bad-scan sound.
        if (_newItemsMap.get(identifier).getQuantity().increment(Quantity.ComponentPart.Actual))
        {
            _quantityItemAdapter.notifyDataSetChanged();
            return true;
        }

        return false;
    }

    /**
     * Removes the item with the given ID from the new items.
     *
     * @param identifier The ID of the item to remove.
     */
    private void removeItem(String identifier)
    {
        // Only the map entry is removed here; the adapter row is removed by the delete listener in
        // QuantityItemAdapter before this call.
        _newItemsMap.remove(identifier);

        onItemsModified();
    }

    /**
     * Checks an item identifier against the input filters configured for new item identifiers.
     *
     * @param identifier The item id
     * @return True if valid, false otherwise.
     */
    private boolean isIdentifierValid(String identifier)
    {
        // Uses the same filter list as the identifier text field. An empty filter array accepts
        // every identifier, and the first filter that rejects ends the check.
        InputFilter[] filters = ConfigurationManager.getInstance().getProductFamily().getConfiguration().getInputFiltersForNewItemIdentifier(getItemsDetailLevel());

        for (InputFilter filter : filters)
        {
            // The whole identifier is handed to the filters; a filter result other than null
            // means it would alter the text, which is treated as invalid.
            if (filter.filter(identifier, 0, identifier.length(), new SpannableString(identifier), 0, identifier.length()) != null)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Loader for parent item.
     */
    private static class ParentItemLoader extends AsyncTaskLoader<QuantityItem>
    {
        /**
         * The class is static so it holds no implicit reference to the fragment. The identity it
         * needs is passed in explicitly.
         */
        private final QuantityItemIdentity _parentIdentity;

        ParentItemLoader(Context context, QuantityItemIdentity parentIdentity)
        {
            super(context);

            _parentIdentity = parentIdentity;
        }

        @Override
        protected void onStartLoading()
        {
            super.onStartLoading();

            // Forces a fresh load on every start, with no cached result, so each start reads the
            // manifest again.
            forceLoad();
        }

        @Override
        public QuantityItem loadInBackground()
        {
            ManifestProvider provider = new ManifestProvider();
            QuantityItem parent = null;

            // A stop parent gets its orders as children, and an order parent gets its line items.
            // Any other level returns null.
            if (_parentIdentity.getDetailLevel() == DetailLevel.Stop)
            {
                parent = new QuantityItem(provider.getStop(_parentIdentity));

                List<Order> orders = provider.getOrdersFor(_parentIdentity);
                for (Order o : orders)
                {
                    _logger.infoFormat("Loading order %s from stop %d...", o.getOrderId(), _parentIdentity.getInternalStopId());
                    parent.addChild(new QuantityItem(o));
                }

            }
            else if (_parentIdentity.getDetailLevel() == DetailLevel.Order)
            {
                Order order = provider.getOrder(_parentIdentity);
                parent = new QuantityItem(order);

                List<LineItem> lineItems = provider.getLineItemsFor(order);
                for (LineItem item : lineItems)
                {
                    parent.addChild(new QuantityItem(item));
                }
            }

            return parent;
        }

        @Override
        public void deliverResult(QuantityItem item)
        {
            // Results that arrive while the loader is stopped are dropped; the next start forces a
            // new load anyway.
            if (isStarted())
            {
                super.deliverResult(item);
            }
        }
    }

    /**
     * LoaderCallbacks for parent item.
     */
    private final LoaderManager.LoaderCallbacks<QuantityItem> _parentItemLoaderCallbacks = new LoaderManager.LoaderCallbacks<QuantityItem>()
    {
        @Override
        public Loader<QuantityItem> onCreateLoader(int id, Bundle args)
        {
            return new ParentItemLoader(QuickItemAddFragment.this.getContext(), _parentIdentity);
        }

        @Override
        public void onLoadFinished(Loader<QuantityItem> loader, QuantityItem parent)
        {
            // Fills the header from the loaded parent and selects the spinner position equal to
            // the ordinal of the parent's line-item preference, so that enum order has to match
            // the spinner entries.
            QuickItemAddFragment.this._parentIdText.setText(parent.getIdentifier());
            QuickItemAddFragment.this._parentDescriptorText.setText(parent.getDescriptor());
            QuickItemAddFragment.this._quantityTypeSpinner.setSelection(parent.getLineItemPreference().ordinal());

            // Existing children are keyed by identifier for createItem's duplicate check. The map
            // is only added to and never cleared, so a reload after saving just adds the newly
            // saved children.
            for (QuantityItem child : parent.getChildren())
            {
                QuickItemAddFragment.this._oldItemsMap.put(child.getIdentifier(), child);
            }
        }

        @Override
        public void onLoaderReset(Loader<QuantityItem> loader)
        {
            // NOOP.
        }
    };

    /**
     * LoaderCallbacks for the list of available skus.
     */
    private final LoaderManager.LoaderCallbacks<List<Sku>> _skuLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<Sku>>()
    {
        @Override
        public Loader<List<Sku>> onCreateLoader(int id, Bundle args)
        {
            return new SkuLoader(QuickItemAddFragment.this.getContext());
        }

        @Override
        public void onLoadFinished(Loader<List<Sku>> loader, List<Sku> skuList)
        {
            // The map is rebuilt on each delivery and keyed by Sku.toString(), the same text
            // getSku compares against. An empty list hides the picker and drops any restored text,
            // so saveItems then skips the SKU requirement.
            _skuMap.clear();

            if (skuList.size() == 0)
            {
                QuickItemAddFragment.this._skuPickerText = null;
                QuickItemAddFragment.this._skuPickerWrapper.setVisibility(View.GONE);
            }
            else
            {
                for (Sku sku : skuList)
                {
                    _skuMap.put(sku.toString(), sku);
                }

                // The recently-used loader is started only after the SKU map is filled, because
                // its callback builds the picker adapter from _skuMap.
                getLoaderManager().initLoader(LOADER_RECENTLY_USED_SKUS, null, _recentlyUsedSkuLoaderCallbacks);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Sku>> loader)
        {
            // NOOP.
        }
    };

    /**
     * LoaderCallbacks for the list of recently used skus.
     */
    private final LoaderManager.LoaderCallbacks<Map<String, Date>> _recentlyUsedSkuLoaderCallbacks = new LoaderManager.LoaderCallbacks<Map<String, Date>>()
    {
        @Override
        public Loader<Map<String, Date>> onCreateLoader(int id, Bundle args)
        {
            return new RecentlyUsedItemLoader(getContext(), ClientPreferencesManager.RecentlyUsedItemType.SKU);
        }

        @Override
        public void onLoadFinished(Loader<Map<String, Date>> loader, Map<String, Date> recentlyUsedSkuMap)
        {
            // Shows the picker whenever SKUs were loaded, regardless of the grouping rule checked
            // in onViewCreated. The adapter receives both the SKU list and the last-used dates.
            if (_skuMap.size() == 0)
            {
                _skuPickerWrapper.setVisibility(View.GONE);
            }
            else
            {
                _skuPickerWrapper.setVisibility(View.VISIBLE);
                List<Sku> skuList = new ArrayList<>(_skuMap.values());
                _skuPicker.setAdapter(new SkuListAdapter(getContext(), skuList, recentlyUsedSkuMap));

                // Toggle the drop down when the user touches the sku picker.
                _skuPicker.setOnTouchListener((View view, MotionEvent event) ->
                {
                    // Each touch-down toggles the dropdown. Returning false lets the normal touch
                    // handling, such as focus and cursor placement, continue.
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        if (_skuPicker.isPopupShowing())
                        {
                            _skuPicker.dismissDropDown();
                        }
                        else
                        {
                            _skuPicker.showDropDown();
                        }
                    }

                    return false;
                });

                // Select the Sku that was selected before the fragment was recreated.
                if (!TextUtils.isEmpty(_skuPickerText))
                {
                    // The text saved before recreation is applied only now, once the picker has
                    // its adapter.
                    _skuPicker.setText(_skuPickerText);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Map<String, Date>> loader)
        {
            // NOOP.
        }
    };

    /**
     * ArrayAdapter to easily show a list of items in the list view.
     */
    private class QuantityItemAdapter extends ArrayAdapter<QuantityItem>
    {
        private LayoutInflater _inflater;
        private QuantityPart.Size _unitOfService;

        QuantityItemAdapter(Context context, List<QuantityItem> data)
        {
            super(context, R.layout.view_quick_add_list_item, data);

            _inflater = LayoutInflater.from(context);
            // The unit of service is read once when the adapter is built and used for every row's
            // displayed quantity.
            _unitOfService = RouteRules.getUnitOfService();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            final QuantityItem item = getItem(position);

            // Recycled rows are reused as they are, and only new rows are inflated.
            if (view == null)
            {
                view = _inflater.inflate(R.layout.view_quick_add_list_item, parent, false);
            }

            // Shows the actual quantity in the unit of service. The text is set only for items at
            // the route's current detail level, and hidden entirely when all sizes are hidden.
            String quantity = String.valueOf(item.getQuantity().get(Quantity.ComponentPart.Actual).
                    get(_unitOfService));

            if (item.getDetailLevel() == RouteRules.getCurrentDetailLevel())
            {
                ((TextView)view.findViewById(R.id.quantity_text)).setText(quantity);
            }

            ((TextView)view.findViewById(R.id.item_id_text)).setText(item.getIdentifier());

            if (RouteRules.hideAllSizes())
            {
                view.findViewById(R.id.quantity_text).setVisibility(View.GONE);
            }

            (view.findViewById(R.id.delete_item_button)).setOnClickListener((v) ->
            {
                // The row is removed from the adapter first, then the map entry under the line
                // item ID or order ID that createItem used as its key. removeItem then refreshes
                // the counter and save button.
                remove(item);
                if (getItemsDetailLevel() == DetailLevel.LineItem)
                {
                    removeItem(item.getLineItemId());
                }
                else if (getItemsDetailLevel() == DetailLevel.Order)
                {
                    removeItem(item.getOrderId());
                }
            });

            return view;
        }
    }
}
