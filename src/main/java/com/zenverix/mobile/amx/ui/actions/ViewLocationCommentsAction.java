/*
 * Opens the comments screen for the stop's location on click. The flags reuse an existing instance
 * at the top, clear the activities above it and skip the transition animation.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.content.Intent;

import com.zenverix.mobile.amx.LocationCommentsActivity;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.Stop;

public class ViewLocationCommentsAction extends Action
{
    private final Stop _stop;

    public ViewLocationCommentsAction(Context context, Stop stop)
    {
        super(context, R.string.view_location_comments);

        _stop = stop;
    }

    @Override
    public void onClick()
    {
        Intent intent = LocationCommentsActivity.getIntent(getContext(), _stop.getLocation())
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getContext().startActivity(intent);
    }
}
