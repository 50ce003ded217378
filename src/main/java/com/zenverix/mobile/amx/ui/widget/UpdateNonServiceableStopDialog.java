/*
 * A dialog for choosing how long a non-serviceable stop lasts: hours and minutes on a 24-hour
 * picker, or indefinite. The indefinite checkbox appears only when route rules allow it for the
 * stop type, and checking it shows a cover over the picker. OK dismisses the dialog and passes
 * getLength to the listener. That length is in milliseconds, or -1 for indefinite, and setLength
 * takes the same encoding to preset the controls.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.StopPresenter;
import com.zenverix.mobile.base.entities.StopType;

public class UpdateNonServiceableStopDialog extends Dialog
{
    /**
     * An untouched picker reads 0 h 30 min, so getLength returns 1,800,000 ms.
     */
    private static final Integer DEFAULT_HOUR = 0;
    private static final Integer DEFAULT_MINUTE = 30;

    private final TimePicker _lengthPicker;
    private final View _lengthPickerCover;
    private final CheckBox _indefiniteLengthCheckbox;
    /**
     * Fixed at construction from the stop type; refreshDuration reads it on every call.
     */
    private boolean _showIndefinite;

    public UpdateNonServiceableStopDialog(Context context, boolean showTitle, StopType stopType, final OnClickListener listener)
    {
        super(context, R.style.alertDialogLight);
        _showIndefinite = RouteRules.isIndefiniteDurationAllowed(stopType);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The layout is inflated without a parent, so wrap-content params are set explicitly.
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.view_update_nonserviceable_stop, null);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        _lengthPickerCover = layout.findViewById(R.id.length_picker_cover);
        _lengthPicker = (TimePicker) layout.findViewById(R.id.length_picker);
        _lengthPicker.setIs24HourView(true);
        _lengthPicker.setCurrentHour(DEFAULT_HOUR);
        _lengthPicker.setCurrentMinute(DEFAULT_MINUTE);

        _indefiniteLengthCheckbox = (CheckBox) layout.findViewById(R.id.indefinite_length);
        _indefiniteLengthCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Each toggle reapplies the visibility rules, showing or hiding the picker cover.
                refreshDuration();
            }
        });

        TextView heading = layout.findViewById(R.id.heading);
        // With showTitle the fixed edit-duration heading is used; otherwise the heading is
        // formatted with the stop type's text.
        if (showTitle)
        {
            heading.setText(R.string.bwl_edit_duration);
        }
        else
        {
            heading.setText(getContext().getString(R.string.format_bwl_duration, StopPresenter.getStopTypeString(stopType, false)));
        }

        layout.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                UpdateNonServiceableStopDialog.this.dismiss();
                // Clearing focus lets the time control commit its values before they are read.
                _lengthPicker.clearFocus();
                listener.onUpdateNonServiceableStopClicked(getLength());
            }
        });

        this.setContentView(layout);

        // The initial call applies the rules: where indefinite is not allowed, the box is
        // unchecked and hidden.
        refreshDuration();
    }

    public long getLength()
    {
        if (_indefiniteLengthCheckbox.isChecked())
        {
            return -1L;
        }

        // For example, 1 h 30 min gives (60 + 30) × 60 × 1000 = 5,400,000. The largest picker
        // value, 23:59, gives 86,340,000, which fits in an int.
        return (_lengthPicker.getHour() * 60 + _lengthPicker.getMinute()) * 60 * 1000;
    }

    public void setLength(long startLength)
    {
        // -1 checks the box and leaves the picker as it is. If indefinite is not allowed, the
        // change listener runs refreshDuration, which unchecks the box again.
        if (startLength == -1L)
        {
            _indefiniteLengthCheckbox.setChecked(true);
            return;
        }

        // For example, 5,400,000 ms gives 5,400 s, so 1 hour and 90 % 60 = 30 minutes. Leftover
        // seconds and milliseconds are dropped.
        long totalSeconds = startLength / 1000;
        int hours = (int) (totalSeconds / 3600);
        int minutes = (int) ((totalSeconds / 60) % 60);

        _lengthPicker.setHour(hours);
        _lengthPicker.setMinute(minutes);
    }

    /**
     * The cover is visible only when indefinite is allowed and the box is checked.
     */
    private void refreshDuration()
    {
        if (_showIndefinite)
        {
            _indefiniteLengthCheckbox.setVisibility(View.VISIBLE);
            _lengthPickerCover.setVisibility(_indefiniteLengthCheckbox.isChecked() ? View.VISIBLE : View.GONE);
        }
        else
        {
            _indefiniteLengthCheckbox.setChecked(false);
            _indefiniteLengthCheckbox.setVisibility(View.GONE);
            _lengthPickerCover.setVisibility(View.GONE);
        }
    }

    public interface OnClickListener
    {
        void onUpdateNonServiceableStopClicked(long length);
    }
}
