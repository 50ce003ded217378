/*
 * Base activity that loads a list of quantity item view models through a LoaderManager loader and
 * hands each result to every registered list fragment. A fragment that registers after a load gets
 * the latest list at once; later loads reach all registered fragments through notifyReceivers. A
 * local "ManifestChanged" broadcast restarts the loader, so the list reloads and is pushed again.
 * The root identity is read from the launching intent once and cached, and defaults to an empty
 * identity when the extra is missing.
 */
package com.zenverix.mobile.amx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;

import java.util.HashSet;
import java.util.List;

public abstract class QuantityItemListActivity extends SingleFragmentActivity implements LoaderManager.LoaderCallbacks<List<? extends IQuantityItemListActivity.IQuantityItemViewModel>>,
		IQuantityItemListActivity {

	private static final int LIST_LOADER_ID = 0;
	/**
	 * The intent extra key is built from CombinedListActivity's class name, so callers must use
	 * this constant rather than a literal.
	 */
	public static final String EXTRA_ROOT_IDENTITY = CombinedListActivity.class.getName() + ".RootIdentity";
	/**
	 * Latest loader result, shared by all registered fragments; null until the first load
	 * finishes.
	 */
	private List<? extends IQuantityItemViewModel> _items;
	private QuantityItemIdentity _rootIdentity;

	private final IntentFilter _manifestChangedFilter = new IntentFilter("com.zenverix.mobile.amx.ManifestChanged");
	private final BroadcastReceiver _manifestChangedReceiver = new BroadcastReceiverExt() {
		@Override
		public void onReceived(Context context, Intent intent) {
			if (_manifestChangedFilter.matchAction(intent.getAction())) {
				// Restarting, not init, discards the old result and forces a fresh load, which
				// then arrives through onLoadFinished.
				QuantityItemListActivity.this.getSupportLoaderManager().restartLoader(LIST_LOADER_ID, null, QuantityItemListActivity.this);
			}
		}
	};

	@Override
	public void registerQuantityItemListFragment(IQuantityItemListFragment fragment) {
		// The set ignores duplicate registrations; the immediate callback lets fragments created
		// after a load show data without waiting.
		_receivers.add(fragment);
		if (_items != null)
			fragment.onQuantityItemsLoaded(_items);
	}

	@Override
	public void unregisterQuantityItemListFragment(IQuantityItemListFragment fragment) {
		_receivers.remove(fragment);
	}

	private final HashSet<IQuantityItemListFragment> _receivers = new HashSet<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportLoaderManager().initLoader(LIST_LOADER_ID, null, this);
		// Registered in onCreate and removed in onDestroy, so manifest changes are only handled
		// while the activity exists.
		LocalBroadcastManager.getInstance(this).registerReceiver(_manifestChangedReceiver, _manifestChangedFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(_manifestChangedReceiver);
	}

	@Override
	public void onLoadFinished(Loader<List<? extends IQuantityItemViewModel>> loader, List<? extends IQuantityItemViewModel>data) {
		_items = data;
		notifyReceivers();
	}

	@Override
	public void onLoaderReset(Loader<List<? extends IQuantityItemViewModel>> loader) {
	}

	protected void notifyReceivers() {
		// Each fragment gets the same list instance.
		for (IQuantityItemListFragment fragment : _receivers)
		{
			fragment.onQuantityItemsLoaded(_items);
		}
	}

	/**
	 * Caches on first call; later changes to the intent are not read again.
	 */
	protected QuantityItemIdentity getRootIdentity() {
		if (_rootIdentity != null)
			return _rootIdentity;

		if (getIntent().hasExtra(EXTRA_ROOT_IDENTITY))
		{
			return _rootIdentity = getIntent().getParcelableExtra(EXTRA_ROOT_IDENTITY);
		}
		else {
			return _rootIdentity = new QuantityItemIdentity();
		}
	}

}
