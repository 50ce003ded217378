/*
 * Shows the device's current position as a place name, a details row and a quality icon whose tint
 * follows the location service's status. The view listens for local broadcasts of new locations
 * and status changes only while attached to a window, and on attach it seeds itself with the last
 * known location and current status. Each new location object updates the details text at once and
 * starts a background reverse-geocode whose result, unless cancelled, replaces the address text.
 * Styled attributes decide whether the text rows are shown at all and whether tapping them toggles
 * the details row.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.services.LocationService;
import com.zenverix.mobile.amx.services.LocationService.Status;
import com.zenverix.mobile.amx.ui.presenters.LocationPresenter;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;

import java.io.IOException;
import java.util.List;

public class CurrentPositionView extends RelativeLayout
{
    /**
     * Last location object shown, compared by reference so the same instance delivered again does
     * not start another lookup.
     */
    private Location _lastLocation;

    /**
     * Only one lookup is tracked at a time; a newer location cancels the old one, and detaching
     * cancels and clears it.
     */
    private GeocodeTask _geocodeTask;

    private final TextView _address;
    private final TextView _status;
    private final TextView _details;
    private final TextView _heading;
    private final ImageView _quality;
    private final int _green;
    private final int _red;
    private final int _yellow;
    private final int _gray;

    public CurrentPositionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        View view = LayoutInflater.from(context).inflate(R.layout.view_currentposition, this);
        _address = (TextView) view.findViewById(R.id.current_position_address);
        _status = (TextView) view.findViewById(R.id.current_position_status);
        _details = (TextView) view.findViewById(R.id.current_position_text_content);
        _heading = (TextView) view.findViewById(R.id.current_position_heading);
        _quality = (ImageView) view.findViewById(R.id.current_position_quality);

        _green = ContextCompat.getColor(getContext(), R.color.omni_green);
        _red = Color.RED;
        _yellow = ContextCompat.getColor(getContext(), R.color.omni_yellow);
        _gray = ContextCompat.getColor(getContext(), R.color.light_gray);


        // Both attributes default to false when absent, and the array is recycled right away as
        // TypedArray requires.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CurrentPositionView);
        boolean isExpandable = array.getBoolean(R.styleable.CurrentPositionView_expandable, false);
        boolean showPositionText = array.getBoolean(R.styleable.CurrentPositionView_showPositionText, false);
        array.recycle();

        // _expandClickListener is already set here because field initializers run before the
        // constructor body, even though it is declared further down. Expandable views start
        // collapsed with a down arrow as the right-hand drawable.
        if (isExpandable)
        {
            _heading.setOnClickListener(_expandClickListener);
            _address.setOnClickListener(_expandClickListener);
            _status.setOnClickListener(_expandClickListener);

            _address.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);

            _details.setVisibility(View.GONE);
        }
        else
        {
            _address.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // With position text off only the quality icon stays visible; this overrides the collapsed
        // or expanded state set above.
        if (!showPositionText)
        {
            _address.setVisibility(View.GONE);
            _status.setVisibility(View.GONE);
            _heading.setVisibility(View.GONE);
            _details.setVisibility(View.GONE);
        }

        // The layout editor has no location service, so the icon is tinted as for a good fix to
        // give a preview.
        if (this.isInEditMode())
        {
            onStatusChanged(Status.Good);
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        if (isInEditMode())
        {
            return;
        }

        // Both receivers are registered on the application context's LocalBroadcastManager, and
        // onDetachedFromWindow unregisters the same two, so the pair must stay matched or the
        // manager keeps holding receivers that reference this view.
        LocalBroadcastManager.getInstance(getContext().getApplicationContext()).registerReceiver(_locationChangedReceiver, _locationChangedFilter);
        LocalBroadcastManager.getInstance(getContext().getApplicationContext()).registerReceiver(_locationStatusReceiver, _locationStatusFilter);

        // Seeds the view from the last known location and current status instead of waiting for
        // the next broadcast.
        onLocationChanged(new ManifestProvider().getLastKnownLocation());
        onStatusChanged(LocationService.getCurrentStatus());
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        if (isInEditMode())
        {
            return;
        }

        // Cancels any lookup still running so its result is not written to a detached view.
        if(_geocodeTask != null)
        {
            _geocodeTask.cancel(true);
            _geocodeTask = null;
        }

        LocalBroadcastManager.getInstance(getContext().getApplicationContext()).unregisterReceiver(_locationChangedReceiver);
        LocalBroadcastManager.getInstance(getContext().getApplicationContext()).unregisterReceiver(_locationStatusReceiver);
    }

    private final OnClickListener _expandClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            onExpandTouched(v);
        }
    };


    private void onExpandTouched(View view)
    {
        // Drops the old arrow drawable's callback to the text view before a new arrow replaces it.
        // Index 2 is the right-hand drawable, which is present because only expandable views
        // attach this handler.
        _address.getCompoundDrawables()[2].setCallback(null);

        if (_details.getVisibility() == View.GONE)
        {
            _details.setVisibility(View.VISIBLE);
            _address.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_up_float, 0);
        }
        else
        {
            _details.setVisibility(View.GONE);
            _address.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
        }
    }

    /**
     * The reference test skips the same Location instance arriving again, while a distinct but
     * equal object still refreshes the details and restarts the lookup. A null location after a
     * real fix is passed on, and the lookup then reports the unknown string.
     */
    private void onLocationChanged(Location location)
    {
        if(location != _lastLocation)
        {
            LocationPresenter presenter = new LocationPresenter(location);
            _details.setText(presenter.getDetails());

            if(_geocodeTask != null)
            {
                _geocodeTask.cancel(true);
            }

            _geocodeTask = new GeocodeTask();
            _geocodeTask.execute(location);

            _lastLocation = location;
        }
    }

    private void onStatusChanged(Status status)
    {
        // Good, Bad and Poor map to green, red and yellow; every other status, Disabled included,
        // falls through to gray.
        int color;
        switch(status) {
            case Good:
                color = _green;
                break;
            case Bad:
                color = _red;
                break;
            case Poor:
                color = _yellow;
                break;
            default:
                color = _gray;
                break;
        }
        // Disabled hides the address and details rows, while the icon stays visible and is tinted
        // gray.
        if(status == Status.Disabled)
        {
            _address.setVisibility(View.GONE);
            _details.setVisibility(View.GONE);
        }

        // The tint multiplies into the drawable, so its white areas take the status colour; if
        // there is no drawable the icon is hidden instead.
        Drawable image = _quality.getDrawable();
        if(image != null) {
            image.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
        else {
            _quality.setVisibility(View.GONE);
        }
    }

    private final IntentFilter _locationStatusFilter = new IntentFilter("com.zenverix.mobile.amx.services.LocationService.StatusChanged");
    private BroadcastReceiver _locationStatusReceiver = new BroadcastReceiverExt()
    {
        @Override
        public void onReceived(Context context, Intent intent)
        {
            Status status = (Status) intent.getSerializableExtra("com.zenverix.mobile.amx.services.LocationService.CurrentStatus");
            onStatusChanged(status);
        }
    };

    private final IntentFilter _locationChangedFilter = new IntentFilter("com.zenverix.mobile.amx.services.LocationService.LocationUpdated");
    private BroadcastReceiver _locationChangedReceiver = new BroadcastReceiverExt()
    {
        @Override
        public void onReceived(Context context, Intent intent)
        {
            Location location = intent.getParcelableExtra("com.zenverix.mobile.amx.services.LocationService.CurrentLocation");
            onLocationChanged(location);
        }
    };

    /**
     * Reverse-geocodes one location off the main thread, then on the main thread writes the
     * resulting "locality, admin area" text to the address row.
     */
    private final class GeocodeTask extends AsyncTask<Location, Void, String>
    {
        @Override
        protected String doInBackground(Location... params)
        {
            Location location = params[0];

            // A null location, or a task already cancelled, yields the localized unknown string
            // without a lookup.
            if((location == null) || isCancelled())
            {
                return getContext().getString(R.string.unknown);
            }

            String address = null;
            try
            {
                Geocoder geocoder = new Geocoder(CurrentPositionView.this.getContext());

                // Asks the Geocoder for at most one match; the cancellation check afterwards keeps
                // a stale lookup from producing text.
                List<Address> results = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if(!isCancelled() && (results != null) && (results.size() > 0))
                {
                    Address loc = results.get(0);
                    // For example, locality "Springfield" and admin area "Illinois" give
                    // "Springfield, Illinois"; a missing part is formatted as the text "null".
                    address = String.format("%s, %s", loc.getLocality(), loc.getAdminArea());
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            // Null when the lookup threw, was cancelled or found nothing; onPostExecute then
            // leaves the previous address text in place.
            return address;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            if (!isCancelled() && result != null)
            {
                _address.setText(result);
            }
        }
    }
}
