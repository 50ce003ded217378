/*
 * Opens the given service location in the user's preferred navigator in View mode. When the
 * request does not return Success, it shows a short toast with the navigator's localized reason.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.widget.Toast;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.navigation.INavigator;
import com.zenverix.mobile.amx.navigation.NavigationInformation;
import com.zenverix.mobile.amx.navigation.Navigator;
import com.zenverix.mobile.amx.navigation.NavigatorAction;
import com.zenverix.mobile.amx.navigation.NavigatorRequestCode;
import com.zenverix.mobile.base.entities.Destination;
import com.zenverix.mobile.base.entities.ServiceLocation;

public class MapLocationAction extends Action
{
    private final ServiceLocation _location;

    public MapLocationAction(Context context, ServiceLocation location)
    {
        super(context, R.string.view_location_on_map);
        _location = location;
    }

    @Override
    public void onClick()
    {
        NavigationInformation navInfo =
                new NavigationInformation(new Destination(_location), NavigatorAction.View);
        // The navigator is looked up on each click, so a changed preference takes effect on the
        // next click.
        INavigator navigator = Navigator.getPreferredNavigator(getContext());
        NavigatorRequestCode result =
                navigator.navigateToLocation(getContext(), navInfo);
        if (result != NavigatorRequestCode.Success)
        {
            Toast.makeText(getContext(), result.getLocalizedStringResource(), Toast.LENGTH_SHORT).show();
        }
    }
}
