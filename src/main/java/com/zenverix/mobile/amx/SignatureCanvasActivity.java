/*
 * Hosts a signature canvas for the quantity item identity carried in the launching intent, and
 * saves what is drawn when the user goes back. onCreateFragment builds the canvas fragment from
 * the intent extra. onResume preloads a stored signature into the fragment only when the canvas is
 * still empty and one stop-level identity at most is involved. The back callback copies the
 * strokes into _signature, saves them through ManifestManipulator, then disables itself and
 * dispatches back again. The fragment's accept button also calls the back dispatcher, so both
 * exits save through this callback.
 */
package com.zenverix.mobile.amx;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.Signature;
import com.zenverix.mobile.base.entities.SignatureStrokeData;

import java.util.List;

public class SignatureCanvasActivity extends SingleFragmentActivity {

    private static final String EXTRA_QUANTITY_ITEM_IDENTITY = "com.zenverix.mobile.amx.QuantityItemIdentity";

    /**
     * Either loaded in onResume or created on the first back press; later presses update this same
     * object.
     */
    private Signature _signature;
    private QuantityItemIdentity _itemIdentity;
    /**
     * Boxed so that null means not yet computed; isMultiSignature fills and caches it.
     */
    private Boolean _isMultiSignature;

    public static Intent getIntent(Context packageContext, QuantityItemIdentity identity)
    {
        Intent resultIntent = new Intent(packageContext, SignatureCanvasActivity.class);
        resultIntent.putExtra(EXTRA_QUANTITY_ITEM_IDENTITY, identity);
        return resultIntent;
    }

    public static Intent getIntent(Context packageContext, long stopId)
    {
        // Wraps a bare stop id in an identity whose other two parts are null.
        return getIntent(packageContext, new QuantityItemIdentity(stopId, null, null));
    }

    @Override
    protected void onResume() {
        super.onResume();

        _itemIdentity = (QuantityItemIdentity) getIntent().getParcelableExtra(EXTRA_QUANTITY_ITEM_IDENTITY);
        SignatureCanvasFragment fragment = getFragment();
        // Checking the canvas first keeps strokes already drawn, or restored from saved state,
        // from being replaced on every resume. The null check must come before isMultiSignature,
        // which dereferences _itemIdentity; && short-circuits so it never runs on null.
        if (_itemIdentity != null && !fragment.getSignatureData().isValid() && !isMultiSignature()) {
            _signature = new ManifestProvider().getSignature(
                    _itemIdentity.find(identity -> identity.getDetailLevel().isStopLevelDetailAvailable()));

            // A stored record with no strokes leaves the canvas blank.
            if (_signature != null && _signature.hasSignature()) {
                fragment.setSignatureData(_signature.getSignatureStrokeData());
            }
        }
    }

    public OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            SignatureCanvasFragment fragment = getFragment();
            SignatureStrokeData signatureData = fragment.getSignatureData();
            // With no preloaded signature a new one is built from the strokes; otherwise the
            // loaded object is updated in place.
            if (_signature == null) {
                _signature = new Signature(signatureData);
            } else {
                _signature.setSignatureStrokeData(signatureData);
            }

            ManifestManipulator manipulator = new ManifestManipulator();
            // Saves against the full root identity, not the stop-level identity used for loading.
            manipulator.saveSignature(_itemIdentity, _signature);

            // Disable this callback so the dispatcher performs the default back navigation
            onBackPressedCallback.setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
        }
    };

    @Override
    public boolean allowNotificationDialogs() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adding the action callback
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    @Override
    protected Fragment onCreateFragment(Bundle savedInstanceState)
    {
        // Always null here, so the fragment starts blank and any stored strokes arrive only
        // through onResume.
        SignatureStrokeData data = null;
        _itemIdentity = getIntent().getParcelableExtra(EXTRA_QUANTITY_ITEM_IDENTITY);

        return SignatureCanvasFragment.newInstance(data, _itemIdentity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        onBackPressedCallback.remove();
    }

    /**
     * Counts identities under the root that have stop-level detail; e.g. two such stops give true,
     * so onResume skips preloading. The result is cached for the activity's lifetime.
     */
    private boolean isMultiSignature() {
        if (_isMultiSignature == null) {
            List<QuantityItemIdentity> stopIdentities = _itemIdentity.findAll(identity -> identity.getDetailLevel().isStopLevelDetailAvailable());
            _isMultiSignature = stopIdentities.size() > 1;
        }

        return _isMultiSignature;
    }

    /**
     * Throws IllegalArgumentException if the container is empty or holds another fragment type, so
     * callers must run once the fragment has been added.
     */
    private SignatureCanvasFragment getFragment()
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (fragment instanceof SignatureCanvasFragment) {
            return (SignatureCanvasFragment)fragment;
        }

        throw new IllegalArgumentException("SignatureCanvasActivity must have SignatureCanvasFragment");
    }
}
