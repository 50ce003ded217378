/*
 * Runs an equipment assignment update off the UI thread behind a progress dialog and reports the
 * outcome to the launching activity. The constructor captures the assigned and dropped equipment
 * lists, and doInBackground hands both to ManifestManipulator and returns the survey assignments
 * it yields. onPostExecute passes that list, or a failure message, to the activity through
 * IEquipmentAssignmentUpdateListener. A failure travels from the background thread to the UI
 * thread in the _error field.
 */
package com.zenverix.mobile.amx.tasks;

import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.zenverix.mobile.amx.ProgressDialogFragment;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.entities.EquipmentIdentity;
import com.zenverix.mobile.base.entities.SurveyAssignment;

import java.util.ArrayList;
import java.util.List;

public class UpdateEquipmentTask extends ProgressDialogFragment.ProgressTask<Void, Void, ArrayList<SurveyAssignment>>
{
    private List<EquipmentIdentity> _assignedEquipment;
    private List<EquipmentIdentity> _droppedEquipment;
    /**
     * Set only by doInBackground when the request throws. A non-null value makes onPostExecute
     * report an error instead of the returned list.
     */
    protected Throwable _error;

    public interface IEquipmentAssignmentUpdateListener
    {
        public void onEquipmentAssignmentUpdateComplete(ArrayList<SurveyAssignment> assignmentsAdded);
        public void onEquipmentAssignmentUpdateError(String message);
    }

    public UpdateEquipmentTask(final FragmentActivity activity,
                               List<EquipmentIdentity> assignedEquipment,
                               List<EquipmentIdentity> droppedEquipment)
    {
        super(activity, activity.getString(R.string.updating_assigned_equipment));
        _assignedEquipment = assignedEquipment;
        _droppedEquipment = droppedEquipment;

        // The check runs after the super call, and the cast to the listener in onPostExecute
        // relies on it. Any activity without the interface fails here at construction, not when
        // the task finishes.
        if (!(activity instanceof IEquipmentAssignmentUpdateListener))
        {
            throw new UnsupportedOperationException("UpdateEquipmentTask must be attached to a " + IEquipmentAssignmentUpdateListener.class.getSimpleName() + " instance.");
        }
    }

    @Override
    protected ArrayList<SurveyAssignment> doInBackground(Void... voids)
    {
        try
        {
            final ManifestManipulator manipulator = new ManifestManipulator();
            return manipulator.requestUpdateEquipmentAssignments(_assignedEquipment, _droppedEquipment);
        }
        catch (Throwable e)
        {
            _error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<SurveyAssignment> assignmentsAdded)
    {
        super.onPostExecute(assignmentsAdded);
        final IEquipmentAssignmentUpdateListener listener = (IEquipmentAssignmentUpdateListener)getActivity();

        if (_error == null)
        {
            listener.onEquipmentAssignmentUpdateComplete(assignmentsAdded);
        }
        else
        {
            // Uses the first non-empty text in this order: the localized message, the plain
            // message, then a generic client-error string. For an exception built with no message,
            // both checks fail and the user sees error_client_exception.
            boolean hasLocalizedMessage = !TextUtils.isEmpty(_error.getLocalizedMessage());
            final String message = hasLocalizedMessage
                    ? _error.getLocalizedMessage()
                    : !TextUtils.isEmpty(_error.getMessage())
                            ? _error.getMessage()
                            : ZenverixApplication.getInstance().getString(R.string.error_client_exception);

            listener.onEquipmentAssignmentUpdateError(message);
        }
    }
}
