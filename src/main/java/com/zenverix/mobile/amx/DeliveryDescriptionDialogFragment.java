/*
 * Shows a dialog with one text field where the user enters a description of up to 128 characters.
 * Pressing OK with non-empty text passes it to the hosting activity through
 * DeliveryDescriptionDialogListener, hides the keyboard and closes the dialog. Pressing OK with
 * empty text shows a centred toast and keeps the dialog open. The typed text is saved in the state
 * bundle under one key and restored when the dialog is rebuilt. onCreateDialog must run before
 * onSaveInstanceState, because saving reads the field that onCreateDialog creates.
 */
package com.zenverix.mobile.amx;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.util.concurrent.atomic.AtomicBoolean;

import static android.content.Context.INPUT_METHOD_SERVICE;
import static android.text.TextUtils.isEmpty;

/**
 * Dialog fragment displayed when a user wants to enter a description for a photo capture
 */
public class DeliveryDescriptionDialogFragment extends DialogFragment {

    /**
     * Fragments require a public constructor
     */
    public DeliveryDescriptionDialogFragment() {
    }

    /**
     * Activity instantiating this fragment should implement this interface
     * and the methods below so that it can add the description to a delivery location.
     */
    public interface DeliveryDescriptionDialogListener {
        /**
         * Receives the field's text only when it has at least one character; isEmpty checks length
         * only, so text made of spaces still arrives here.
         */
        void onFinishAddDeliveryDescription(String inputText);
    }

    private static final ILog _logger = LogManager.getLogger("DeliveryDescriptionDialogFragment");

    private static final String TEMP_DELIVERY_DESCRIPTION_KEY = "TempDeliveryDescription";
    /**
     * Created in onCreateDialog and read by the OK handler and by onSaveInstanceState; it is null
     * until the dialog is built.
     */
    private EditText _deliveryImageDescription;

    /**
     * @return a new instance of DeliveryDescriptionDialogFragment
     */
    public static DeliveryDescriptionDialogFragment newInstance() {
        return new DeliveryDescriptionDialogFragment();
    }

    /**
     * Saves the description entered so far
     * @param instanceState Bundle which the current state is saved into
     */
    @Override
    public void onSaveInstanceState(@NonNull final Bundle instanceState) {
        super.onSaveInstanceState(instanceState);
        // Saves the raw text even when it is empty, so an empty field is restored as empty.
        instanceState.putString(TEMP_DELIVERY_DESCRIPTION_KEY, _deliveryImageDescription.getText().toString());
    }

    /**
     * Builds the description dialog, restoring any previously entered text
     * @param instanceState Bundle holding the saved state, or null
     * @return a dialog with a function on OK button
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle instanceState) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireActivity());
        // With setCanceledOnTouchOutside(false) below, neither back nor an outside tap closes the
        // dialog, so OK with text is the only way out.
        setCancelable(false);

        String tempText = null;
        if (instanceState != null) {
            tempText = instanceState.getString(TEMP_DELIVERY_DESCRIPTION_KEY);
        }

        _deliveryImageDescription = new EditText(requireActivity());
        // tempText is null on first creation, which leaves the field empty.
        _deliveryImageDescription.setText(tempText);
        _deliveryImageDescription.setHint(R.string.delivery_image_description_caption);

        InputFilter[] filters = new InputFilter[1];
        // Typing or pasting past 128 characters is cut off at the limit.
        filters[0] = new InputFilter.LengthFilter(128);
        _deliveryImageDescription.setFilters(filters);
        _deliveryImageDescription.setTextColor(Color.BLACK);
        _deliveryImageDescription.setHintTextColor(Color.GRAY);

        alertDialogBuilder.setView(_deliveryImageDescription);
        // A null listener is a placeholder; the real handler is set on the button in onShow, since
        // the dialog creates its buttons only when shown. That handler replaces the default one
        // that always dismisses.
        alertDialogBuilder.setNeutralButton(android.R.string.ok, null);
        final AlertDialog dialog = alertDialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        // If onShow fires again, the handler is not attached a second time and only a warning is
        // logged.
        final AtomicBoolean hasEnteredOnShowListener = new AtomicBoolean(false);
        dialog.setOnShowListener(dlg -> {
            if (!hasEnteredOnShowListener.get()) {
                Button btnAdd = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                btnAdd.setOnClickListener(view -> {
                    String deliveryDescription = _deliveryImageDescription.getText().toString();
                    if (!isEmpty(deliveryDescription)) {

                        // The cast throws ClassCastException if the activity does not implement
                        // the listener; getActivity is null once the fragment is detached.
                        DeliveryDescriptionDialogListener activity = (DeliveryDescriptionDialogListener) getActivity();
                        if ( activity != null) {
                            activity.onFinishAddDeliveryDescription(deliveryDescription);
                        }

                        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(INPUT_METHOD_SERVICE);
                        View currentFocus = dialog.getCurrentFocus();
                        // The keyboard is hidden only while it accepts text and a view in the
                        // dialog has focus.
                        if (imm != null && imm.isAcceptingText() && currentFocus != null) {
                            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                        }
                        dialog.dismiss();
                    } else {
                        // deliveryDescription is empty
                        Toast toast = Toast.makeText(requireActivity(), R.string.delivery_image_description_empty, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
                hasEnteredOnShowListener.set(true);
            } else {
                _logger.warn("hasEnteredOnShowListener has already been set, not setting data");
            }
        });
        return dialog;
    }
}
