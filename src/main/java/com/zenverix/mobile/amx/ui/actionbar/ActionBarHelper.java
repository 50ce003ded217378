/*
 * Wraps an activity's support action bar so the title is shown in an inflated custom view instead
 * of the bar's default title. onCreate must run first: it installs that view, and setTitle and
 * setUpButtonEnabled then find their widgets inside it. The last title is kept in _title whether
 * or not a bar exists. Menu selections for home, about and search are mapped to back navigation,
 * opening the about screen and the activity's search.
 */
package com.zenverix.mobile.amx.ui.actionbar;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenverix.mobile.amx.AboutActivity;
import com.zenverix.mobile.amx.lib.R;

public class ActionBarHelper
{
    /**
     * CLEAR_TOP with SINGLE_TOP reuses an about screen already on the back stack instead of
     * stacking a second copy, and NO_ANIMATION suppresses the transition.
     */
    private static final int INTENT_FLAGS = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;

    /**
     * Last value given to setTitle, kept even when there is no bar or custom view to display it.
     */
    private CharSequence _title;

    protected final AppCompatActivity _activity;

    /**
     * Builds a new helper on every call; nothing is cached.
     */
    public static ActionBarHelper getInstance(AppCompatActivity activity)
    {
        return new ActionBarHelper(activity);
    }

    /**
     * Without a support action bar all setup is skipped, and later setTitle calls only record the
     * title.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        if (_activity.getSupportActionBar() != null)
        {
            // Read before the clear below so the same text can be moved into the custom view.
            CharSequence title = _activity.getTitle();

            _activity.setTitle(""); //clear out the default title; the custom view shows it

            // Inflating with the bar's themed context gives the title view the bar's theme; no
            // parent is passed because setCustomView attaches it.
            View view = LayoutInflater.from(_activity.getSupportActionBar().getThemedContext())
                    .inflate(R.layout.view_actionbartitle, null);

            _activity.getSupportActionBar().setCustomView(view);
            _activity.getSupportActionBar().setDisplayShowCustomEnabled(true);

            // Must follow setCustomView, since setTitle looks the text view up inside the bar's
            // current custom view.
            setTitle(title);

            // Enabled by default, so the position and network views start hidden and tapping the
            // title goes back.
            setUpButtonEnabled(true);
        }
    }

    public void onPostCreate(Bundle savedInstanceState)
    {
        // nothing to do
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true so the menu is shown; the helper adds no items itself.
        return true;
    }

    public void invalidateOptionsMenu()
    {
        _activity.supportInvalidateOptionsMenu();
    }

    /**
     * Returns true only for the three ids handled here, so any other id falls back to the caller.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            // Routing up through the back dispatcher lets registered back callbacks run, the same
            // path the title tap uses.
            _activity.getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        else if (id == R.id.about)
        {
            _activity.startActivity(new Intent(_activity, AboutActivity.class).setFlags(INTENT_FLAGS));
            return true;
        }
        else if (id == R.id.search)
        {
            _activity.onSearchRequested();
            return true;
        }

        return false;
    }

    public void setTitle(CharSequence title)
    {
        _title = title;

        // Without the custom view the title is only stored, so getTitle still returns it.
        if(_activity.getSupportActionBar() != null && _activity.getSupportActionBar().getCustomView() != null)
        {
            View view = _activity.getSupportActionBar().getCustomView()
                    .findViewById(R.id.action_bar_title);

            if(view != null) {
                ((TextView) view).setText(title);
            }
        }
    }
    public CharSequence getTitle()
    {
        return _title;
    }

    /**
     * Up enabled hides the position and network-quality views and makes the title a back button;
     * disabled shows both views and makes the title unclickable.
     */
    public void setUpButtonEnabled(boolean enabled)
    {
        if (_activity.getSupportActionBar() != null)
        {
            _activity.getSupportActionBar().setDisplayShowHomeEnabled(enabled);
            _activity.getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);

            View customView = _activity.getSupportActionBar().getCustomView();

            if(customView != null)
            {
                View currentPositionView = customView.findViewById(R.id.current_position);
                currentPositionView.setVisibility(enabled ? View.GONE : View.VISIBLE);

                View networkStatusQualityView = customView.findViewById(R.id.network_status_quality);
                networkStatusQualityView.setVisibility(enabled ? View.GONE : View.VISIBLE);

                View titleView = customView.findViewById(R.id.action_bar_title);
                titleView.setClickable(enabled);

                if (enabled)
                {
                    titleView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            _activity.getOnBackPressedDispatcher().onBackPressed();
                        }
                    });
                }
            }
        }
    }

    protected ActionBarHelper(AppCompatActivity activity)
    {
        _activity = activity;
    }
}
