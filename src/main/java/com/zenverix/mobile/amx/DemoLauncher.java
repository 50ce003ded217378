package com.zenverix.mobile.amx;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.data.demo.DemoFactory;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.tasks.LogOnTask;
import com.zenverix.mobile.amx.tasks.ResultTask;
import com.zenverix.mobile.amx.ui.toolbar.ToolbarHelper;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.build.DemoMode;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.UserCredentials;

import static android.text.Html.fromHtml;
import static java.lang.String.format;

/**
 * Lets the user pick a demo mode, logs on with that mode's credentials, and then opens
 * RouteActivity.
 */
public class DemoLauncher extends BaseActivity implements LogOnTask.ILogOnListener {
    private final ToolbarHelper _toolbarHelper = ToolbarHelper.getInstance(this);

    private static class DemoModeAdapter extends ArrayAdapter<DemoMode> {
        /**
         * Shows the mode name in bold with its description on the next line; %1$s and %2$s receive
         * the name and the description.
         */
        private static final String _itemFormat = "<strong>%1$s</strong><br /><span>%2$s</span>";
        private final String[] _names;
        private final String[] _descriptions;

        /**
         * Adapter to provide formatted strings for DemoMode items in the list.
         * @param context The Context the view is running in.
         * @param items The objects to represent in the ListView.
         */
        public DemoModeAdapter(final Context context, final DemoMode[] items) {
            super(context, android.R.layout.simple_list_item_single_choice, items);

            _names = context.getResources().getStringArray(R.array.demo_modes);
            _descriptions = context.getResources().getStringArray(R.array.demo_modes_summary);
        }

        /**
         * Get a View that displays the data at position specified.
         * @param position The position of the item within the adapter's data set of the item whose view we want.
         * @param convertView The old view to reuse, if possible. Note: You should check that this view is non-null and
         *                    of an appropriate type before using.
         * If it is not possible to convert this view to display the correct data, this method can create a new view.
         * @param parent The parent that this view will eventually be attached to.
         * @return A View corresponding to the data at the specified position.
         */
        @NonNull
        @Override
        public View getView(final int position, final View convertView, @NonNull final ViewGroup parent) {
            // The simple_list_item_single_choice layout keeps its check mark because the base view
            // is reused; only its text and height change.
            TextView view = (TextView)super.getView(position, convertView, parent);

            DemoMode item = getItem(position);
            // Wrap content lets the two-line HTML text grow past the default single-line row
            // height.
            view.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
            view.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);

            // Items are mapped to resource strings by enum ordinal. A null item keeps MAX_VALUE,
            // so both lookups fall back to "not available"; a string array shorter than the enum
            // does the same.
            int itemIndex = Integer.MAX_VALUE;
            if (item != null) {
                itemIndex = item.ordinal();
            }
            String modeName;
            if (itemIndex < _names.length) {
                modeName = _names[itemIndex];
            } else {
                modeName = getContext().getString(R.string.data_not_available);
            }
            String modeDescription;
            if (itemIndex < _descriptions.length) {
                modeDescription = _descriptions[itemIndex];
            } else {
                modeDescription = getContext().getString(R.string.data_not_available);
            }
            String itemText = format(_itemFormat, modeName, modeDescription);
            view.setText(fromHtml(itemText));

            return view;
        }
    }

    /**
     * Override of {@link BaseActivity#onCreate(Bundle)}
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this Bundle
     *                           contains the data it most recently supplied in {@link #onSaveInstanceState(Bundle)}.(otherwise null)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo_launcher);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        _toolbarHelper.onCreate(toolbar);

        DemoMode[] demoModes = ZenverixApplication.getInstance().getProductFamily().getConfiguration().getAvailableDemoModes();
        ListView demoModesList = findViewById(R.id.demo_modes);
        DemoModeAdapter demoModesAdapter = new DemoModeAdapter(this, demoModes);
        demoModesList.setAdapter(demoModesAdapter);
        demoModesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        View beginBtn = findViewById(R.id.begin);
        beginBtn.setOnClickListener(view -> {
            int position = demoModesList.getCheckedItemPosition();
            // Nothing to launch until a mode has been selected
            if (position != ListView.INVALID_POSITION) {
                // The position indexes straight into demoModes because the adapter was built from
                // that same array in the same order.
                launchDemoMode(demoModes[position]);
            }
        });

        // Any selection enables Begin, and the button stays enabled for the rest of this
        // activity's life.
        demoModesList.setOnItemClickListener((parent, view, position, id) -> beginBtn.setEnabled(true));

        //Prevent someone from starting a demo without making selection
        //Returning to an existing instance is OK
        if (savedInstanceState == null) {
            // When the activity is recreated, the list restores its checked item, so Begin is left
            // enabled.
            beginBtn.setEnabled(false);
        }
    }

    /**
     * Logs on using the credentials associated to the DemoMode.
     * @param demoMode The mode to launch into
     */
    private void launchDemoMode(final DemoMode demoMode) {
        UserCredentials demoCredentials;

        switch (demoMode) {
            case FinalMile:
                demoCredentials = DemoFactory.createDemoMobileCastCredentials();
                break;
            case OnTrack:
                demoCredentials = DemoFactory.createDemoOnTrackCredentials(false);
                break;
            case TrackingOnly:
                demoCredentials = DemoFactory.createDemoTrackingCredentials();
                break;
            case LongHaul:
                demoCredentials = DemoFactory.createDemoLongHaulCredentials();
                break;
            default:
                // A mode returned by getAvailableDemoModes that has no case here fails as soon as
                // Begin is tapped.
                throw new IllegalArgumentException("No known configuration for mode: " + demoMode);
        }

        // Existing configuration is reset before the demo logon so that settings from an earlier
        // session do not carry into the demo.
        ConfigurationManager.getInstance().resetAll();
        new LogOnTask(this, demoCredentials).execute();
    }

    /**
     * Override of {@link BaseActivity#onPostCreate(Bundle)}
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this Bundle
     *                           contains the data it most recently supplied in {@link #onSaveInstanceState(Bundle)}.(otherwise null)
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        _toolbarHelper.onPostCreate(savedInstanceState);
        _toolbarHelper.setUpButtonEnabled(false);
    }

    /**
     * Launches the route screen once the demo logon has finished.
     * @param result Result of the logon.
     */
    @Override
    public void onLogOnComplete(final ResultTask.AsyncResult<Employee> result) {
        if (result.hasError()) {
            // A failed demo logon crashes on purpose instead of showing an error, since demo
            // credentials are expected to always work.
            throw new IllegalStateException("Logon with demo credentials must not fail", result.getError());
        }
        startActivity(new Intent(this, RouteActivity.class));
        // finish removes the launcher from the back stack, so Back from the route screen does not
        // come back here.
        finish();
    }
}
