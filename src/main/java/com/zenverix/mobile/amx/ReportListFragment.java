/*
 * Shows every print template from ManifestProvider as a single-choice list and passes a clicked
 * template to its host activity. The host must implement ITemplateSelectedListener; attaching to
 * any other activity throws, and after detach clicks go to a no-op listener. A restored checked
 * row is brought back from saved state, and the host can switch the list to single-choice mode
 * when it shows the report beside the list.
 */
package com.zenverix.mobile.amx;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.PrintTemplate;

public class ReportListFragment extends ListFragment
{
    public interface ITemplateSelectedListener
    {
        void onTemplateSelected(PrintTemplate template);
    }

    private static final ITemplateSelectedListener _noOpSelectedReportListener =
        new ITemplateSelectedListener()
        {
            @Override
            public void onTemplateSelected(PrintTemplate template)
            {

            }
        };

    private ITemplateSelectedListener _selectedReportListener = _noOpSelectedReportListener;

    /**
     * Stays INVALID_POSITION unless a saved position is restored.
     */
    private int _activeReportPosition = ListView.INVALID_POSITION;

    private static final String STATE_ACTIVE_TEMPLATE_POSITION =
        "com.zenverix.mobile.amx.ReportListFragment.SelectedTemplatePosition";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // ArrayAdapter shows each template through its toString() text.
        setListAdapter(new ArrayAdapter<PrintTemplate>(getActivity(), android.R.layout.simple_list_item_single_choice,
                                                       new ManifestProvider().getPrintTemplates()));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Restores the checked row only when an earlier instance saved one; a fresh start skips
        // this.
        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey(STATE_ACTIVE_TEMPLATE_POSITION))
            {
                setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVE_TEMPLATE_POSITION));
            }
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Checks the hosting activity, not the passed context, and fails fast if it cannot receive
        // selections.
        if (!(getActivity() instanceof ITemplateSelectedListener))
        {
            throw new IllegalStateException("Activity must implement ReportListFragment.ITemplateSelectedListener");
        }

        _selectedReportListener = (ITemplateSelectedListener)getActivity();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Drops the reference to the departed activity.
        _selectedReportListener = _noOpSelectedReportListener;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id)
    {
        super.onListItemClick(listView, view, position, id);
        // The position indexes straight into the adapter, so the cast holds because only
        // PrintTemplate items are added.
        _selectedReportListener.onTemplateSelected((PrintTemplate)getListAdapter().getItem(position));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Nothing is saved while no row is active, so restore leaves the list unchecked.
        if (_activeReportPosition != ListView.INVALID_POSITION)
        {
            outState.putInt(STATE_ACTIVE_TEMPLATE_POSITION, _activeReportPosition);
        }
    }

    public void enableActivateOnItemClick()
    {
        // Single-choice mode is what makes setItemChecked display the activated row.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    /**
     * Passing INVALID_POSITION unchecks the previously active row; any other value checks that
     * row. The value is stored either way.
     */
    private void setActivatedPosition(int position)
    {
        if (ListView.INVALID_POSITION == position)
        {
            getListView().setItemChecked(_activeReportPosition, false);
        }
        else
        {
            getListView().setItemChecked(position, true);
        }

        _activeReportPosition = position;
    }
}
