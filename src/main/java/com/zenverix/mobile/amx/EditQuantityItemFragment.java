/*
 * Builds the quantity editor from fragment arguments: the item identity, the edit or add flag and
 * the primary component part. It loads reason codes and the entity from a ManifestProvider and
 * sets up the two child views. In edit mode the edit view is bound to a stop, order or line item.
 * In add mode the add view starts from a scanned ID and, when SKUs apply at that level, two
 * loaders run in turn (SKU list, then recently used SKUs) before the picker refreshes. The
 * IQuantityItemProvider getters then merge both views, picking the source by _isEdit and by the
 * add view's visibility.
 */
package com.zenverix.mobile.amx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zenverix.mobile.amx.businesslogic.ClientPreferencesManager;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.QuantityHelper;
import com.zenverix.mobile.amx.businesslogic.QuantityValidationError;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.loader.RecentlyUsedItemLoader;
import com.zenverix.mobile.amx.ui.loader.SkuLoader;
import com.zenverix.mobile.amx.ui.widget.AddNewQuantityItemView;
import com.zenverix.mobile.amx.ui.widget.EditQuantityItemView;
import com.zenverix.mobile.amx.ui.widget.IQuantityItemProvider;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.QuantityReasonCode;
import com.zenverix.mobile.base.entities.Sku;
import com.zenverix.mobile.base.entities.UserDefined;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Edits the quantity of a stop, order or line item, or enters a new order or line item. The
 * quantity inputs come from an EditQuantityItemView. The identity, descriptor, SKU and user defined
 * values of a new item come from an AddNewQuantityItemView, which also edits the details of an
 * existing order or line item when editing details is enabled.
 */
public class EditQuantityItemFragment extends Fragment implements IQuantityItemProvider
{
    /** Argument: true to edit an existing item, false to add a new one. */
    public static final String ACTION_EDIT_ITEM = EditQuantityItemFragment.class.getName() + ".ActionEditItem";
    /** Argument: ordinal of the primary Quantity.ComponentPart. */
    public static final String ACTION_PRIMARY_COMPONENT_PART = EditQuantityItemFragment.class.getName() + ".ActionPrimaryComponentPart";
    /** Argument and intent extra: the scanned ID a new line item starts with. */
    public static final String ACTION_SCAN_ITEM = EditQuantityItemFragment.class.getName() + ".ActionScanItem";

    /**
     * Distinct IDs keep the two loaders apart inside this fragment's LoaderManager.
     */
    private static final int LOADER_SKU_LIST = 0;
    private static final int LOADER_RECENTLY_USED_SKUS = 1;

