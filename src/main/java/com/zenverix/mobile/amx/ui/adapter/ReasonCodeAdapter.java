/*
 * Shows quantity reason codes in a spinner, using the platform dropdown item layout for both the
 * closed spinner and its dropdown rows. getView and getDropDownView let the base adapter inflate
 * or reuse the row, then replace its text with the label QuantityReasonCodePresenter builds for
 * the item.
 */
package com.zenverix.mobile.amx.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenverix.mobile.amx.ui.presenters.QuantityReasonCodePresenter;
import com.zenverix.mobile.base.entities.QuantityReasonCode;

import java.util.List;

public class ReasonCodeAdapter extends ArrayAdapter<QuantityReasonCode>
{
	public ReasonCodeAdapter(Context context, List<QuantityReasonCode> items)
	{
		super(context, android.R.layout.simple_spinner_dropdown_item, items);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		View view = super.getDropDownView(position, convertView, parent);
		TextView spinnerCode = view.findViewById(android.R.id.text1);

		spinnerCode.setText(new QuantityReasonCodePresenter(getItem(position)).getReasonCodeText());

		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The cast holds because an ArrayAdapter built with only a layout resource requires that
		// layout's root to be a TextView.
		TextView reasonCode = (TextView) super.getView(position, convertView, parent);

		reasonCode.setText(new QuantityReasonCodePresenter(getItem(position)).getReasonCodeText());

		return reasonCode;
	}
}
