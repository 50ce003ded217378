/*
 * Lists the regions returned by ManifestProvider in a single-choice list and reports the region
 * the user taps to an OnRegionSelectedListener. When the fragment is attached, it resolves that
 * listener from the target fragment, or from the host context if there is no target fragment. The
 * PrimaryKey passed under ARG_SELECTED_REGION_KEY is matched against each region's server key to
 * pre-check a row. The same argument decides whether the clear-selection menu item is shown, and
 * that item reports null to the listener.
 */
package com.zenverix.mobile.amx;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Region;

import java.util.List;

public class SelectRegionFragment extends ListFragment
{
    /**
     * Optional argument key holding a PrimaryKey. Whether the key is present, not its value,
     * decides if the clear-selection menu item stays in the menu.
     */
    public static String ARG_SELECTED_REGION_KEY = "SelectRegionFragment.SelectedRegionKey";

    /**
     * Assigned in onAttach. If neither the target fragment nor the context implements the
     * interface, attachment throws instead.
     */
    private OnRegionSelectedListener _listener;

    public interface OnRegionSelectedListener
    {
        void onRegionSelected(@Nullable Region selectedRegion);
    }

    /**
     * Uses the platform's activated list row so the checked row is drawn highlighted.
     */
    private static class RegionAdapter extends ArrayAdapter<Region>
    {
        public RegionAdapter(@NonNull Context context, @NonNull List<Region> items)
        {
            super(context, android.R.layout.simple_list_item_activated_1, items);
        }

        @Override
        @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
        {
            // The built-in row layout is a single TextView, so the cast holds; its default text is
            // replaced below.
            TextView row = (TextView)super.getView(position, convertView, parent);
            Region item = getItem(position);
            String regionId = item.getId();
            String description = item.getDescription();

            StringBuilder builder = new StringBuilder();
            // Both parts are HTML-escaped before being inserted into markup. For example, id "A&B"
            // with an empty description becomes "<strong>A&amp;B</strong>" with no line break.
            builder.append("<strong>").append(Html.escapeHtml(regionId)).append("</strong>");
            if(!TextUtils.isEmpty(description))
            {
                builder.append("<br />").append(Html.escapeHtml(description));
            }
            //noinspection deprecation
            row.setText(Html.fromHtml(builder.toString()));

            return row;
        }

    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);

        // A target fragment takes precedence, so a fragment host can receive the callback instead
        // of the activity.
        Object listener = getTargetFragment();
        if(listener == null)
        {
            listener = context;
        }

        try
        {
             _listener = (OnRegionSelectedListener)listener;
        }
        catch(ClassCastException ex)
        {
            throw new ClassCastException(context.toString() + " must implement OnRegionSelectedListener");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Single choice mode means each setItemChecked(i, true) below leaves at most one row
        // checked.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        PrimaryKey selectedRegionKey = null;
        Bundle args = getArguments();
        if(args.containsKey(ARG_SELECTED_REGION_KEY))
        {
            // Stays null when the argument is absent, which leaves every row unchecked.
            selectedRegionKey = args.getParcelable(ARG_SELECTED_REGION_KEY);
        }

        ManifestProvider manifestProvider = new ManifestProvider();
        List<Region> regions = manifestProvider.getRegions();
        setListAdapter(new RegionAdapter(getContext(), regions));
        // Runs after setListAdapter so the checked positions line up with the adapter's rows. A
        // row is checked only if its server key equals the passed key.
        for(int i = 0; i < regions.size(); i++)
        {
            getListView().setItemChecked(i, (selectedRegionKey != null && selectedRegionKey.equals(regions.get(i).getServerKey())));
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_select_region, menu);

        Bundle args = getArguments();
        // The clear item exists in the inflated menu only while a selection key was supplied.
        if(!args.containsKey(ARG_SELECTED_REGION_KEY))
        {
            menu.removeItem(R.id.clear_selection);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        if(item.getItemId() == R.id.clear_selection)
        {
            // Null tells the listener to clear the current region.
            _listener.onRegionSelected(null);
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onListItemClick(@NonNull ListView listView, @NonNull View view, int position, long id)
    {
        super.onListItemClick(listView, view, position, id);
        if(_listener == null)
        {
            return;
        }

        // Uses the covariant getListAdapter below, so the item comes back already typed as a
        // Region.
        Region region = getListAdapter().getItem(position);
        _listener.onRegionSelected(region);
    }

    @Override
    public RegionAdapter getListAdapter()
    {
        return (RegionAdapter)super.getListAdapter();
    }

}
