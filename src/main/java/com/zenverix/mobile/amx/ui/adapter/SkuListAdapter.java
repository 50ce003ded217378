/*
 * Lists SKUs with those found in the recently-used map first, most recent use first, and the rest
 * by description, ignoring case in the default locale. The constructor sorts once; sort() must be
 * called again after the items or the map change. Each row shows the SKU's toString text and an
 * icon when the SKU was used recently.
 */
package com.zenverix.mobile.amx.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.Sku;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Adapter for a list of SKUs, with recently used ones first.
 */
public class SkuListAdapter extends ArrayAdapter<Sku>
{
	private LayoutInflater _inflater;
	/**
	 * Keyed by SKU id; having a key marks an SKU as recent, and the date only orders recent ones
	 * among themselves.
	 */
	private Map<String, Date> _recentlyUsedSkus;

	public SkuListAdapter(Context context, List<Sku> items, Map<String, Date> recentlyUsedSkus)
	{
		super(context, R.layout.view_sku_list_item, items);

		_recentlyUsedSkus = recentlyUsedSkus;
		_inflater = LayoutInflater.from(context);
		sort();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		Sku item = getItem(position);

		// Reuses the recycled row when given one; every row uses the same layout.
		if (view == null)
		{
			view = _inflater.inflate(R.layout.view_sku_list_item, parent, false);
		}

		((TextView) view.findViewById(R.id.text)).setText(item.toString());

		boolean isRecentlyUsed = _recentlyUsedSkus.containsKey(item.getId());
		view.findViewById(R.id.recently_used_icon).setVisibility(isRecentlyUsed ? View.VISIBLE : View.GONE);

		return view;
	}

	public void sort()
	{
		sort(new Comparator<Sku>() {
			public int compare(Sku lhs, Sku rhs) {
				boolean isSku1RecentlyUsed = _recentlyUsedSkus.containsKey(lhs.getId());
				boolean isSku2RecentlyUsed = _recentlyUsedSkus.containsKey(rhs.getId());

				if (isSku1RecentlyUsed)
				{
					if (isSku2RecentlyUsed)
					{
						Date sku1RecentlyUsedDate = _recentlyUsedSkus.get(lhs.getId());
						Date sku2RecentlyUsedDate = _recentlyUsedSkus.get(rhs.getId());
						// The reversed comparison puts the later date first: an SKU used yesterday
						// sorts before one used last week.
						return sku2RecentlyUsedDate.compareTo(sku1RecentlyUsedDate);
					}
					else
					{
						// The first SKU is recently used.
						return -1;
					}
				}
				else if (isSku2RecentlyUsed)
				{
					// The second SKU is recently used.
					return 1;
				}
				else
				{
					// Neither SKU is recent, so descriptions are compared lower-cased; "apple"
					// sorts before "Banana".
					return lhs.getDescription().toLowerCase(Locale.getDefault()).compareTo(rhs.getDescription().toLowerCase(Locale.getDefault()));
				}
			}
		});
	}
}
