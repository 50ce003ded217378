/*
 * Shows a drawing canvas for a signature, with clear and accept buttons and an optional
 * view-receipt button. The identity comes from the arguments; initial strokes come from saved
 * instance state or, failing that, from the arguments, both stored as strings. Accept hands
 * control to the host's back dispatcher, where the host activity saves the strokes. The receipt
 * button is shown only when the identity resolves to exactly one stop and RouteRules allows
 * receipts for it. Pressing it saves the current strokes for that stop, then opens either the
 * single report or a report list.
 */
package com.zenverix.mobile.amx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.widget.SignatureCanvas;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.PrintTemplate;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.Signature;
import com.zenverix.mobile.base.entities.SignatureStrokeData;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopIdentity;

import java.util.List;

public class SignatureCanvasFragment extends Fragment {
    /**
     * Same key string as the activity's intent extra.
     */
    private static final String EXTRA_ROOT_IDENTITY = "com.zenverix.mobile.amx.QuantityItemIdentity";
    private static final String EXTRA_SIGNATURE_DATA = "com.zenverix.mobile.amx.Signature";

    /**
     * Read lazily from the arguments by getIdentity, unless setIdentity has set it first.
     */
    private QuantityItemIdentity _identity;
    private final ManifestProvider _provider = new ManifestProvider();

    private SignatureCanvas _signatureCanvas;

    private Button _viewReceiptButton;

    /**
     * Usable only after onCreateView has assigned _signatureCanvas; the host activity calls this
     * from onResume and from its back handler.
     */
    public SignatureStrokeData getSignatureData() {
        return _signatureCanvas.getSignatureData();
    }

    public void setSignatureData(SignatureStrokeData data) {
        _signatureCanvas.setSignatureData(data);
    }

    /**
     * Strokes travel as their toString form and are parsed back with
     * SignatureStrokeData.fromString in onActivityCreated. Null data leaves the key out, so the
     * canvas starts blank.
     */
    public static SignatureCanvasFragment newInstance(SignatureStrokeData data, QuantityItemIdentity identity) {

        SignatureCanvasFragment fragment = new SignatureCanvasFragment();

        Bundle args = new Bundle();
        if (data != null) {
            args.putString(EXTRA_SIGNATURE_DATA, data.toString());
        }

        args.putParcelable(SignatureCanvasFragment.EXTRA_ROOT_IDENTITY, identity);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Cached after the first read; stays null if no arguments were set.
     */
    public QuantityItemIdentity getIdentity()
    {
        if (_identity == null && getArguments() != null)
        {
            _identity = getArguments().getParcelable(SignatureCanvasFragment.EXTRA_ROOT_IDENTITY);
        }
        return _identity;
    }

    public void setIdentity(QuantityItemIdentity identity)
    {
        _identity = identity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signature, container, false);

        _signatureCanvas = view.findViewById(R.id.signature_canvas);
        _viewReceiptButton = view.findViewById(R.id.view_receipt);

        ImageButton cancelButton = view.findViewById(R.id.clear_signature);
        ImageButton acceptButton = view.findViewById(R.id.accept_signature);

        cancelButton.setOnClickListener((View v) -> {
            // Only clears the drawing; nothing is saved until back or accept.
            _signatureCanvas.clearSignature();
        });

        acceptButton.setOnClickListener((View v) -> {
            // Going through the activity's back dispatcher lets the host's back callback save the
            // strokes before navigating. The activity is null when the fragment is detached, and
            // then the click does nothing.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.getOnBackPressedDispatcher().onBackPressed();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        QuantityItemIdentity singleStopIdentity = getSingleStopIdentity();

        // Saved state wins over the arguments, so strokes drawn before a configuration change are
        // not replaced by the initial ones.
        if (savedInstanceState != null &&
                savedInstanceState.containsKey(EXTRA_SIGNATURE_DATA)) {
            _signatureCanvas.setSignatureData(SignatureStrokeData.fromString(savedInstanceState.getString(EXTRA_SIGNATURE_DATA)));
        } else if (getArguments() != null && getArguments().containsKey(EXTRA_SIGNATURE_DATA)) {
            _signatureCanvas.setSignatureData(SignatureStrokeData.fromString(getArguments().getString(EXTRA_SIGNATURE_DATA)));
        }
        if (singleStopIdentity != null) {
            // The stop may be null; the click handler checks for this before using it.
            Stop stop = _provider.getStop(singleStopIdentity.getInternalStopId());
            Route route = _provider.getRoute();

            _viewReceiptButton.setVisibility(RouteRules.isViewReceiptAllowed(route, stop, _provider.arePrintTemplatesAvailable()) ? View.VISIBLE : View.GONE);
            _viewReceiptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<PrintTemplate> templates = _provider.getPrintTemplates();
                    // Stays null when the stop is missing and is passed that way to the report
                    // screens.
                    StopIdentity stopIdentity = stop == null ? null : new StopIdentity(stop.getInternalStopId());

                    // An internal stop id of -1 skips the save. Otherwise the signature is saved
                    // before the report screen is started.
                    if (stop != null && stop.getInternalStopId() != -1) {
                        ManifestManipulator manipulator = new ManifestManipulator();
                        Signature signature = new Signature(_signatureCanvas.getSignatureData());
                        manipulator.saveSignature(stop.getInternalStopId(), signature);

                        // Only a SignatureActivity host also saves the consignee; other hosts skip
                        // this step.
                        if (getActivity() instanceof SignatureActivity) {
                            ((SignatureActivity)getActivity()).saveConsignee();
                        }
                    }

                    // Exactly one template opens that report directly; zero or several open the
                    // report list instead.
                    if (templates.size() == 1) {
                        requireContext().startActivity(ReportActivity.getIntent(getContext(), stopIdentity, templates.get(0)));
                    } else {
                        requireContext().startActivity(ReportListActivity.getIntent(getContext(), stopIdentity));
                    }
                }
            });
        }
        else {
            _viewReceiptButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onActivityCreated when the fragment is recreated.
        outState.putString(EXTRA_SIGNATURE_DATA, _signatureCanvas.getSignatureData().toString());
    }

    /**
     * Returns a stop only when no identity has order-level detail and exactly one has
     * DetailLevel.Stop; e.g. two stops give null, which hides the receipt button. This is an
     * equality test, unlike the activity's isStopLevelDetailAvailable check.
     */
    private QuantityItemIdentity getSingleStopIdentity() {
        QuantityItemIdentity orderIdentity = getIdentity().find(identity ->
                identity.getDetailLevel().isOrderLevelDetailAvailable());

        if (orderIdentity == null) {
            List<QuantityItemIdentity> stopIdentities = getIdentity().findAll(identity -> identity.getDetailLevel() == DetailLevel.Stop);
            if (stopIdentities.size() == 1) {
                return stopIdentities.get(0);
            }
        }

        return null;
    }
}
