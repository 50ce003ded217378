/*
 * Hosts a SignatureCanvasWithConsigneeFragment for a FormControlInstance, whose file prefix and
 * current response value are passed in the launch intent. On each resume, a previously saved
 * signature and the intent's consignee fill the fragment, but only where the fragment has no
 * strokes or text of its own. A back press, or the fragment's accept button, which goes through
 * the same dispatcher, saves the strokes through ManifestManipulator. It then returns the
 * consignee, the saved filename and the prefix with RESULT_OK before finishing.
 */
package com.zenverix.mobile.amx;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.FormControlInstance;
import com.zenverix.mobile.base.entities.Signature;
import com.zenverix.mobile.base.entities.SignatureStrokeData;

/**
 * This activity combines both editing a consignee text field and writing to a signature canvas
 */
public class SignatureCanvasWithConsigneeActivity extends SingleFragmentActivity
{
    public static final String EXTRA_CONSIGNEE = "com.zenverix.mobile.amx.Consignee";
    public static final String EXTRA_SIGNATURE_FILENAME = "com.zenverix.mobile.amx.SignatureCaptured";
    public static final String EXTRA_FILE_PREFIX = "com.zenverix.mobile.amx.FilePrefix";

    /**
     * Empty until onResume reads the intent. It becomes null if the extra is missing, and that
     * value is passed unchanged to saveSignature.
     */
    private String _filePrefix = "";

    public static Intent getIntent(@NonNull Context packageContext, @NonNull FormControlInstance instance)
    {
        Intent i = new Intent(packageContext, SignatureCanvasWithConsigneeActivity.class);
        i.putExtra(EXTRA_FILE_PREFIX, instance.getFilePrefix());
        i.putExtra(EXTRA_CONSIGNEE, instance.getQuestionResponse().getValue());

        return i;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        SignatureCanvasWithConsigneeFragment fragment = getFragment();

        // The valid-strokes check below prevents a reload from overwriting strokes the user drew
        // or the fragment restored from saved state.
        _filePrefix = getIntent().getStringExtra(EXTRA_FILE_PREFIX);
        // Load a previously saved signature only when a file prefix is present
        if(_filePrefix != null && !_filePrefix.isEmpty() && !fragment.getSignatureData().isValid())
        {
            ManifestProvider manifestProvider = new ManifestProvider();
            Signature signature = manifestProvider.getSignature(_filePrefix);

            // A null result leaves the canvas as it is.
            if(signature != null)
            {
                fragment.setSignatureData(signature.getSignatureStrokeData());
            }
        }

        String consignee = getIntent().getStringExtra(EXTRA_CONSIGNEE);
        // Text typed by the user or restored by the fragment is kept; the intent value only fills
        // an empty field.
        if(consignee != null && (fragment.getConsignee() == null || fragment.getConsignee().isEmpty()))
        {
            fragment.setConsignee(consignee);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered with this activity as lifecycle owner, so it is active only while the
        // activity is started.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    public OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true)
    {
        @Override
        public void handleOnBackPressed()
        {
            SignatureCanvasWithConsigneeFragment fragment = getFragment();
            SignatureStrokeData strokeData = fragment.getSignatureData();

            Signature sig = new Signature(strokeData);

            ManifestManipulator manipulator = new ManifestManipulator();
            // The returned filename is passed back to the caller so it can locate the stored
            // signature.
            String filenameUsed = manipulator.saveSignature(_filePrefix, sig);

            Intent i = new Intent();
            i.putExtra(EXTRA_CONSIGNEE, fragment.getConsignee());
            i.putExtra(EXTRA_SIGNATURE_FILENAME, filenameUsed);
            i.putExtra(EXTRA_FILE_PREFIX, _filePrefix);
            setResult(RESULT_OK, i);

            // Disabling first is required: otherwise onBackPressed would call this same callback
            // again and loop. With it disabled, the default back handling finishes the activity.
            onBackPressedCallback.setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
        }
    };

    @Override
    protected Fragment onCreateFragment(Bundle savedInstanceState)
    {
        // Whatever bundle is passed in becomes the fragment's arguments, which onCreateView reads
        // when there is no saved state.
        return SignatureCanvasWithConsigneeFragment.newInstance(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        onBackPressedCallback.remove();
    }

    private SignatureCanvasWithConsigneeFragment getFragment()
    {
        // Expects the fragment in fragment_container. Anything else there, or nothing at all,
        // throws rather than returning null.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if(!(fragment instanceof SignatureCanvasWithConsigneeFragment))
        {
            throw new IllegalArgumentException("SignatureCanvasWithConsigneeActivity must have SignatureCanvasWithConsigneeFragment");
        }
        return (SignatureCanvasWithConsigneeFragment)fragment;
    }

    @Override
    public boolean allowNotificationDialogs()
    {
        return false;
    }
}
