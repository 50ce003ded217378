/*
 * Turns a ServiceLocation into display text: names, the distance from a coordinate, a postal
 * address, a URL, a phone number and the last order date, with user-defined field details supplied
 * by a UserDefinedPresenter. The name methods return empty text unless the location has an id or a
 * type. The address layout and its separators are chosen from the address's three-letter ISO
 * country code. Phone numbers go through Android PhoneNumberUtils and fall back to the unformatted
 * number. getSingleLineAddress reuses formatAddress, replacing the base class newline with spaces.
 */
package com.zenverix.mobile.amx.ui.presenters;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.util.Linkify;

import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.util.CountryCode;
import com.zenverix.mobile.base.entities.Address;
import com.zenverix.mobile.base.entities.PhoneNumber;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.entities.UnitOfDistance;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.spatial.CoordinateUtil;

import java.util.Locale;
import java.util.TimeZone;

public class ServiceLocationPresenter extends Presenter
{
    /**
     * Used only by formatPhoneNumber to report numbers it could not format.
     */
    private static final ILog _logger = LogManager.getLogger("ServiceLocationPresenter");

    private final ServiceLocation _location;
    private final UserDefinedPresenter _userDefinedPresenter;

    public ServiceLocationPresenter(ServiceLocation location)
    {
        _location = location;
        _userDefinedPresenter = new UserDefinedPresenter(location.getUserDefined(), UserDefinedPresenter.AssociatedType.Location);
    }

    public CharSequence getHeading()
    {
        return getContext().getString(R.string.location);
    }

    public CharSequence getShortName()
    {
        // Type then id, for example type "C" and id "42" give "C/42"; if only one is set the other
        // side of the slash is blank.
        return (isValidLocationForDisplay()) ? String.format("%s/%s", _location.getType(), _location.getId()) : "";
    }

    public CharSequence getIdAndName()
    {
        return (isValidLocationForDisplay()) ? String.format("%s/%s", _location.getId(), _location.getName()) : "";
    }

    public CharSequence getDistanceToString(Coordinate from)
    {
        // The raw distance is taken as miles, because it is converted from Miles on the next line.
        double distance = CoordinateUtil.distanceBetween(_location.getCoordinate(), from);
        UnitOfDistance unitOfDistance = RouteRules.getUnitOfDistance();
        distance = UnitOfDistance.Miles.convert(distance, unitOfDistance);
        // Locale.ENGLISH forces a dot as the decimal separator with two decimals; for example,
        // 3.456 becomes "3.46".
        return String.format(Locale.ENGLISH, getContext().getString(UnitOfDistancePresenter.getDistanceFormatString(unitOfDistance)), String.format(Locale.ENGLISH, "%.2f", distance));
    }

    public CharSequence getLongName()
    {
        // When the location is not valid for display, trim leaves just the name.
        return String.format("%s %s", getShortName(), _location.getName()).trim();
    }

    public CharSequence getName()
    {
        return _location.getName();
    }

    public CharSequence getAddress()
    {
        return formatAddress();
    }

    public CharSequence getSingleLineAddress()
    {
        // Each newline that formatAddress inserted becomes a space.
        return formatAddress().toString().replace(getNewline(), " ");
    }

    public CharSequence getUrl(boolean includeLinks)
    {
        return formatUrl(includeLinks);
    }

    public CharSequence getDetails()
    {
        return _userDefinedPresenter.getDetails();
    }

    public Uri getCallUri(CharSequence formattedPhoneNumber)
    {
        // Prefixes the already formatted number with the tel scheme for a dial intent.
        return Uri.parse("tel:" + formattedPhoneNumber);
    }

    public CharSequence getLastOrderDate()
    {
        return formatLastOrderDate();
    }

    /**
     * Returns empty text for a null or valueless number. Otherwise it formats the E.164 form when
     * one can be built, or else the raw number. If the country code is empty or formatting yields
     * nothing, it returns the PhoneNumber's own string.
     */
    public CharSequence formatPhoneNumber(PhoneNumber phoneNumber)
    {
        String formattedPhone = "";

        if (phoneNumber != null && phoneNumber.hasValue())
        {
            // The address country is mapped through CountryCode, and the result is given to
            // PhoneNumberUtils as the default country.
            final String countryCode = CountryCode.getCountryCodeByISOCode(_location.getAddress().getCountry());
            if (!countryCode.isEmpty())
            {
                // formatNumberToE164 returns null when the number cannot be parsed for that
                // country, which selects the raw-number branch.
                final String e164NumberFormat = PhoneNumberUtils.formatNumberToE164(phoneNumber.getPhoneNumber(), countryCode);

                if (e164NumberFormat != null)
                {
                    formattedPhone = PhoneNumberUtils.formatNumber(e164NumberFormat, countryCode);
                }
                else
                {
                    formattedPhone = PhoneNumberUtils.formatNumber(phoneNumber.getPhoneNumber(), countryCode);
                }
            }
            else
            {
                _logger.warn("Country code is empty.");
            }

            // Also catches the empty-country path, where formattedPhone was never set.
            if (TextUtils.isEmpty(formattedPhone))
            {
                _logger.warnFormat("Unable to format number '%s' for location '%s', unformatted number will be returned.", phoneNumber, _location);
                return phoneNumber.toString();
            }
        }
        else
        {
            _logger.debugFormat("Formatting empty or null phone number for location '%s'", _location);
        }

        return formattedPhone;
    }

