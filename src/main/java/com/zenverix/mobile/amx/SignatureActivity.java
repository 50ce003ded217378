/*
 * Receives the consignee, its history and the item identity as intent extras, shows the consignee
 * in an autocomplete field, and hosts a SignatureCanvasFragment for drawing. On resume, an empty
 * canvas is filled from the signature stored for the stop level item of the tree, and that
 * Signature object is kept in _signature. On back, the canvas strokes go into _signature, or into
 * a new one. The signature and the consignee are then saved through ManifestManipulator before the
 * default back handling finishes the activity.
 */
package com.zenverix.mobile.amx;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.toolbar.ToolbarHelper;
import com.zenverix.mobile.amx.util.SystemStatusBarHelper;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.Signature;

import java.util.ArrayList;
import java.util.List;

/**
 * Captures the consignee and the signature for a tree of quantity items (a stop, or the chosen
 * orders). The consignee field offers the names signed for at the location before. Leaving with
 * back, or accepting the signature, saves both to every item of the tree.
 */
public class SignatureActivity extends BaseActivity
{
    /**
     * getIntent writes these keys and onCreate reads them, so both must use the same constants.
     */
    private static final String EXTRA_CONSIGNEE = "com.zenverix.mobile.amx.Consignee";
    private static final String EXTRA_CONSIGNEE_HISTORY = "com.zenverix.mobile.amx.ConsigneeHistory";
    private static final String EXTRA_QUANTITY_ITEM_IDENTITY = "com.zenverix.mobile.amx.QuantityItemIdentity";

    private final ToolbarHelper _toolbarHelper = ToolbarHelper.getInstance(this);

    private AutoCompleteTextView _consignee;
    private QuantityItemIdentity _itemIdentity;
    /**
     * Loaded in onResume only when the canvas is empty; otherwise it stays null until back creates
     * it.
     */
    private Signature _signature;

    public static Intent getIntent(Context context, String consignee, List<String> consigneeHistory, QuantityItemIdentity identity)
    {
        // The history is copied into an ArrayList because putStringArrayListExtra takes only that
        // type; a null list throws here.
        return new Intent(context, SignatureActivity.class)
                .putExtra(EXTRA_CONSIGNEE, consignee)
                .putStringArrayListExtra(EXTRA_CONSIGNEE_HISTORY, new ArrayList<>(consigneeHistory))
                .putExtra(EXTRA_QUANTITY_ITEM_IDENTITY, identity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        _toolbarHelper.onCreate(toolbar);

        _itemIdentity = getIntent().getParcelableExtra(EXTRA_QUANTITY_ITEM_IDENTITY);

        _consignee = findViewById(R.id.consignee_name);
        List<String> history = getIntent().getStringArrayListExtra(EXTRA_CONSIGNEE_HISTORY);
        // A missing history extra gives an empty list, so the adapter never gets null.
        _consignee.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line,
                history != null ? history : new ArrayList<String>()));

        // A recreated activity keeps the text the field restores itself.
        if (savedInstanceState == null)
        {
            _consignee.setText(getIntent().getStringExtra(EXTRA_CONSIGNEE));

            // The fragment gets only the identity and no data; onResume then supplies any stored
            // signature.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.signature_fragment, SignatureCanvasFragment.newInstance(null, _itemIdentity))
                    .commit();
        }

        getOnBackPressedDispatcher().addCallback(this, _onBackPressedCallback);
        SystemStatusBarHelper.recolorByTheme(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        _toolbarHelper.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // A stored signature is shown only in an empty canvas, so strokes already drawn stay.
        SignatureCanvasFragment fragment = getFragment();
        if (!fragment.getSignatureData().isValid())
        {
            // find picks the identity in the tree whose detail level has stop level detail, so the
            // signature loaded is the one stored at that level.
            _signature = new ManifestProvider().getSignature(
                    _itemIdentity.find(identity -> identity.getDetailLevel().isStopLevelDetailAvailable()));

            // A stored Signature with no strokes leaves the canvas empty.
            if (_signature != null && _signature.hasSignature())
            {
                fragment.setSignatureData(_signature.getSignatureStrokeData());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        return _toolbarHelper.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return _toolbarHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean allowNotificationDialogs()
    {
        return false;
    }

    /**
     * Saves the consignee field to every item of the tree.
     */
    public void saveConsignee()
    {
        // Trimmed before saving, so an empty field saves an empty consignee.
        new ManifestManipulator().saveConsignee(_itemIdentity, _consignee.getText().toString().trim());
    }

    private final OnBackPressedCallback _onBackPressedCallback = new OnBackPressedCallback(true)
    {
        @Override
        public void handleOnBackPressed()
        {
            SignatureCanvasFragment fragment = getFragment();

            if (_signature == null)
            {
                // With nothing loaded, the current strokes, possibly empty, are wrapped in a new
                // Signature.
                _signature = new Signature(fragment.getSignatureData());
            }
            else
            {
                // Reuses the object loaded in onResume, so that same object is saved with only its
                // strokes replaced.
                _signature.setSignatureStrokeData(fragment.getSignatureData());
            }

            new ManifestManipulator().saveSignature(_itemIdentity, _signature);
            saveConsignee();

            // Disabled so the dispatcher goes on with the default back, which finishes.
            setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
        }
    };

    private SignatureCanvasFragment getFragment()
    {
        // Looked up by container ID, which also finds a fragment restored after recreation.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.signature_fragment);

        if (fragment instanceof SignatureCanvasFragment)
        {
            return (SignatureCanvasFragment) fragment;
        }

        // Thrown when the container is empty or holds some other fragment.
        throw new IllegalArgumentException("SignatureActivity must have SignatureCanvasFragment");
    }
}
