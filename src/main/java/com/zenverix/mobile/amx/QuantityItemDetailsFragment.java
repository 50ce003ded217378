/*
 * Shows the details of one quantity item, found by the identity passed in the arguments, and
 * offers "new item" and "send note" menu actions for it. The hosting IQuantityItemActivity
 * registers this fragment once the activity is created and pushes the loaded root item through
 * onQuantityItemLoaded. That method locates the matching sub-item, binds it to the details view
 * and only then turns on the options menu. The menu actions use the stored item, and onDetach
 * unregisters from the activity.
 */
package com.zenverix.mobile.amx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.widget.QuantityItemDetailsView;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;

public class QuantityItemDetailsFragment extends Fragment implements IQuantityItemActivity.IQuantityItemFragment {

	private static final String ARG_IDENTITY = "QuantityItemIdentity";
	private static final String ALLOW_ADD = "AllowAdd";

	/**
	 * The identity picks which item inside the loaded tree is shown; allowAddNewItem can only hide
	 * the "new item" action, never force it on.
	 */
	public static QuantityItemDetailsFragment create(QuantityItemIdentity identity, boolean allowAddNewItem) {
		QuantityItemDetailsFragment details = new QuantityItemDetailsFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_IDENTITY, identity);
		args.putBoolean(ALLOW_ADD, allowAddNewItem);
		details.setArguments(args);
		return details;
	}

	private IQuantityItemActivity _delegate;
	private QuantityItemDetailsView _detailsView;
	/**
	 * Stays null until onQuantityItemLoaded runs; the menu actions read it.
	 */
	private QuantityItem _item;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_quantity_item_details, container, false);

		_detailsView = (QuantityItemDetailsView) view.findViewById(R.id.details);

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// The null check guards against detaching before onActivityCreated has registered this
		// fragment.
		if (_delegate != null)
		{
			_delegate.unregisterQuantityItemFragment(this);
			_delegate = null;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The host activity must implement IQuantityItemActivity, or this cast throws; registering
		// may deliver the item straight away.
		_delegate = (IQuantityItemActivity) getActivity();
		_delegate.registerQuantityItemFragment(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.fragment_details_menu, menu);

		QuantityItemIdentity identity = getArguments().getParcelable(ARG_IDENTITY);
		// Hides "new item" when adding is disallowed by the caller, at Route and LineItem level
		// always, at Order level unless route rules allow adding line items, and at Stop level
		// unless they allow adding orders.
		if (!getArguments().getBoolean(ALLOW_ADD) ||
				identity.getDetailLevel() == DetailLevel.Route ||
				identity.getDetailLevel() == DetailLevel.LineItem ||
				(identity.getDetailLevel() == DetailLevel.Order && !RouteRules.isAddLineItemsAllowed()) ||
				(identity.getDetailLevel() == DetailLevel.Stop && !RouteRules.isAddOrdersAllowed())){
			menu.removeItem(R.id.menu_new_item);
		}

		if (!RouteRules.isAddItemNotesEnabled())
			menu.removeItem(R.id.menu_send_note);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_new_item)
		{
			_delegate.onAddNewItem(_item);
			return true;
		}
		else if (item.getItemId() == R.id.menu_send_note)
		{
			// Opens messages scoped to the current item's stop, order and line item.
			this.startActivity(MessagesListFragment.getIntent(getActivity(), _item.getInternalStopId(), _item.getOrderId(), _item.getLineItemId()));
			return true;
		}
		else
			return super.onOptionsItemSelected(item);
	}


	@Override
	public void onQuantityItemLoaded(QuantityItem item) {
		// The activity supplies the loaded root item; findItem narrows it to the node matching
		// this fragment's identity.
		_item = item.findItem(getArguments().<QuantityItemIdentity>getParcelable(ARG_IDENTITY));
		_detailsView.setDataEntity(_item);

		// Enabling the menu only after loading means onCreateOptionsMenu and the actions run only
		// once an item is present.
		setHasOptionsMenu(true);
	}
}
