/*
 * Turns the six raw user-defined field values of one manifest element (location, route, stop,
 * order or line item) into display text, labels and visibility flags. The AssociatedType given at
 * construction picks, for every field, one UserDefined.Type and one metadata group, so a single
 * instance only ever reads one element's settings. getFieldN reads the raw value and passes it,
 * with metadata loaded lazily from ManifestProvider and cached in _metadata, to formatValue, which
 * rewrites durations and dates. Visibility comes from RouteRules and labels come from
 * configuration aliases with string-resource fallbacks; getLabelAndFieldN and getDetails combine
 * all three.
 */
package com.zenverix.mobile.amx.ui.presenters;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.UserDefined;
import com.zenverix.mobile.base.entities.UserDefinedFieldMetadata;
import com.zenverix.mobile.base.entities.UserDefinedFieldsMetadataSettings;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.util.DateUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** This class is responsible for formatting user defined fields and getting their aliases.
 *  It relies on its AssociatedType to determine its behavior.
 */
public class UserDefinedPresenter extends Presenter
{
    /**
     * Used only by formatValue, to record values that could not be parsed and were therefore shown
     * unformatted.
     */
    private final ILog _logger = LogManager.getLogger("UserDefinedPresenter");
    private final UserDefined _userDefined;
    /**
     * Starts null and is filled by the first getMetadataForFieldN call, then shared by all six
     * getters, so ManifestProvider is asked again only while it keeps returning null.
     */
    private UserDefinedFieldsMetadataSettings _metadata;
    /**
     * Chooses which of the five metadata groups and which set of six UserDefined.Type values every
     * lookup in this instance uses.
     */
    private final AssociatedType _associatedType;

    /** AssociatedType identifies the manifest element this instance is associated with.
     *  Based on the associated type, the presenter will use different configuration keys for the alias
     *  and different field metadata.
     */
    public enum AssociatedType
    {
        /**
         * Each constant needs a matching case in every switch on _associatedType below; a constant
         * without one reaches the default branch and throws UnsupportedOperationException.
         */
        Location,
        Route,
        Stop,
        Order,
        LineItem
    }

    /**
     * Only stores its arguments; metadata is not fetched here, and a null associatedType would
     * surface later as a NullPointerException from the first switch on it.
     */
    public UserDefinedPresenter(final UserDefined userDefined, final AssociatedType associatedType)
    {
        _userDefined = userDefined;
        _associatedType = associatedType;
    }

    /**
     * Like the other getFieldN methods, returns the formatted value when the metadata names a
     * known data type and the text parses, and otherwise the raw value as stored.
     */
    public CharSequence getField1()
    {
        return formatValue(_userDefined.getField1(), getMetadataForField1());
    }

    public CharSequence getField2()
    {
        return formatValue(_userDefined.getField2(), getMetadataForField2());
    }

    public CharSequence getField3()
    {
        return formatValue(_userDefined.getField3(), getMetadataForField3());
    }

    public CharSequence getField4()
    {
        return formatValue(_userDefined.getField4(), getMetadataForField4());
    }

    public CharSequence getField5()
    {
        return formatValue(_userDefined.getField5(), getMetadataForField5());
    }

    public CharSequence getField6()
    {
        return formatValue(_userDefined.getField6(), getMetadataForField6());
    }

    /**
     * Despite its name, type carries the field value. It is returned unchanged when metadata is
     * null, the value is null or empty, the data type is not Duration, DateTime or Date, or
     * parsing fails.
     */
    public CharSequence formatValue(CharSequence type, UserDefinedFieldMetadata metadata) {
        if (metadata != null && !TextUtils.isEmpty(type)) {
            try {
                switch (metadata.getDataType()) {
                    case Duration:
                        // Duration value is in seconds
                        long milliseconds = Long.parseLong(type.toString()) * 1000;
                        // Example: "5400" seconds becomes 5,400,000 milliseconds, which this
                        // pattern renders as "01:30".
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        // Without UTC the device's zone offset would be added to the duration, so
                        // on a UTC+2 device 5400 seconds would show as "03:30".
                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        return simpleDateFormat.format(new Date(milliseconds));
                    case DateTime:
                        // Parsed by DateUtil.parseDate, then shown with a medium date and a short
                        // time in the default locale and time zone.
                        Date dateTime = DateUtil.parseDate(type.toString());
                        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(dateTime);
                    case Date:
                        // Parsed by DateUtil.parseCalendarDate, the calendar-date variant, and
                        // shown as a medium date with no time part.
                        Date date = DateUtil.parseCalendarDate(type.toString());
                        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
                }
            } catch (ParseException e) {
                // A ParseException can only come from the DateUtil parse calls; it is logged and
                // control falls through to return the raw text.
                _logger.warn(String.format("Unable to format UDF date or datetime value. '%s' can't be parsed as a date.", type));
            } catch(NumberFormatException e) {
                // Reached when a Duration value is not a whole number within long range, for
                // example "90.5" or "abc".
                _logger.warn(String.format("Unable to format UDF duration value. '%s' can't be converted into number.", type));
            }
        }
        return type;
    }

