package com.zenverix.mobile.amx.ui.presenters;

import android.text.SpannableStringBuilder;

import com.zenverix.mobile.base.entities.QuantityReasonCode;

/**
 * Presenter for displaying properties of a quantity reason code. This presenter has been created primarily for use
 * with a list view.
 */
public class QuantityReasonCodePresenter extends Presenter
{
	/**
	 * Creates an instance of this class
	 * @param reasonCode the reason code to present
	 */
	public QuantityReasonCodePresenter(QuantityReasonCode reasonCode)
	{
		super();
		_reasonCode = reasonCode;
	}

	/**
	 * Gets the quantity reason code's id and description formatted for display
	 * @return the quantity reason code's id and description formatted for display
	 */
	public CharSequence getReasonCodeText()
	{
		SpannableStringBuilder reasonCodeText = new SpannableStringBuilder();
		// The description follows a colon with no space, for example "D1:Damaged"; a null
		// description leaves only the code.
		reasonCodeText.append(_reasonCode.getCode());
		if(_reasonCode.getDescription() != null)
		{
			reasonCodeText.append(":");
			reasonCodeText.append(_reasonCode.getDescription());
		}

		return reasonCodeText;
	}

	private QuantityReasonCode _reasonCode;
}
