/*
 * Lets the user pick a date, a date and time, or a time-only duration in one alert dialog, editing
 * a single calendar seeded from the initial date or from now. The date and time pickers share a
 * view switcher toggled by the date and time buttons, and each picker change writes into the
 * calendar, relabels its button and, if set, reports a formatted string to an optional callback.
 * OK hands the calendar's time to the listener, Clear hands it null, and Cancel only dismisses.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;

import com.zenverix.mobile.amx.SurveyDialogFragment;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateTimePickerDialog extends AlertDialog
{
    /**
     * Date drops the time picker, Duration drops the date picker and all three top buttons and
     * uses a 24-hour clock, and DateTime keeps both pickers.
     */
    public static enum Mode
    {
        Date,
        DateTime,
        Duration
    }

    private Button _nowButton;
    private Button _timeButton;
    private Button _dateButton;
    private ViewSwitcher _switcher;
    private TimePicker _timePicker;
    private DatePicker _datePicker;

    private final String _title;
    private final Mode _mode;
    /**
     * Single working value behind every picker and button; fields the pickers never touch, such as
     * seconds, keep what the initial date had.
     */
    private final Calendar _cal;

    public DateTimePickerDialog(Context context, String title, Date initialDate, OnDateUpdateListener onDateChangedListener)
    {
        this(context, title, Mode.DateTime, initialDate, onDateChangedListener);
    }

    public DateTimePickerDialog(Context context, String title, Mode mode, Date initialDate, OnDateUpdateListener onDateChangedListener)
    {
        super(context);

        _title = title;
        _mode = mode;
        _listener = onDateChangedListener;
        _cal = new GregorianCalendar();
        // A null initial date starts the dialog at the current moment.
        _cal.setTime((initialDate == null) ? new Date() : initialDate);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // View, title and buttons are all configured before super.onCreate, because AlertDialog
        // builds its content view and buttons from that call.
        LinearLayout view = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.view_datetime_picker, null);

        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        _dateButton = (Button) view.findViewById(R.id.dateButton);
        _timeButton = (Button) view.findViewById(R.id.timeButton);
        _nowButton = (Button) view.findViewById(R.id.nowButton);
        _switcher = (ViewSwitcher) view.findViewById(R.id.dateTimeViewSwitcher);

        _datePicker = (DatePicker) view.findViewById(R.id.datePicker);
        _timePicker = (TimePicker) view.findViewById(R.id.timePicker);

        _dateButton.setText(SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(_cal.getTime()));
        _timeButton.setText(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(_cal.getTime()));

        setCalendarViewShownCompat(_datePicker, false);

        _dateButton.setOnClickListener(_dateButtonListener);
        _timeButton.setOnClickListener(_timeButtonListener);
        _nowButton.setOnClickListener(_nowButtonListener);

        // Removing by index relies on the layout holding the time picker at position 0 and the
        // date picker at position 1, matching TIME_PICKER_INDEX and DATE_PICKER_INDEX.
        if (_mode == Mode.Duration)
        {
            _timePicker.setIs24HourView(true);
            _switcher.removeViewAt(DATE_PICKER_INDEX);
            _dateButton.setVisibility(View.GONE);
            _timeButton.setVisibility(View.GONE);
            _nowButton.setVisibility(View.GONE);
        }

        if (_mode == Mode.Date)
        {
            // After this removal the date picker is the switcher's only child.
            _switcher.removeViewAt(TIME_PICKER_INDEX);
            _timeButton.setVisibility(View.GONE);
            _nowButton.setText(getContext().getResources().getString(R.string.date_picker_today));
        }

        setView(view);
        setTitle(_title);
        setCancelable(true);
        setButton(BUTTON_POSITIVE, getContext().getResources().getString(android.R.string.ok), _okButtonListener);
        setButton(BUTTON_NEUTRAL, getContext().getResources().getString(R.string.date_picker_clear), _clearButtonListener);
        setButton(BUTTON_NEGATIVE, getContext().getResources().getString(android.R.string.cancel), _cancelButtonListener);

        _datePicker.init(_cal.get(Calendar.YEAR), _cal.get(Calendar.MONTH), _cal.get(Calendar.DAY_OF_MONTH), _onDateChangedListener);
        _timePicker.setCurrentHour(_cal.get(Calendar.HOUR_OF_DAY));
        _timePicker.setCurrentMinute(_cal.get(Calendar.MINUTE));
        // The time listener is attached only after the starting hour and minute are set, so
        // seeding the picker does not relabel the button or reach the callback.
        _timePicker.setOnTimeChangedListener(_onTimeChangedListener);
        super.onCreate(savedInstanceState);
    }

    private static void setCalendarViewShownCompat(DatePicker view, boolean shown)
    {
        view.setCalendarViewShown(shown);
    }

    public static interface OnDateUpdateListener
    {
        public void onDateUpdated(Date date);
    }

    private final OnDateUpdateListener _listener;

    private final DialogInterface.OnClickListener _okButtonListener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
            // Hands over the calendar as it stands, which the picker listeners have kept in step
            // with the widgets.
            if (_listener != null)
            {
                _listener.onDateUpdated(_cal.getTime());
            }
        }
    };

    private final DialogInterface.OnClickListener _clearButtonListener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
            if (_listener != null)
            {
                // Null tells the listener the value was cleared rather than chosen.
                _listener.onDateUpdated(null);
            }
        }
    };

    private final DialogInterface.OnClickListener _cancelButtonListener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
            dialog.dismiss();
        }
    };

    private final View.OnClickListener _nowButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            _cal.setTime(new Date());
            // Hour and minute are captured before the pickers move, because setting the hour can
            // fire the time listener with the picker's old minute and overwrite the calendar's
            // minute; the direct calls below then apply the captured values.
            int hour = _cal.get(Calendar.HOUR_OF_DAY);
            int minute = _cal.get(Calendar.MINUTE);
            // The picker widgets are moved to the new values, and these calls update _cal and the
            // button labels.
            _datePicker.updateDate(_cal.get(Calendar.YEAR), _cal.get(Calendar.MONTH), _cal.get(Calendar.DAY_OF_MONTH));
            _timePicker.setCurrentHour(hour);
            _timePicker.setCurrentMinute(minute);
            // A null picker is passed because neither listener reads its view argument, and these
            // direct calls still run when a picker fires no event because it already shows these
            // values.
            _onDateChangedListener.onDateChanged(null, _cal.get(Calendar.YEAR), _cal.get(Calendar.MONTH), _cal.get(Calendar.DAY_OF_MONTH));
            _onTimeChangedListener.onTimeChanged(null, hour, minute);
        }
    };

    private final View.OnClickListener _dateButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // In Date mode only one child remains, and ViewSwitcher resets an out-of-range index
            // to 0, so this still shows the date picker.
            _switcher.setDisplayedChild(DATE_PICKER_INDEX);
        }
    };

    private final View.OnClickListener _timeButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            _switcher.setDisplayedChild(TIME_PICKER_INDEX);
        }
    };

    private final DatePicker.OnDateChangedListener _onDateChangedListener = new DatePicker.OnDateChangedListener()
    {
        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            // All three fields are set before getTime recomputes the calendar, so moving from
            // January 31 to February 28 (monthOfYear 1) lands on the 28th instead of first rolling
            // February 31 over into March.
            _cal.set(Calendar.YEAR, year);
            _cal.set(Calendar.MONTH, monthOfYear);
            _cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            _dateButton.setText(SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(_cal.getTime()));
            // The optional callback hears every change as a DateUtil-formatted string, while
            // _listener hears only OK and Clear.
            if(callback != null)
            {
                String dateString = DateUtil.formatDate(_cal.getTime());
                callback.onDateChanged(dateString);
            }

        }
    };

    private final TimePicker.OnTimeChangedListener _onTimeChangedListener = new TimePicker.OnTimeChangedListener()
    {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
        {
            // Only hour and minute change here; in Duration mode the date part stays as
            // initialised and the 24-hour values are taken directly as hour and minute.
            _cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            _cal.set(Calendar.MINUTE, minute);
            _timeButton.setText(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(_cal.getTime()));
            if(callback != null)
            {
                String dateString = DateUtil.formatDate(_cal.getTime());
                callback.onDateChanged(dateString);
            }
        }
    };
    private SurveyDialogFragment.OnDateChangedCallback callback;
    /**
     * Child positions inside the switcher as laid out; once a mode removes a child, the remaining
     * view sits at position 0.
     */
    private final int TIME_PICKER_INDEX = 0;
    private final int DATE_PICKER_INDEX = 1;

    public void setOnDateChangedCallback(SurveyDialogFragment.OnDateChangedCallback onDateChangedCallback)
    {
        callback = onDateChangedCallback;
    }
}