    private EditQuantityItemView _editView;
    private AddNewQuantityItemView _addView;
    private boolean _isEdit;
    /**
     * Falls back to Actual when the argument is missing.
     */
    private Quantity.ComponentPart _primaryPart;
    /**
     * Kept so that validateQuantity checks against the same list the edit view offers.
     */
    private List<QuantityReasonCode> _reasonCodes;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_edit_quantity_item, container, false);
        _editView = view.findViewById(R.id.edit_quantity_item);
        _addView = view.findViewById(R.id.add_new_quantity_item);

        Bundle args = requireArguments();
        // The key is the class's toString(), so the caller must store the identity under that same
        // key; both branches below read the identity, so the argument is required.
        QuantityItemIdentity identity = args.getParcelable(QuantityItemIdentity.class.toString());
        _isEdit = args.getBoolean(ACTION_EDIT_ITEM);
        // Example: with no argument, Actual's ordinal is used and maps back to Actual; an ordinal
        // outside values() throws ArrayIndexOutOfBoundsException.
        _primaryPart = Quantity.ComponentPart.values()[args.getInt(ACTION_PRIMARY_COMPONENT_PART, Quantity.ComponentPart.Actual.ordinal())];

        ManifestProvider provider = new ManifestProvider();
        _reasonCodes = provider.getQuantityReasonCodes();
        _editView.setReasonCodes(_reasonCodes);

        // Any level other than Stop or Order is bound as a line item.
        if (_isEdit)
        {
            if (identity.getDetailLevel() == DetailLevel.Stop)
            {
                _editView.setDataEntity(provider.getStop(identity), _primaryPart);
            }
            else if (identity.getDetailLevel() == DetailLevel.Order)
            {
                _editView.setDataEntity(provider.getOrder(identity), _primaryPart);
            }
            else
            {
                _editView.setDataEntity(provider.getLineItem(identity), _primaryPart);
            }

            // The details of a stop are not saved, so only orders and line items show them.
            if (RouteRules.isEditDetailsEnabled() && identity.getDetailLevel() != DetailLevel.Stop)
            {
                // true marks an existing item, and the empty string means no scanned ID.
                _addView.setItem(identity, true, "");
            }
            else
            {
                // Hiding this view makes isDetailsShown false, so getDescriptor and getUserDefined
                // return null and isUserDefinedValid returns true.
                _addView.setVisibility(View.GONE);
            }
        }
        else
        {
            String scanItem = args.getString(ACTION_SCAN_ITEM);
            // A missing scan argument becomes an empty string, so setItem always gets a non-null
            // ID.
            _addView.setItem(identity, false, scanItem == null ? "" : scanItem);
            _editView.updateForNewItem(_primaryPart);

            if (RouteRules.showSku(identity.getDetailLevel()))
            {
                // initLoader reuses an existing loader with this ID when the view is rebuilt,
                // instead of starting a new load.
                LoaderManager.getInstance(this).initLoader(LOADER_SKU_LIST, null, _skuLoaderCallbacks);
            }
        }

        return view;
    }

    public Quantity.ComponentPart getPrimaryComponentPart()
    {
        return _primaryPart;
    }

    public List<QuantityValidationError> validateQuantity()
    {
        // Checks the merged result of getQuantity, so a new item is validated with the type chosen
        // in the add view.
        return QuantityHelper.getQuantityValidationErrors(getContext(), getQuantity(), _reasonCodes, _primaryPart);
    }

    public List<QuantityValidationError> verifyQuantityIsBelowMaximum()
    {
        // Also goes through getQuantity, so it sees the same merged quantity as validateQuantity.
        return QuantityHelper.verifyQuantityIsBelowMaximum(getContext(), getQuantity(), _primaryPart);
    }

    /**
     * A new item takes its quantity type (pickup or delivery) from the add view.
     */
    @Override
    public Quantity getQuantity()
    {
        // Starts from the edit view's inputs for the primary part, in both modes.
        Quantity quantity = _editView.getQuantity(_primaryPart);

        if (!_isEdit)
        {
            quantity.setType(_addView.getQuantity().getType());
        }

        return quantity;
    }

    @Override
    public QuantityItemIdentity getQuantityItemIdentity()
    {
        // An edit is identified by the entity bound to the edit view, and a new item by what the
        // add view assembled.
        return _isEdit ? _editView.getQuantityItemIdentity() : _addView.getQuantityItemIdentity();
    }

    @Override
    public Sku getSku()
    {
        // Only new items carry a SKU; an edit returns null.
        return _isEdit ? null : _addView.getSku();
    }

    @Override
    public UserDefined getUserDefined()
    {
        // Follows the add view's visibility, so a hidden view yields null instead of its inputs.
        return isDetailsShown() ? _addView.getUserDefined() : null;
    }

    @Override
    public String getDescriptor()
    {
        return isDetailsShown() ? _addView.getDescriptor() : null;
    }

    @Override
    public boolean isUserDefinedValid()
    {
        // Hidden details count as valid, so they never block a save.
        return !isDetailsShown() || _addView.isUserDefinedValid();
    }

    private boolean isDetailsShown()
    {
        // Only VISIBLE counts as shown; both GONE and INVISIBLE count as hidden.
        return _addView.getVisibility() == View.VISIBLE;
    }

    private final LoaderManager.LoaderCallbacks<List<Sku>> _skuLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<Sku>>()
    {
        @NonNull
        @Override
        public Loader<List<Sku>> onCreateLoader(int id, @Nullable Bundle args)
        {
            // requireContext throws if the fragment is no longer attached.
            return new SkuLoader(requireContext());
        }

        @Override
        public void onLoadFinished(@NonNull Loader<List<Sku>> loader, List<Sku> skuList)
        {
            _addView.setSkuList(skuList);
            // The picker is filled once the recently used SKUs are known too.
            LoaderManager.getInstance(EditQuantityItemFragment.this).initLoader(LOADER_RECENTLY_USED_SKUS, null, _recentlyUsedSkuLoaderCallbacks);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<List<Sku>> loader)
        {
        }
    };

    private final LoaderManager.LoaderCallbacks<Map<String, Date>> _recentlyUsedSkuLoaderCallbacks = new LoaderManager.LoaderCallbacks<Map<String, Date>>()
    {
        @NonNull
        @Override
        public Loader<Map<String, Date>> onCreateLoader(int id, @Nullable Bundle args)
        {
            // Asks only for the recently used items of type SKU.
            return new RecentlyUsedItemLoader(requireContext(), ClientPreferencesManager.RecentlyUsedItemType.SKU);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Map<String, Date>> loader, Map<String, Date> recentSkus)
        {
            _addView.setRecentSkus(recentSkus);
            // The refresh comes after both lists are set, so the picker is built once with
            // complete data.
            _addView.refreshView();
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Map<String, Date>> loader)
        {
        }
    };
}