    /**
     * Each shouldDisplayFieldN maps the field index to this element's UserDefined.Type and leaves
     * the decision to RouteRules.
     */
    public boolean shouldDisplayField1()
    {
        return shouldDisplay(getTypeForField1());
    }

    public boolean shouldDisplayField2()
    {
        return shouldDisplay(getTypeForField2());
    }

    public boolean shouldDisplayField3()
    {
        return shouldDisplay(getTypeForField3());
    }

    public boolean shouldDisplayField4()
    {
        return shouldDisplay(getTypeForField4());
    }

    public boolean shouldDisplayField5()
    {
        return shouldDisplay(getTypeForField5());
    }

    public boolean shouldDisplayField6()
    {
        return shouldDisplay(getTypeForField6());
    }

    /**
     * A hidden field yields an empty string, so concatenating in getDetails adds nothing for it. A
     * shown field pairs the alias with the formatted value, and true is passed as the third
     * argument of formatLabelAndData.
     */
    public CharSequence getLabelAndField1()
    {
        UserDefined.Type type = getTypeForField1();
        return shouldDisplay(type) ? formatLabelAndData(getAlias(type), getField1(), true) : "";
    }

    public CharSequence getLabelAndField2()
    {
        UserDefined.Type type = getTypeForField2();
        return shouldDisplay(type) ? formatLabelAndData(getAlias(type), getField2(), true) : "";
    }

    public CharSequence getLabelAndField3()
    {
        UserDefined.Type type = getTypeForField3();
        return shouldDisplay(type) ? formatLabelAndData(getAlias(type), getField3(), true) : "";
    }

    public CharSequence getLabelAndField4()
    {
        UserDefined.Type type = getTypeForField4();
        return shouldDisplay(type) ? formatLabelAndData(getAlias(type), getField4(), true) : "";
    }

    public CharSequence getLabelAndField5()
    {
        UserDefined.Type type = getTypeForField5();
        return shouldDisplay(type) ? formatLabelAndData(getAlias(type), getField5(), true) : "";
    }

    public CharSequence getLabelAndField6()
    {
        UserDefined.Type type = getTypeForField6();
        return shouldDisplay(type) ? formatLabelAndData(getAlias(type), getField6(), true) : "";
    }

    /**
     * Appends fields 1 through 6 in fixed order and returns an empty builder when none is shown.
     * Configuration, rules and metadata are read again on every call.
     */
    public CharSequence getDetails()
    {
        SpannableStringBuilder details = new SpannableStringBuilder();

        details.append(getLabelAndField1());
        details.append(getLabelAndField2());
        details.append(getLabelAndField3());
        details.append(getLabelAndField4());
        details.append(getLabelAndField5());
        details.append(getLabelAndField6());

        return details;
    }

    /**
     * Each getFieldLabelN returns the configured or default alias only when the field is shown,
     * otherwise an empty string, matching the visibility test of getLabelAndFieldN.
     */
    public CharSequence getFieldLabel1()
    {
        UserDefined.Type type = getTypeForField1();
        return shouldDisplay(type) ? getAlias(type) : "";
    }

    public CharSequence getFieldLabel2()
    {
        UserDefined.Type type = getTypeForField2();
        return shouldDisplay(type) ? getAlias(type) : "";
    }

    public CharSequence getFieldLabel3()
    {
        UserDefined.Type type = getTypeForField3();
        return shouldDisplay(type) ? getAlias(type) : "";
    }