    public CharSequence formatUrl(boolean withLinks)
    {
        SpannableStringBuilder builder = new SpannableStringBuilder(_location.getUrl());
        if (withLinks)
        {
            // Adds clickable web URL spans in place; without links the plain text is returned.
            Linkify.addLinks(builder, Linkify.WEB_URLS);
        }
        return builder;
    }

    /**
     * Writes line1 and line2 on their own lines, then one line built from postal code, region1 and
     * region3, whose order and separators come from the country flags. For example, BRA with
     * postal "01310-100", region1 "Sao Paulo" and region3 "SP" gives "01310-100 Sao Paulo - SP".
     * GBR with region1 "London", region3 "X" and postal "SW1A 1AA" gives "London SW1A 1AA X".
     */
    public CharSequence formatAddress()
    {

        StringBuilder formattedAddress = new StringBuilder();
        final Address address = _location.getAddress();

        boolean isPostalCodeBeforeRegion = false;
        // A comma follows region1 when no country is given and for most of Latin America
        boolean isRegion1MiddleLayout = true;
        boolean isDashAfterRegion1 = false;
        boolean isRegion1Lower = false;
        boolean isRegion3InParentheses = false;

        // An empty country keeps the defaults: postal code last, with a comma after region1.
        if (!address.getCountry().isEmpty())
        {
            switch (address.getCountry())
            {
                case "BRA":
                    isPostalCodeBeforeRegion = true;
                    isDashAfterRegion1 = true;
                    isRegion1MiddleLayout = false;
                    break;

                case "ARG":
                case "BOL":
                case "CHL":
                case "MEX":
                case "PER":
                case "URY":
                case "ECU":
                case "COL":
                case "PRY":
                case "VEN":
                    isPostalCodeBeforeRegion = true;
                    break;

                case "DEU":
                case "FRA":
                case "ITA":
                case "PRT":
                    isPostalCodeBeforeRegion = true;
                    isRegion1MiddleLayout = false;
                    break;

                case "GBR": // United Kingdom
                    isRegion1Lower = true;
                    isRegion1MiddleLayout = false;
                    break;

                case "ESP":
                    isPostalCodeBeforeRegion = true;
                    isRegion3InParentheses = true;
                    isRegion1MiddleLayout = false;
                    break;

                default:
                    // Countries not listed drop the comma after region1.
                    isRegion1MiddleLayout = false;
            }
        }

        if (!address.getLine1().isEmpty())
        {
            formattedAddress.append(address.getLine1());
            // In postal-first layouts, the last street line gets a space before its newline.
            if (isPostalCodeBeforeRegion && address.getLine2().isEmpty())
            {
                formattedAddress.append(" ");
            }
            formattedAddress.append(getNewline());
        }

        if (!address.getLine2().isEmpty())
        {
            formattedAddress.append(address.getLine2());
            if (isPostalCodeBeforeRegion)
            {
                formattedAddress.append(" ");
            }
            formattedAddress.append(getNewline());
        }

        if (isPostalCodeBeforeRegion && !address.getPostalCode().isEmpty())
        {
            formattedAddress.append(address.getPostalCode());
            formattedAddress.append(" ");
        }

        if (!address.getRegion1().isEmpty())
        {
            formattedAddress.append(address.getRegion1());

            // A separator is written only when region3 or a postal code can follow region1.
            if (!address.getRegion3().isEmpty() || !address.getPostalCode().isEmpty())
            {
                if (isRegion1MiddleLayout)
                {
                    formattedAddress.append(", ");
                }

                if (isDashAfterRegion1)
                {
                    formattedAddress.append(" - ");
                }
                else
                {
                    formattedAddress.append(" ");
                }
            }
        }

        // In the region1-lower layout region3 is held back and written after the postal code
        // instead.
        if (!isRegion1Lower && !address.getRegion3().isEmpty())
        {
            if (isRegion3InParentheses)
            {
                formattedAddress.append("(");
                formattedAddress.append(address.getRegion3());
                formattedAddress.append(")");
            }
            else
            {
                formattedAddress.append(address.getRegion3());
            }
        }

        if (!isPostalCodeBeforeRegion && !address.getPostalCode().isEmpty())
        {
            // A space is needed only when region3 was written immediately before.
            if (!address.getRegion3().isEmpty() && !isRegion1Lower)
            {
                formattedAddress.append(" ");
            }

            formattedAddress.append(address.getPostalCode());
        }

        if (isRegion1Lower && !address.getRegion3().isEmpty())
        {
            formattedAddress.append(" ");
            formattedAddress.append(address.getRegion3());
        }

        return formattedAddress.toString();
    }

    private CharSequence formatLastOrderDate()
    {
        if (_location.getLastOrderDate() == null)
        {
            // No last order date gives empty text.
            return "";
        }

        // Formatted in UTC rather than the device zone.
        return formatLabelAndData(R.string.location_last_order_date, formatDate(_location.getLastOrderDate(), TimeZone.getTimeZone("UTC")), true);
    }

    public boolean isValidLocationForDisplay()
    {
        // True when id or type is non-empty; it gates the name methods here and
        // StationaryPointPresenter's description.
        return !_location.getId().isEmpty() || !_location.getType().isEmpty();
    }
}
