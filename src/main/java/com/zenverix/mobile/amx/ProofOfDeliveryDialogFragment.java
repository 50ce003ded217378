/*
 * Shows a dialog with a delivery photo preview and an editable description, and reports a
 * non-empty description back to the hosting activity. The file path and the starting description
 * travel in the fragment arguments from newInstance, so they are still there when the fragment is
 * recreated. onViewCreated reads them back. On accept, the text goes to the activity through
 * ProofOfDeliveryDialogListener and the dialog closes. An empty description keeps the dialog open
 * and shows a toast instead.
 */
package com.zenverix.mobile.amx;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.zenverix.mobile.amx.lib.R;

public class ProofOfDeliveryDialogFragment extends DialogFragment {
	private static final String DELIVERY_DESCRIPTION_KEY = "DeliveryDescription";
	private ImageView _deliveryImageView;
    private EditText _deliveryImageDescriptionEditText;
    private ImageButton _acceptButton;
    private ImageButton _cancelButton;

	/**
	 * Argument key for the photo path that onViewCreated decodes for the preview.
	 */
	private static final String FILE_PATH_KEY = "FilePath";

	/**
	 * Stores both values in the arguments bundle rather than in fields, so they survive the
	 * fragment being recreated.
	 */
	public static ProofOfDeliveryDialogFragment newInstance(String filePath, String deliveryImageDescription) {
		ProofOfDeliveryDialogFragment proofOfDeliveryDialogFragment = new ProofOfDeliveryDialogFragment();

		Bundle arguments = new Bundle();
		arguments.putString(FILE_PATH_KEY, filePath);
		arguments.putString(DELIVERY_DESCRIPTION_KEY, deliveryImageDescription);

		proofOfDeliveryDialogFragment.setArguments(arguments);

		return proofOfDeliveryDialogFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_proof_of_delivery, container);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		this._deliveryImageDescriptionEditText = view.findViewById(R.id.delivery_description_edit_text);
		this._acceptButton = view.findViewById(R.id.accept_button);
		this._cancelButton = view.findViewById(R.id.cancel_button);
		this._deliveryImageView = view.findViewById(R.id.delivery_image_preview);

		this._deliveryImageDescriptionEditText.setText(getArguments().getString(DELIVERY_DESCRIPTION_KEY));
		// Caps the description at 128 characters; longer typed or pasted input is cut off by the
		// filter.
		this._deliveryImageDescriptionEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
		// Decodes the whole file at full size; if it cannot be decoded, decodeFile returns null
		// and the preview stays empty.
		this._deliveryImageView.setImageBitmap(BitmapFactory.decodeFile(getArguments().getString(FILE_PATH_KEY)));

		this._cancelButton.setOnClickListener(view1 -> dismiss());

		// Accept only finishes the dialog when the description is non-empty; otherwise the dialog
		// stays open so the user can fix it.
		this._acceptButton.setOnClickListener(view12 -> {
			String description = _deliveryImageDescriptionEditText.getText().toString();
			if (!TextUtils.isEmpty(description)) {
				// The host activity must implement ProofOfDeliveryDialogListener, or this cast
				// throws; a null activity (already detached) just skips the callback.
				ProofOfDeliveryDialogListener activity = (ProofOfDeliveryDialogListener) getActivity();
				if (null != activity) {
					activity.onFinishEditDeliveryDescription(description);
				}
				dismiss();
			} else {
				Toast toast = Toast.makeText(getContext(), R.string.delivery_image_description_empty, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	/**
	 * Implemented by the host activity to receive the accepted description.
	 */
	public interface ProofOfDeliveryDialogListener {
		void onFinishEditDeliveryDescription(String description);
	}
}