    public CharSequence getFieldLabel4()
    {
        UserDefined.Type type = getTypeForField4();
        return shouldDisplay(type) ? getAlias(type) : "";
    }

    public CharSequence getFieldLabel5()
    {
        UserDefined.Type type = getTypeForField5();
        return shouldDisplay(type) ? getAlias(type) : "";
    }

    public CharSequence getFieldLabel6()
    {
        UserDefined.Type type = getTypeForField6();
        return shouldDisplay(type) ? getAlias(type) : "";
    }

    /**
     * Loads the shared metadata on first use, then reads field 1 from the group matching
     * _associatedType. getField1 calls it on every read, and callers may also use it directly to
     * inspect the data type.
     */
    public UserDefinedFieldMetadata getMetadataForField1(){
        if (_metadata == null){
            _metadata = new ManifestProvider().getUserDefinedFieldsMetadata();
        }
        // The default branch is reached only by a value without a case here; a null
        // _associatedType throws NullPointerException before any branch is taken.
        switch (_associatedType){
            case Location:
                return _metadata.getLocationUdfMetadata().getField1Metadata();
            case Route:
                return _metadata.getRouteUdfMetadata().getField1Metadata();
            case Stop:
                return _metadata.getStopUdfMetadata().getField1Metadata();
            case Order:
                return _metadata.getOrderUdfMetadata().getField1Metadata();
            case LineItem :
                return _metadata.getLineItemUdfMetadata().getField1Metadata();
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Same lazy load and group selection as getMetadataForField1, reading the field 2 entry.
     */
    public UserDefinedFieldMetadata getMetadataForField2(){
        if (_metadata == null){
            _metadata = new ManifestProvider().getUserDefinedFieldsMetadata();
        }
        switch (_associatedType){
            case Location:
                return _metadata.getLocationUdfMetadata().getField2Metadata();
            case Route:
                return _metadata.getRouteUdfMetadata().getField2Metadata();
            case Stop:
                return _metadata.getStopUdfMetadata().getField2Metadata();
            case Order:
                return _metadata.getOrderUdfMetadata().getField2Metadata();
            case LineItem :
                return _metadata.getLineItemUdfMetadata().getField2Metadata();
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Same lazy load and group selection as getMetadataForField1, reading the field 3 entry.
     */
    public UserDefinedFieldMetadata getMetadataForField3(){
        if (_metadata == null){
            _metadata = new ManifestProvider().getUserDefinedFieldsMetadata();
        }
        switch (_associatedType){
            case Location:
                return _metadata.getLocationUdfMetadata().getField3Metadata();
            case Route:
                return _metadata.getRouteUdfMetadata().getField3Metadata();
            case Stop:
                return _metadata.getStopUdfMetadata().getField3Metadata();
            case Order:
                return _metadata.getOrderUdfMetadata().getField3Metadata();
            case LineItem :
                return _metadata.getLineItemUdfMetadata().getField3Metadata();
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Same lazy load and group selection as getMetadataForField1, reading the field 4 entry.
     */
    public UserDefinedFieldMetadata getMetadataForField4(){
        if (_metadata == null){
            _metadata = new ManifestProvider().getUserDefinedFieldsMetadata();
        }
        switch (_associatedType){
            case Location:
                return _metadata.getLocationUdfMetadata().getField4Metadata();
            case Route:
                return _metadata.getRouteUdfMetadata().getField4Metadata();
            case Stop:
                return _metadata.getStopUdfMetadata().getField4Metadata();
            case Order:
                return _metadata.getOrderUdfMetadata().getField4Metadata();
            case LineItem :
                return _metadata.getLineItemUdfMetadata().getField4Metadata();
            default:
                throw new UnsupportedOperationException();
        }
    }
    /**
     * Same lazy load and group selection as getMetadataForField1, reading the field 5 entry.
     */
    public UserDefinedFieldMetadata getMetadataForField5(){
        if (_metadata == null){
            _metadata = new ManifestProvider().getUserDefinedFieldsMetadata();
        }
        switch (_associatedType){
            case Location:
                return _metadata.getLocationUdfMetadata().getField5Metadata();
            case Route:
                return _metadata.getRouteUdfMetadata().getField5Metadata();
            case Stop:
                return _metadata.getStopUdfMetadata().getField5Metadata();
            case Order:
                return _metadata.getOrderUdfMetadata().getField5Metadata();
            case LineItem :
                return _metadata.getLineItemUdfMetadata().getField5Metadata();
            default:
                throw new UnsupportedOperationException();
        }
    }
    /**
     * Same lazy load and group selection as getMetadataForField1, reading the field 6 entry.
     */
    public UserDefinedFieldMetadata getMetadataForField6(){
        if (_metadata == null){
            _metadata = new ManifestProvider().getUserDefinedFieldsMetadata();
        }
        switch (_associatedType){
            case Location:
                return _metadata.getLocationUdfMetadata().getField6Metadata();
            case Route:
                return _metadata.getRouteUdfMetadata().getField6Metadata();
            case Stop:
                return _metadata.getStopUdfMetadata().getField6Metadata();
            case Order:
                return _metadata.getOrderUdfMetadata().getField6Metadata();
            case LineItem :
                return _metadata.getLineItemUdfMetadata().getField6Metadata();
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Single point through which every visibility check in this class goes, so the display rule is
     * defined only in RouteRules.
     */
    private static boolean shouldDisplay(final UserDefined.Type type)
    {
        return RouteRules.showUserDefinedField(type);
    }

    /**
     * Static, so it needs no instance or metadata. Example: RouteUDF3 looks up key "UDF3ROUTE"
     * and, when that key has no value, falls back to the string default_user_defined_3_alias.
     */
    public static String getAlias(final UserDefined.Type type)
    {
        return getConfiguration().getValue(getAliasConfigurationKey(type), getAliasDefault(type));
    }

    /**
     * Keys follow "UDF" + field number + element name in capitals; any Type outside these thirty
     * cases throws UnsupportedOperationException, and so does getAlias.
     */
    private static String getAliasConfigurationKey(final UserDefined.Type type)
    {
        switch (type)
        {
            case LocationUDF1:
                return "UDF1LOCATION";
            case LocationUDF2:
                return "UDF2LOCATION";
            case LocationUDF3:
                return "UDF3LOCATION";
            case LocationUDF4:
                return "UDF4LOCATION";
            case LocationUDF5:
                return "UDF5LOCATION";
            case LocationUDF6:
                return  "UDF6LOCATION";
            case RouteUDF1:
                return  "UDF1ROUTE";
            case RouteUDF2:
                return "UDF2ROUTE";
            case RouteUDF3:
                return  "UDF3ROUTE";
            case RouteUDF4:
                return  "UDF4ROUTE";
            case RouteUDF5:
                return  "UDF5ROUTE";
            case RouteUDF6:
                return  "UDF6ROUTE";
            case StopUDF1:
                return  "UDF1STOP";
            case StopUDF2:
                return  "UDF2STOP";
            case StopUDF3:
                return  "UDF3STOP";
            case StopUDF4:
                return  "UDF4STOP";
            case StopUDF5:
                return  "UDF5STOP";
            case StopUDF6:
                return  "UDF6STOP";
            case OrderUDF1:
                return  "UDF1ORDER";
            case OrderUDF2:
                return  "UDF2ORDER";
            case OrderUDF3:
                return  "UDF3ORDER";
            case OrderUDF4:
                return  "UDF4ORDER";
            case OrderUDF5:
                return  "UDF5ORDER";
            case OrderUDF6:
                return  "UDF6ORDER";
            case LineItemUDF1:
                return  "UDF1LINEITEM";
            case LineItemUDF2:
                return  "UDF2LINEITEM";
            case LineItemUDF3:
                return  "UDF3LINEITEM";
            case LineItemUDF4:
                return  "UDF4LINEITEM";
            case LineItemUDF5:
                return  "UDF5LINEITEM";
            case LineItemUDF6:
                return  "UDF6LINEITEM";
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * The fallback depends only on the field number, so for example LocationUDF2 and OrderUDF2
     * share one default label until a configured alias overrides it.
     */
    private static String getAliasDefault(final UserDefined.Type type)
    {
        switch (type)
        {
            case LocationUDF1:
            case RouteUDF1:
            case StopUDF1:
            case OrderUDF1:
            case LineItemUDF1:
                // Read through getContext at call time, so the text follows the current resource
                // locale.
                return getContext().getString(R.string.default_user_defined_1_alias);

            case LocationUDF2:
            case RouteUDF2:
            case StopUDF2:
            case OrderUDF2:
            case LineItemUDF2:
                return getContext().getString(R.string.default_user_defined_2_alias);

            case LocationUDF3:
            case RouteUDF3:
            case StopUDF3:
            case OrderUDF3:
            case LineItemUDF3:
                return getContext().getString(R.string.default_user_defined_3_alias);

            case LocationUDF4:
            case RouteUDF4:
            case StopUDF4:
            case OrderUDF4:
            case LineItemUDF4:
                return getContext().getString(R.string.default_user_defined_4_alias);

            case LocationUDF5:
            case RouteUDF5:
            case StopUDF5:
            case OrderUDF5:
            case LineItemUDF5:
                return getContext().getString(R.string.default_user_defined_5_alias);

            case LocationUDF6:
            case RouteUDF6:
            case StopUDF6:
            case OrderUDF6:
            case LineItemUDF6:
                return getContext().getString(R.string.default_user_defined_6_alias);

            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Pairs field index 1 with this element's Type; the result drives both the RouteRules
     * visibility check and the alias key, so the two always refer to the same field.
     */
    private UserDefined.Type getTypeForField1()
    {
        switch (_associatedType)
        {
            case Location:
                return UserDefined.Type.LocationUDF1;
            case Route:
                return UserDefined.Type.RouteUDF1;
            case Stop:
                return UserDefined.Type.StopUDF1;
            case Order:
                return UserDefined.Type.OrderUDF1;
            case LineItem:
                return UserDefined.Type.LineItemUDF1;
            // Thrown only for a constant without a case above; a null _associatedType fails
            // earlier with NullPointerException.
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Same mapping as getTypeForField1 for field index 2.
     */
    private UserDefined.Type getTypeForField2()
    {
        switch (_associatedType)
        {
            case Location:
                return UserDefined.Type.LocationUDF2;
            case Route:
                return UserDefined.Type.RouteUDF2;
            case Stop:
                return UserDefined.Type.StopUDF2;
            case Order:
                return UserDefined.Type.OrderUDF2;
            case LineItem:
                return UserDefined.Type.LineItemUDF2;
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Same mapping as getTypeForField1 for field index 3.
     */
    private UserDefined.Type getTypeForField3()
    {
        switch (_associatedType)
        {
            case Location:
                return UserDefined.Type.LocationUDF3;
            case Route:
                return UserDefined.Type.RouteUDF3;
            case Stop:
                return UserDefined.Type.StopUDF3;
            case Order:
                return UserDefined.Type.OrderUDF3;
            case LineItem:
                return UserDefined.Type.LineItemUDF3;
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Same mapping as getTypeForField1 for field index 4.
     */
    private UserDefined.Type getTypeForField4()
    {
        switch (_associatedType)
        {
            case Location:
                return UserDefined.Type.LocationUDF4;
            case Route:
                return UserDefined.Type.RouteUDF4;
            case Stop:
                return UserDefined.Type.StopUDF4;
            case Order:
                return UserDefined.Type.OrderUDF4;
            case LineItem:
                return UserDefined.Type.LineItemUDF4;
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Same mapping as getTypeForField1 for field index 5.
     */
    private UserDefined.Type getTypeForField5()
    {
        switch (_associatedType)
        {
            case Location:
                return UserDefined.Type.LocationUDF5;
            case Route:
                return UserDefined.Type.RouteUDF5;
            case Stop:
                return UserDefined.Type.StopUDF5;
            case Order:
                return UserDefined.Type.OrderUDF5;
            case LineItem:
                return UserDefined.Type.LineItemUDF5;
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Same mapping as getTypeForField1 for field index 6.
     */
    private UserDefined.Type getTypeForField6()
    {
        switch (_associatedType)
        {
            case Location:
                return UserDefined.Type.LocationUDF6;
            case Route:
                return UserDefined.Type.RouteUDF6;
            case Stop:
                return UserDefined.Type.StopUDF6;
            case Order:
                return UserDefined.Type.OrderUDF6;
            case LineItem:
                return UserDefined.Type.LineItemUDF6;
            default:
                throw new UnsupportedOperationException();
        }
    }
}
