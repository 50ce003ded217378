/*
 * Checklist entry that runs the geocode stop action for one stop. When told the stop was geocoded,
 * it marks its stop and asks the owning checklist view to refresh the item.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.actions.GeocodeStopAction;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.Task;

public class GeocodeChecklistItem extends IChecklistView.ChecklistItem
        implements GeocodeStopAction.IGeocodeStopCallbacks {

    private final Stop _stop;

    public GeocodeChecklistItem(Context context, Stop stop, Task task) {
        super(context, task);
        _stop = stop;
    }

    @Override
    public void updateRequiredStatus() {}

    @Override
    public void updateCompletionStatus() {}

    @Override
    public String getName() {
        return getContext().getString(R.string.geocode_stop);
    }

    @Override
    public void onClick() {
        final GeocodeStopAction geocodeStop = new GeocodeStopAction(getContext(), _stop, getPrimaryTask(), this);
        geocodeStop.onClick();
    }

    @Override
    public void onStopGeocoded(Stop stop) {
        // Marks the stop held by this item, not the stop passed to the callback.
        _stop.isGeocoded(true);
        notifyItemChanged();
    }
}
