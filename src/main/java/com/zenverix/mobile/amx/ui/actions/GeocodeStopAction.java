/*
 * Sets a stop's coordinate from the device's last known location once the user confirms. If the
 * location passes the geocoding validity check, the manifest is updated, the linked task is marked
 * complete, the in-memory stop gets the same coordinate, the optional listener is told and a
 * success toast appears. Otherwise a failure message box is shown and nothing is changed.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.widget.Toast;

import com.zenverix.mobile.amx.DialogHelper;
import com.zenverix.mobile.amx.TaskHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.LocationWithDetails;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.Task;
import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.spatial.CoordinateUtil;
import com.zenverix.mobile.base.spatial.LocationValidator;

import java.util.Date;

public class GeocodeStopAction extends ConfirmAction
{
   private final Stop _stop;
   private final Task _task;
   private final IGeocodeStopCallbacks _listener;

   public GeocodeStopAction(Context context, Stop stop, Task task, IGeocodeStopCallbacks listener)
   {
      super(context, R.string.geocode_stop, R.string.confirm_geocode_stop);
      _task = task;
      _stop = stop;
      _listener = listener;
   }

   @Override
   public void onConfirmed(Date invokedTime)
   {
      ManifestManipulator manipulator = new ManifestManipulator();
      LocationWithDetails location = new ManifestProvider().getLastKnownLocation();

      // Whether the location is good enough is decided entirely by LocationValidator's geocoding
      // rule.
      if (LocationValidator.getInstance().validityForGeocoding(location).isValid())
      {
         Coordinate coord = CoordinateUtil.convertFromLocation(location);
         manipulator.geocodeStop(_stop, coord);

         TaskHelper.updateTaskCompletionStatus(_task, true);
         // The manipulator has already stored the coordinate. Setting it on _stop as well keeps
         // the caller's Stop object in step without reloading it.
         _stop.getLocation().setCoordinate(coord);

         // The listener is optional; passing null skips the callback.
         if (_listener != null)
         {
            _listener.onStopGeocoded(_stop);
         }

         Toast.makeText(getContext(), R.string.stop_geocode_success, Toast.LENGTH_LONG).show();
      }
      else
      {
         DialogHelper.showMessageBox(getContext(), R.string.stop_geocode_failure);
      }
   }

   /**
    * Called only after a successful geocode, with the stop that already holds its new coordinate.
    */
   public interface IGeocodeStopCallbacks
   {
      void onStopGeocoded(Stop stop);
   }
}
