/*
 * Puts a custom title layout into an AppCompatActivity's support action bar and handles the
 * standard toolbar menu items. onCreate must run first with a non-null toolbar: it stores the
 * toolbar, moves the activity title into the inflated custom view and switches the bar into
 * up-button mode. setUpButtonEnabled and setTitle then work on that custom view, and setTitle
 * looks the title up inside the stored toolbar. onOptionsItemSelected sends the home, about and
 * search ids to back navigation, the about screen, or the activity's search request.
 */
package com.zenverix.mobile.amx.ui.toolbar;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenverix.mobile.amx.AboutActivity;
import com.zenverix.mobile.amx.lib.R;

public class ToolbarHelper {
    private Toolbar _toolbar;
    private CharSequence _title;
    protected final AppCompatActivity _activity;

    /**
     * Brings an existing about screen to the front, clearing any activities above it and reusing
     * it when it is already on top, with no transition animation.
     */
    private static final int INTENT_FLAGS = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_NO_ANIMATION;

    /**
     * Each call builds a new helper, so no state is shared between activities.
     */
    public static ToolbarHelper getInstance(AppCompatActivity activity) { return new ToolbarHelper(activity); }

    protected ToolbarHelper(AppCompatActivity activity) {
        _activity = activity;
    }

    public void onCreate(Toolbar toolbar) {
        if (toolbar != null) {
            _toolbar = toolbar;

            // The title is read before it is cleared so the built-in title text does not show
            // beside the custom view; setTitle below puts it back into the custom layout.
            CharSequence title = _activity.getTitle();
            _activity.setTitle("");

            // The inflater uses the action bar's themed context so the custom view matches the
            // bar's theme. attachToRoot is false because setCustomView attaches the view.
            LayoutInflater inflater = LayoutInflater.from(_activity.getSupportActionBar().getThemedContext());
            View actionBarView = inflater.inflate(R.layout.view_actionbartitle, toolbar, false);
            _activity.getSupportActionBar().setCustomView(actionBarView);
            _activity.getSupportActionBar().setDisplayShowCustomEnabled(true);

            setTitle(title);
            // The helper starts in child mode: up arrow shown, position and network-quality
            // indicators hidden, and the title tappable to go back.
            setUpButtonEnabled(true);
        }
    }

    public void onPostCreate(Bundle savedInstanceState) {
    }

    public void invalidateOptionsMenu() {
        _activity.supportInvalidateOptionsMenu();
    }

    /**
     * Adds no items but returns true, so the menu the activity built is still shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // The up arrow behaves like a back press rather than navigating to a declared parent.
        if (id == android.R.id.home) {
            _activity.getOnBackPressedDispatcher().onBackPressed();
            return true;
        } else if (id == R.id.about) {
            _activity.startActivity(new Intent(_activity, AboutActivity.class)
                    .setFlags(INTENT_FLAGS));
            return true;
        } else if (id == R.id.search) {
            _activity.onSearchRequested();
            return true;
        }

        // Returning false leaves other item ids to the activity or its fragments.
        return false;
    }

    public CharSequence getTitle() { return _title; }

    /**
     * childActivity true shows the home and up affordances, hides the position and network-quality
     * views and makes the title trigger back navigation. false shows those views again. Nothing
     * happens before onCreate has stored a toolbar.
     */
    public void setUpButtonEnabled(boolean childActivity) {
        if (_toolbar != null) {
            _activity.getSupportActionBar().setDisplayShowHomeEnabled(childActivity);
            _activity.getSupportActionBar().setDisplayHomeAsUpEnabled(childActivity);

            View customActionBarView = _activity.getSupportActionBar().getCustomView();
            if (customActionBarView != null) {
                customActionBarView.
                        findViewById(R.id.current_position).
                        setVisibility(childActivity ? View.GONE : View.VISIBLE);
                // if it is a child activity (back button on top left of page) then the complex View with position indicator
                // is replaced by a TextView with the title
                customActionBarView.
                        findViewById(R.id.network_status_quality).
                        setVisibility(childActivity ? View.GONE : View.VISIBLE);

                View actionBarTitleTextView = customActionBarView.findViewById(R.id.action_bar_title);

                actionBarTitleTextView.setClickable(childActivity);
                if (childActivity) {
                    actionBarTitleTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            _activity.getOnBackPressedDispatcher().onBackPressed();
                        }
                    });
                }
            }
        }
    }

    public void setTitle(CharSequence title) {
        _title = title;
        // The title is stored even when the bar has no custom view yet, so getTitle still returns
        // it.
        if (_activity.getSupportActionBar() != null &&
                _activity.getSupportActionBar().getCustomView() != null) {
            View v = _toolbar.findViewById(R.id.action_bar_title);
            if (v != null) {
                ((TextView) v).setText(title);
            }
        }
    }
}
