/*
 * Base list adapter for quantity item view models that reuses row views and colors each row by its
 * place in the item tree. Subclasses supply the row view through createView. The constructor reads
 * the theme's root color and derives darker shades from it. getView binds the model to the row and
 * then picks a background. Rows with children take a color from their indentation; leaf rows
 * alternate between two shades by index.
 */
package com.zenverix.mobile.amx;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.widget.IQuantityItemListItemView;

import java.util.List;

public abstract class QuantityItemListAdapter extends BaseAdapter {


	public QuantityItemListAdapter(Context context, List<? extends IQuantityItemListActivity.IQuantityItemViewModel> data)
	{
		_context = context;
		_data = data;

		TypedValue rootColorTypedValue = new TypedValue();
		// Resolves the theme attribute, following references, so the colors must be set by the
		// activity theme.
		_context.getTheme().resolveAttribute(R.attr.combinedListRootColor, rootColorTypedValue, true);

		colorLevel0 = rootColorTypedValue.data;
		// Each level is darkened from the previous one, making level 1 the darkest; root
		// rgb(200,200,200) gives level 3 at 170, shaded at 160, level 2 at 140 and level 1 at 110
		// per channel.
		colorLevel3 = darkenColor(colorLevel0, LEVEL_DIFFERENCE);
		colorLevel3Shaded = darkenColor(colorLevel3, SHADE_DIFFERENCE);
		colorLevel2 = darkenColor(colorLevel3, LEVEL_DIFFERENCE);
		colorLevel1 = darkenColor(colorLevel2, LEVEL_DIFFERENCE);
	}

	/**
	 * Subtracts the same amount from each channel and clamps at 0, so a channel of 20 darkened by
	 * 30 becomes 0; alpha is not kept and comes back fully opaque.
	 */
	private int darkenColor(int color, int levelDifferential) {
		int red = Math.max(0, Color.red(color) - levelDifferential);
		int green = Math.max(0, Color.green(color) - levelDifferential);
		int blue = Math.max(0, Color.blue(color) - levelDifferential);

		return Color.rgb(red, green, blue);
	}

	private Context _context;
	private static final int LEVEL_DIFFERENCE = 30;
	private static final int SHADE_DIFFERENCE = 10;
	private final int colorLevel0;
	private final int colorLevel1;
	private final int colorLevel2;
	private final int colorLevel3;
	private final int colorLevel3Shaded;
	private List<? extends IQuantityItemListActivity.IQuantityItemViewModel> _data;

	@Override
	public int getCount() {
		return _data.size();
	}

	@Override
	public Object getItem(int position) {
		return _data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the data changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View returnView;
		// The list must hold QuantityItemListFragment.QuantityItemViewModel objects, or this cast
		// throws.
		QuantityItemListFragment.QuantityItemViewModel itemViewModel = (QuantityItemListFragment.QuantityItemViewModel) getItem(position);
		IQuantityItemListItemView itemView;

		if (convertView == null)
		{
			itemView = createView(_context);
			returnView = (View) itemView;
		}
		else
		{
			// A recycled view is assumed to be one createView produced earlier.
			itemView = (IQuantityItemListItemView) convertView;
			returnView = convertView;
		}

		itemView.setReadOnly(itemViewModel.isReadOnly());
		itemView.setData(itemViewModel.getItem());
		itemView.setIndentation(itemViewModel.getIndentation());

		// Parent rows are shaded by depth: indentation 0, 1 and 2 get their own colors and
		// anything deeper uses level 3.
		if (itemViewModel.getItem().hasChildIdentities()) {
			switch (itemViewModel.getIndentation()) {
				case 0:
					returnView.setBackgroundColor(colorLevel0);
					break;
				case 1:
					returnView.setBackgroundColor(colorLevel1);
					break;
				case 2:
					returnView.setBackgroundColor(colorLevel2);
					break;
				default:
					returnView.setBackgroundColor(colorLevel3);
					break;
			}
		}
		else
		{
			// Leaf rows stripe by their own index, so index 4 gets level 3 and index 5 the
			// slightly darker shaded color.
			returnView.setBackgroundColor(itemViewModel.getIndex() % 2 == 0 ? colorLevel3 : colorLevel3Shaded);
		}

		return returnView;
	}

	/**
	 * Must return an object that is also a View, since getView casts it to View.
	 */
	protected abstract IQuantityItemListItemView createView(Context context);
	
}
