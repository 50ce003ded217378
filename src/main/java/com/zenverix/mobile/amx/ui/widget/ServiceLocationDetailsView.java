/*
 * Fills a detail panel for a service location or stop: ids, name, address, phone numbers, URL,
 * details, distance, last-order date, a status image and map, geocode and arrive-at buttons.
 * setDataEntity wraps its input in a Destination and fills the text views through
 * ServiceLocationPresenter. setDistance, setStatusImage, showGotoLocation and the flag setters
 * then adjust parts of the panel. Button visibility depends on the modal, navigation, geocode and
 * on-track flags plus RouteRules, and is recomputed by setButtonVisibility. setIsOnTrack does not
 * call setButtonVisibility, so it must be called before setDataEntity or another flag setter for
 * it to take effect. The geocode button saves the device's last known position as the location's
 * coordinate and reports the changed location to the registered listener.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenverix.mobile.amx.DialogHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.actions.AddArriveAtAction;
import com.zenverix.mobile.amx.ui.actions.CallAction;
import com.zenverix.mobile.amx.ui.actions.MapLocationAction;
import com.zenverix.mobile.amx.ui.actions.NavigateAction;
import com.zenverix.mobile.amx.ui.presenters.ServiceLocationPresenter;
import com.zenverix.mobile.amx.ui.presenters.UnitOfDistancePresenter;
import com.zenverix.mobile.amx.util.ActionSpan;
import com.zenverix.mobile.base.entities.Destination;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.LocationWithDetails;
import com.zenverix.mobile.base.entities.PhoneNumber;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.UnitOfDistance;
import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.spatial.CoordinateUtil;
import com.zenverix.mobile.base.spatial.LocationValidator;

import java.util.Locale;

public class ServiceLocationDetailsView extends RelativeLayout implements IDataEntityView<Destination>
{
    /**
     * This flag is set only by the three-argument constructor. When it is true, the map and
     * geocode buttons are hidden and the phone rows are not filled.
     */
    private boolean _forModalSelection = false;
    private IDataEntityChangeListener<ServiceLocation> _listener;
    private boolean _navigationAllowed = false;
    private boolean _geocodeEnabled = false;

    private final TextView _header;
    private final TextView _id;
    private final TextView _name;
    private final TextView _address;
    private final TextView _phone;
    private final TextView _alternatePhone;
    private final TextView _url;
    private final TextView _details;
    private final TextView _distance;
    private final TextView _lastOrderDate;
    private final View _statusImageContainer;
    private final View _phoneContainer;
    private final View _alternatePhoneContainer;

    /**
     * setDataEntity sets this field. setDistance with a non-null value and showGotoLocation(true)
     * both read it, so setDataEntity must be called first.
     */
    private Destination _destination;
    private boolean _showGotoLocation;
    /**
     * Only setButtonVisibility reads this flag.
     */
    private boolean _isOnTrackRoute = false;
    private Drawable _statusImage;


    public ServiceLocationDetailsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The layout is inflated into this view as its parent, so the findViewById lookups below
        // search that content.
        LayoutInflater.from(context).inflate(R.layout.view_locationdetails, this);
        _statusImage = null;

        // Skip view lookups when shown in the layout designer.
        if (!isInEditMode())
        {
            _header = findViewById(R.id.location_header);
            _id = findViewById(R.id.location_id);
            _name = findViewById(R.id.location_name);
            _address = findViewById(R.id.location_address);
            _phone = findViewById(R.id.location_phone);
            _alternatePhone =  findViewById(R.id.location_alternate_phone);
            _url = findViewById(R.id.location_url);
            _details = findViewById(R.id.location_details);
            _distance = findViewById(R.id.distance);
            _lastOrderDate = findViewById(R.id.location_last_order_date);
            _statusImageContainer = findViewById(R.id.left_bar);
            _phoneContainer = findViewById(R.id.phone_container);
            _alternatePhoneContainer = findViewById(R.id.alternate_phone_container);
        }
        else
        {
            // In edit mode every view field is null, so none of the setters below can run in the
            // layout designer.
            _header = null;
            _id = null;
            _name = null;
            _address = null;
            _phone = null;
            _alternatePhone =  null;
            _url = null;
            _details = null;
            _distance = null;
            _lastOrderDate = null;
            _statusImageContainer = null;
            _phoneContainer = null;
            _alternatePhoneContainer = null;
        }
    }

    public ServiceLocationDetailsView(Context context, AttributeSet attrs, boolean forModalSelection)
    {
        this(context, attrs);
        // The flag is set after the base constructor has finished, so it only affects
        // setDataEntity and setButtonVisibility calls made later.
        _forModalSelection = forModalSelection;
    }

    public void setIsNavigationAllowed(boolean isNavigationAllowed)
    {
        _navigationAllowed = isNavigationAllowed;
        setButtonVisibility();
    }

    public void setIsGeocodeEnabled(boolean geocodeEnabled)
    {
        _geocodeEnabled = geocodeEnabled;
        setButtonVisibility();
    }

    public void setIsOnTrack(boolean isOnTrack)
    {
        _isOnTrackRoute = isOnTrack;
    }

    public void setHeaderText(CharSequence text)
    {
        _header.setText(text);

        // Empty text hides the header. Nothing in this class makes it visible again when later
        // text is non-empty.
        if (TextUtils.isEmpty(text))
        {
            _header.setVisibility(GONE);
        }
    }

    public void setDataEntity(final ServiceLocation location)
    {
        setDataEntity(new Destination(location));
    }

    public void setDataEntity(Stop stop)
    {
        setDataEntity(new Destination(stop));
    }

    @Override
    public void setDataEntity(final Destination destination)
    {
        _destination = destination;

        // The same location object is captured by the geocode listener and updated in place there.
        final ServiceLocation location = destination.getLocation();

        ServiceLocationPresenter locationPresenter = new ServiceLocationPresenter(location);

        // A location that cannot be displayed hides the whole panel. The last-order date, status
        // image and details text below are still written in that case.
        if (locationPresenter.isValidLocationForDisplay())
        {
            _id.setText(locationPresenter.getShortName());
            _name.setText(locationPresenter.getName());
            CharSequence addressString = locationPresenter.getAddress();

            if (isNavigateEnabled())
            {
                NavigateAction action = new NavigateAction((FragmentActivity) getContext(), _destination);

                ActionSpan span = new ActionSpan(action);

                // For example, a blank address with a coordinate set shows the resource string for
                // navigate instead of an empty address.
                if (location.getAddress().isAddressBlank() && location.getCoordinate().hasValue())
                {
                    // Show 'Navigate' as the label if there is no address info. The navigation action will navigate
                    // to the lat/long in this case.
                    addressString = getContext().getString(R.string.navigate);
                }

                SpannableString spannableAddress = new SpannableString(addressString.toString());

                // Without a coordinate no action span is attached, so the address shows as text
                // that does nothing when tapped.
                if (location.getCoordinate().hasValue())
                {
                    spannableAddress.setSpan(span, 0, addressString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                _address.setText(spannableAddress);
                _address.setMovementMethod(LinkMovementMethod.getInstance());

                // This listener is attached only when navigation is enabled. setButtonVisibility
                // decides whether the button is shown.
                findViewById(R.id.map_location).setOnClickListener(new MapLocationAction(getContext(), location));
            }
            else
            {
                _address.setText(addressString);
            }

            setupGotoLocation();

            // The listener is attached again on every setDataEntity call and replaces the previous
            // one, so it always acts on the most recent location.
            findViewById(R.id.geocode).setOnClickListener(buttonView ->
            {
                // Geocode the location at the device's last known position.
                ManifestManipulator manipulator = new ManifestManipulator();
                ManifestProvider provider = new ManifestProvider();


                LocationWithDetails locationWithDetails = provider.getLastKnownLocation();

                // The last known position is used only if LocationValidator accepts it for
                // geocoding. Otherwise a failure message is shown and nothing changes.
                if (LocationValidator.getInstance().validityForGeocoding(locationWithDetails).isValid())
                {
                    Coordinate coordinate = CoordinateUtil.convertFromLocation(locationWithDetails);

                    manipulator.geocodeServiceLocation(location, coordinate);

                    // The manipulator call stores the coordinate, and this line also updates the
                    // in-memory entity, so the listener and any later display see the new value.
                    location.setCoordinate(coordinate);

                    Toast.makeText(getContext(), R.string.stop_geocode_success, Toast.LENGTH_LONG).show();

                    // The distance is measured against a fresh read of the same last known
                    // position. Unless that position has moved, the result is about zero and shows
                    // as "<.1".
                    setDistance(CoordinateUtil.distanceBetween(coordinate, CoordinateUtil.convertFromLocation(provider.getLastKnownLocation())));

                    if (_listener != null)
                    {
                        _listener.onDataEntityChanged(location);
                    }
                }
                else
                {
                    DialogHelper.showMessageBox(getContext(), R.string.stop_geocode_failure);
                }

            });

            // This runs after the listeners are attached, so the buttons match the current flags
            // for the new location.
            setButtonVisibility();

            // In modal selection the phone rows are not filled, so they keep whatever text and
            // visibility they had before.
            if (_forModalSelection == false)
            {
                final boolean hasPhone = location.hasPhoneNumber();
                final boolean hasAlternatePhone = location.hasAlternatePhoneNumber();

                final boolean enableCallLocationAction = RouteRules.isCallLocationEnabled();

                configureContact(location.getPhoneNumber(), locationPresenter, _phone, _phoneContainer, hasPhone, enableCallLocationAction);
                configureContact(location.getAlternatePhoneNumber(), locationPresenter, _alternatePhone, _alternatePhoneContainer, hasAlternatePhone, enableCallLocationAction);
            }

            if (location.hasUrl())
            {
                _url.setMovementMethod(LinkMovementMethod.getInstance());
                _url.setText(locationPresenter.getUrl(true));
                _url.setVisibility(VISIBLE);
            }
            else
            {
                _url.setText("");
                _url.setVisibility(GONE);
            }

            // Details are shown only when non-empty, and the row is hidden otherwise.
            if (locationPresenter.getDetails().length() > 0)
            {
                _details.setText(locationPresenter.getDetails());
                _details.setVisibility(VISIBLE);
            }
            else
            {
                _details.setText("");
                _details.setVisibility(GONE);
            }

            setVisibility(VISIBLE);
        }
        else
        {
            setVisibility(GONE);
        }


        // This lookup uses the base-package ManifestProvider, not the amx one imported above. The
        // date is shown only when it exists and the employee is known and is not a driver.
        final Employee employee = new com.zenverix.mobile.base.businesslogic.ManifestProvider().getEmployee();
        if (location.getLastOrderDate() != null && employee != null && !employee.isDriver())
        {
            _lastOrderDate.setText(locationPresenter.getLastOrderDate());
            _lastOrderDate.setVisibility(VISIBLE);
        }
        else
        {
            _lastOrderDate.setText("");
            _lastOrderDate.setVisibility(GONE);
        }

        applyStatusImage();
        // The details text is written again here in both branches, and its visibility is left
        // unchanged.
        _details.setText(locationPresenter.getDetails());
    }

    /**
     * A null value clears the distance text and the highlight. Otherwise the distance is formatted
     * in the route's unit to one decimal place in the default locale, so a converted 2.36 shows as
     * "2.4" and anything under 0.1 shows as "<.1". The highlight compares the raw meters with the
     * location's delivery radius, before any unit conversion.
     */
    public void setDistance(Double meters)
    {
        String distance = "";
        int background = android.R.color.transparent;

        if (meters != null)
        {
            UnitOfDistance units = RouteRules.getUnitOfDistance();
            double convertedDistance = UnitOfDistance.Miles.convert(meters, units);

            int format = UnitOfDistancePresenter.getDistanceFormatString(units);
            distance = getContext().getString(format, convertedDistance < 0.1 ? "<.1" : String.format(Locale.getDefault(), "%.1f", convertedDistance));

            // For example, 80 meters with a delivery radius of 100 gives the highlight background.
            if (meters <= _destination.getLocation().getDeliveryRadius())
            {
                background = R.drawable.status_icon_highlight;
            }
        }

        _distance.setText(distance);

        _statusImageContainer.setBackgroundResource(background);
    }

    public void setDataEntityChangeListener(IDataEntityChangeListener<ServiceLocation> listener)
    {
        _listener = listener;
    }

    public void showGotoLocation(boolean enable)
    {
        _showGotoLocation = enable;
        setupGotoLocation();
    }

    public void setStatusImage(Drawable statusImage)
    {
        _statusImage = statusImage;
        applyStatusImage();
    }

    private void applyStatusImage()
    {
        // The status image is drawn above the distance text. Passing null removes it.
        _distance.setCompoundDrawablesWithIntrinsicBounds(null, _statusImage, null, null);
    }

    private void setupGotoLocation()
    {
        View locationButton = findViewById(R.id.arrive_location);

        // When the layout has no arrive-location view, this method does nothing.
        if (locationButton != null)
        {
            if (_showGotoLocation)
            {
                locationButton.setVisibility(VISIBLE);
                // The action is bound to the location current at this call. A later setDataEntity
                // rebinds it through setupGotoLocation.
                locationButton.setOnClickListener(new AddArriveAtAction(getContext(), _destination.getLocation()));
            }
            else
            {
                locationButton.setVisibility(GONE);
            }
        }
    }

    /**
     * A missing contact hides its container, and its text is left as it was. An existing number is
     * formatted by the presenter. It becomes tappable only when the rule flag is on and the
     * CallAction reports itself enabled; otherwise it shows as plain text.
     */
    private void configureContact(PhoneNumber phoneNumber, ServiceLocationPresenter locationPresenter, TextView textView, View container, boolean contactExists, boolean enableAction)
    {
        container.setVisibility(contactExists ? VISIBLE : GONE);

        if (contactExists)
        {
            final CharSequence formattedPhone = locationPresenter.formatPhoneNumber(phoneNumber);

            SpannableString phoneDisplay = new SpannableString(formattedPhone);

            if (enableAction)
            {
                CallAction callAction = new CallAction(getContext(), locationPresenter, formattedPhone);

                if (callAction.isEnabled())
                {
                    ActionSpan span = new ActionSpan(callAction);
                    phoneDisplay.setSpan(span, 0, formattedPhone.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            textView.setText(phoneDisplay);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private boolean isNavigateEnabled()
    {
        // Navigation needs both the caller's flag and the route rule to be on.
        return _navigationAllowed && RouteRules.isManualNavigationEnabled();
    }

    private void setButtonVisibility()
    {
        View locationButton = findViewById(R.id.map_location);

        // The map button is shown only outside modal selection, with navigation enabled, on a
        // tracked route.
        if (_forModalSelection == false && isNavigateEnabled() && _isOnTrackRoute)
        {
            locationButton.setVisibility(VISIBLE);
        }
        else
        {
            locationButton.setVisibility(GONE);
        }

        View geoButton = findViewById(R.id.geocode);

        // The geocode button follows the same rule, with the geocode flag in place of navigation.
        if (_forModalSelection == false && _geocodeEnabled && _isOnTrackRoute)
        {
            geoButton.setVisibility(VISIBLE);
        }
        else
        {
            geoButton.setVisibility(GONE);
        }
    }
}
