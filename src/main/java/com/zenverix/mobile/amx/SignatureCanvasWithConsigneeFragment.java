/*
 * Shows a SignatureCanvas and a consignee EditText, with their contents carried in bundles under
 * two keys. The strokes are stored as a string from SignatureStrokeData.toString and read back
 * with fromString. onCreateView restores from saved state if there is any, otherwise from the
 * arguments. onSaveInstanceState writes both keys every time, so a recreated fragment always
 * restores from saved state. Strokes can be cleared from a button or the menu. Accept is handed to
 * the activity's back dispatcher so the host's back handling saves the result.
 */
package com.zenverix.mobile.amx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.widget.SignatureCanvas;
import com.zenverix.mobile.base.entities.SignatureStrokeData;

public class SignatureCanvasWithConsigneeFragment extends Fragment
{
    /**
     * Holds the same string as the activity's consignee extra, but it is used only for this
     * fragment's own bundles.
     */
    private static final String EXTRA_CONSIGNEE = "com.zenverix.mobile.amx.Consignee";
    /**
     * Differs from the activity's filename key: this key holds the serialized strokes, not a file
     * name.
     */
    private static final String EXTRA_SIGNATURE_DATA = "com.zenverix.mobile.amx.Signature";

    private SignatureCanvas _signatureCanvas;
    private EditText _consigneeField;

    /**
     * Signature data is added only when non-null, so onCreateView leaves the canvas empty in that
     * case. The consignee key is always written, even when its value is null.
     */
    public static SignatureCanvasWithConsigneeFragment newInstance(SignatureStrokeData signatureData, String consignee)
    {
        Bundle args = new Bundle();

        if (signatureData != null)
        {
            args.putString(EXTRA_SIGNATURE_DATA, signatureData.toString());
        }

        args.putString(EXTRA_CONSIGNEE, consignee);

        return newInstance(args);
    }

    /**
     * The bundle may be null, and onCreateView then restores nothing.
     */
    public static SignatureCanvasWithConsigneeFragment newInstance(Bundle args)
    {
        SignatureCanvasWithConsigneeFragment fragment = new SignatureCanvasWithConsigneeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the clear menu item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_signature_withconsignee, container, false);

        _signatureCanvas = (SignatureCanvas)view.findViewById(R.id.signature_canvas);
        _consigneeField = (EditText)view.findViewById(R.id.consignee_name);
        // State is restored here, before the activity's onResume, which therefore sees any
        // restored strokes and text and does not overwrite them. Without saved state the
        // arguments given to newInstance are shown.
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        if(state != null && state.containsKey(EXTRA_SIGNATURE_DATA))
        {
            // Reverses the toString form written by newInstance and onSaveInstanceState.
            SignatureStrokeData strokeData = SignatureStrokeData.fromString(state.getString(EXTRA_SIGNATURE_DATA));
            _signatureCanvas.setSignatureData(strokeData);
        }

        if(state != null && state.containsKey(EXTRA_CONSIGNEE))
        {
            _consigneeField.setText(state.getString(EXTRA_CONSIGNEE));
        }

        ImageButton clearButton = view.findViewById(R.id.clear_signature);
        ImageButton acceptButton = view.findViewById(R.id.accept_signature);
        clearButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _signatureCanvas.clearSignature();
            }
        });
        // Uses the dispatcher rather than finishing directly so the activity's back callback saves
        // the signature and sets the result. The null check skips this when the fragment is
        // detached.
        acceptButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FragmentActivity activity = getActivity();
                if (activity != null)
                {
                    activity.getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.signature, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The menu item shares its id with the layout's clear button, but the button is handled by
        // its own click listener.
        if (item.getItemId() == R.id.clear_signature)
        {
            _signatureCanvas.clearSignature();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Requires the view to exist; the canvas field is set only in onCreateView.
        outState.putString(EXTRA_SIGNATURE_DATA, _signatureCanvas.getSignatureData().toString());
        outState.putString(EXTRA_CONSIGNEE, getConsignee());
    }

    /**
     * Returns null before onCreateView has run, because the canvas is still unset.
     */
    public SignatureStrokeData getSignatureData()
    {
        if (_signatureCanvas != null)
        {
            return _signatureCanvas.getSignatureData();
        }

        return null;
    }

    /**
     * Like getConsignee and setConsignee, this needs onCreateView to have run first, or the field
     * is null.
     */
    public void setSignatureData(SignatureStrokeData signatureData)
    {
        _signatureCanvas.setSignatureData(signatureData);
    }

    public String getConsignee()
    {
        // Always returns a string, possibly empty, once the view exists; the activity relies on
        // that emptiness check before filling in its intent value.
        return _consigneeField.getText().toString();
    }

    public void setConsignee(String consignee)
    {
        _consigneeField.setText(consignee);
    }
}
