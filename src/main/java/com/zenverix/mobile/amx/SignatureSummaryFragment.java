/*
 * Shows the rolled-up delivery, pickup and mixed ("Both") quantities for the identity in the
 * arguments. The totals are reloaded through ManifestProvider on every onResume. A type missing
 * from the result is replaced by an empty Quantity, so each view always gets a value. A click on
 * any row is forwarded to the host activity when it implements ISignatureSummaryListener.
 * onCreateView sets the first visibility from RouteRules.areQuantitiesEnabled and hides the mixed
 * row; at order detail level onResume shows the mixed row and hides empty delivery or pickup rows,
 * unless the mixed total is empty too.
 */
package com.zenverix.mobile.amx;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.QuantityHelper;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.widget.QuantityView;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.QuantityType;

import java.util.Map;

public class SignatureSummaryFragment extends Fragment
{
    /**
     * Prefixed with the class name so the key cannot clash with other argument keys.
     */
    private static final String EXTRA_QUANTITY_ITEM_IDENTITY = SignatureSummaryFragment.class.getName() + ".QuantityItemIdentity";

    private QuantityView _deliveryQuantity;
    private QuantityView _pickupQuantity;
    private QuantityView _mixedOrderQuantity;

    /**
     * Stays null when the host does not implement the interface; every click handler checks it.
     */
    private ISignatureSummaryListener _listener;

    public static SignatureSummaryFragment newInstance(long selectedQuantityId) {
        return newInstance(new QuantityItemIdentity(selectedQuantityId, null, null));
    }

    public static SignatureSummaryFragment newInstance(QuantityItemIdentity identity) {

        Bundle args = new Bundle();
        SignatureSummaryFragment fragment = new SignatureSummaryFragment();

        args.putParcelable(EXTRA_QUANTITY_ITEM_IDENTITY, identity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View fragmentView = inflater.inflate(R.layout.fragment_signature_summary, container, false);
        _deliveryQuantity = fragmentView.findViewById(R.id.delivery_quantity);
        _pickupQuantity = fragmentView.findViewById(R.id.pickup_quantity);
        _mixedOrderQuantity = fragmentView.findViewById(R.id.mixed_order_quantity);

        // Hides the header inside each QuantityView, leaving only the values.
        _deliveryQuantity.findViewById(R.id.quantity_header).setVisibility(View.GONE);
        _pickupQuantity.findViewById(R.id.quantity_header).setVisibility(View.GONE);
        _mixedOrderQuantity.findViewById(R.id.quantity_header).setVisibility(View.GONE);

        // Hidden by default; only onResume at order detail level shows it again.
        _mixedOrderQuantity.setVisibility(View.GONE);
        boolean enableQuantities = RouteRules.areQuantitiesEnabled();

        _deliveryQuantity.setVisibility(enableQuantities ? View.VISIBLE : View.GONE);
        _pickupQuantity.setVisibility(enableQuantities ? View.VISIBLE : View.GONE);

        return fragmentView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
       // Tests the activity rather than the context parameter; for any other host, clicks on the
       // rows do nothing.
       if (getActivity() instanceof ISignatureSummaryListener) {
           _listener = (ISignatureSummaryListener)getActivity();
       }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Relies on the fragment being built by newInstance, which always sets the arguments
        // bundle.
        QuantityItemIdentity rootIdentity = getArguments().getParcelable(EXTRA_QUANTITY_ITEM_IDENTITY);

        ManifestProvider apiProvider = new ManifestProvider();
        // Reloaded on every resume, so totals changed while the fragment was paused are shown on
        // return.
        Map<QuantityType, Quantity> quantitiesMap = apiProvider.getRolledUpQuantitiesByType(rootIdentity);
        Quantity deliveryQuantity = quantitiesMap.get(QuantityType.Delivery);

        // An empty placeholder means setDataEntity1 and the checks further down never see null.
        if (deliveryQuantity == null)
            deliveryQuantity = new Quantity(QuantityType.Delivery);

        _deliveryQuantity.setDataEntity1(deliveryQuantity);
        _deliveryQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_listener != null) {
                    _listener.onQuantityDetailsRequested();
                }
            }
        });

        Quantity pickupQuantity = quantitiesMap.get(QuantityType.Pickup);

        if (pickupQuantity == null)
            pickupQuantity = new Quantity(QuantityType.Pickup);

        _pickupQuantity.setDataEntity1(pickupQuantity);
        _pickupQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_listener != null) {
                    _listener.onQuantityDetailsRequested();
                }
            }
        });

        // Handle Order Details (Mixed quantities)
        if (RouteRules.getCurrentDetailLevel() == DetailLevel.Order) {
            Quantity bothQuantity = quantitiesMap.get(QuantityType.Both);

            if (bothQuantity == null)
                bothQuantity = new Quantity(QuantityType.Both);

            _mixedOrderQuantity.setDataEntity1(bothQuantity);
            _mixedOrderQuantity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_listener != null) {
                        _listener.onQuantityDetailsRequested();
                    }
                }
            });

            // MIXED ORDER STYLE
            boolean enableQuantities = RouteRules.areQuantitiesEnabled();
            // onResume runs repeatedly, so visibility is reset first; an earlier pass may have
            // hidden these rows.
            _deliveryQuantity.setVisibility(enableQuantities ? View.VISIBLE : View.GONE);
            _pickupQuantity.setVisibility(enableQuantities ? View.VISIBLE : View.GONE);
            _mixedOrderQuantity.setVisibility(View.VISIBLE);

            // A row is hidden only when both its planned and actual parts fail QuantityHelper.has;
            // e.g. a planned delivery with no actual value stays visible.
            if (!QuantityHelper.has(deliveryQuantity.get(Quantity.ComponentPart.Planned)) &&
                    !QuantityHelper.has(deliveryQuantity.get(Quantity.ComponentPart.Actual))) {
                _deliveryQuantity.setVisibility(View.GONE);
            }

            if (!QuantityHelper.has(pickupQuantity.get(Quantity.ComponentPart.Planned)) &&
                    !QuantityHelper.has(pickupQuantity.get(Quantity.ComponentPart.Actual))) {
                _pickupQuantity.setVisibility(View.GONE);
            }

            // Handle completely empty mixed stuff
            if (!QuantityHelper.has(bothQuantity.get(Quantity.ComponentPart.Planned)) &&
                    !QuantityHelper.has(bothQuantity.get(Quantity.ComponentPart.Actual))) {
                // With nothing mixed to show, delivery and pickup are forced visible again when
                // quantities are enabled, even
                // if the checks above hid them as empty. For example, an order with no mixed and
                // no delivery values still shows an empty delivery row.
                _mixedOrderQuantity.setVisibility(View.GONE);
                _deliveryQuantity.setVisibility(enableQuantities ? View.VISIBLE : View.GONE);
                _pickupQuantity.setVisibility(enableQuantities ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Implemented by the host activity to react when any quantity row is tapped.
     */
    public interface ISignatureSummaryListener {
        void onQuantityDetailsRequested();
    }
}
