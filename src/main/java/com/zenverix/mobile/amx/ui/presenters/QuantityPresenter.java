package com.zenverix.mobile.amx.ui.presenters;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.text.method.KeyListener;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.core.os.ConfigurationCompat;

import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityPart;
import com.zenverix.mobile.base.entities.QuantityType;
import com.zenverix.mobile.base.entities.Stop;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Presenter class responsible for centralizing all logic related to presenting the quantity of an order.
 */
public class QuantityPresenter extends Presenter
{
	/**
	 * Builds a presenter for the provided quantity.
	 * @param quantity The quantity to be managed by this presenter.
	 */
	public QuantityPresenter(final Quantity quantity)
	{
		this(quantity, null);
	}

	/**
	 * Builds a presenter for the provided quantity.
	 * @param quantity The quantity to be managed by this presenter.
	 * @param stop The stop the quantity belongs to, or null.
	 */
	public QuantityPresenter(final Quantity quantity, Stop stop)
	{
		_quantity = quantity;
		// Actuals show as zero until the stop's arrival is complete; without a stop they always
		// show their real value.
		_displayActualsAsZero = stop != null && !stop.getArrive().isComplete();
	}

	/**
	 * @return The screen heading for the quantity display.
	 */
	public String getHeading()
	{
		return getContext().getString(R.string.quantity);
	}

	/**
	 * @return The formatted actual/planned values.
	 */
	public String formatActualOfPlanned()
	{
		if (RouteRules.areQuantitiesEnabled())
		{
			if (_displayActualsAsZero)
			{
				// Only the first size is shown, in the form actual/planned; for example "0/12.5"
				// before arrival.
				return String.format(Locale.getDefault(), "%d/%s", ZERO, formatSizeValue(Quantity.ComponentPart.Planned, QuantityPart.Size.One));
			}
			else
			{
				return String.format(Locale.getDefault(), "%s/%s",
						formatSizeValue(Quantity.ComponentPart.Actual, QuantityPart.Size.One),
						formatSizeValue(Quantity.ComponentPart.Planned, QuantityPart.Size.One));
			}
		}

		return "";
	}

	/**
	 * Given the enum of a size, returns the alias of the size string.
	 * For example: Using "enum Size { One, Two, Three}" with aliases of Size1, Size2, and Size3
	 * respectively, the following function should return the following for "Weight", "Volume", and "Count".
	 *        Size.One => "Weight"
	 *        Size.Two => "Volume"
	 *        Size.Three => "Count"
	 * @param size The enum value for which you want the alias.
	 * @return The alias of the size.
	 */
	public static String getSizeAlias(QuantityPart.Size size)
	{
		switch (size)
		{
			case One:
				return getConfiguration().getValue("SIZE1ALIAS", getContext().getString(R.string.default_size_1_alias));
			case Two:
				return getConfiguration().getValue("SIZE2ALIAS", getContext().getString(R.string.default_size_2_alias));
			case Three:
				return getConfiguration().getValue("SIZE3ALIAS", getContext().getString(R.string.default_size_3_alias));
			case Count:
				// Count has an alias only at the line-item and order levels; at other levels it
				// falls through to null.
				if (RouteRules.getCurrentDetailLevel() == DetailLevel.LineItem)
				{
					return getContext().getString(R.string.line_items);
				}
				else if (RouteRules.getCurrentDetailLevel() == DetailLevel.Order)
				{
					return getContext().getString(R.string.orders);
				}
				break;
		}

		return null;
	}

	/**
	 * Takes the given size and converts it to a localized, formatted string value.
	 * @param component The component of the quantity that should be used for formatting.
	 * @param size The size whose value is formatted.
	 * @return A formatted string (ex. "2,345") for the supplied size.
	 */
	public String formatSizeValue(Quantity.ComponentPart component, QuantityPart.Size size)
	{
		return formatSizeValue(_quantity.get(component), size);
	}

	/**
	 * Takes the given size and converts it to a localized, formatted string value.
	 * @param part The part of the quantity that should be used for formatting.
	 * @param size The size whose value is formatted.
	 * @return A formatted string (ex. "1,000.00") for the supplied size.
	 */
	public static String formatSizeValue(QuantityPart part, QuantityPart.Size size)
	{
		return formatSizeValue(part, size, Locale.getDefault());
	}

	/**
	 * Takes the given size and converts it to a localized, formatted string value.
	 * @param part The part of the quantity that should be used for formatting.
	 * @param size The size whose value is formatted.
	 * @param locale The locale to use for formatting.
	 * @return A formatted string (ex. "1,000.00") for the supplied size.
	 */
	public static String formatSizeValue(QuantityPart part, QuantityPart.Size size, Locale locale)
	{
		return formatValue(part.get(size), size, locale);
	}

	/**
	 * Formats a valid quantity value into a string for display
	 * @param value The quantity value being formatted
	 * @param size The quantity size that the value represents
	 * @return A formatted string (ex. "1,000.00") for the supplied value.
	 */
	public static String formatValue(double value, QuantityPart.Size size)
	{
		return formatValue(value, size, Locale.getDefault());
	}

	/**
	 * Formats a valid quantity value into a string for display
	 * @param value The quantity value being formatted
	 * @param size The quantity size that the value represents
	 * @param locale The locale to use for formatting.
	 * @return A formatted string (ex. "1,000.00") for the supplied value.
	 */
	public static String formatValue(double value, QuantityPart.Size size, Locale locale)
	{
		// The value is rounded to the size's configured precision first, and the locale formatter
		// then adds grouping. Trailing zeros beyond those the locale shows are not forced.
		return ((DecimalFormat) NumberFormat.getNumberInstance(locale)).format(applyRounding(value, size));
	}

	/**
	 * Creates input filters that should be used when editing quantity values.
	 * @return The filters to use.
	 */
	public static InputFilter[] createInputFilters()
	{
		return new InputFilter[]
				{
						new InputFilter.LengthFilter(MAX_QUANTITY_LENGTH)
				};
	}

	/**
	 * Creates a controller-specific key listener.
	 * @return The key listener to use.
	 */
	public static KeyListener createKeyListener()
	{
		Configuration currentConfig = ZenverixApplication.getInstance().getResources().getConfiguration();
		// The separator comes from the resources' primary locale, so input accepts "," or "." to
		// match what valueOf would parse with that locale.
		Locale loc = ConfigurationCompat.getLocales(currentConfig).get(0);
		char decimalSeparator = DecimalFormatSymbols.getInstance(loc).getDecimalSeparator();

		return DigitsKeyListener.getInstance("0123456789" + decimalSeparator);
	}

	/**
	 * Gets the precision to use when formatting a value of the given size.
	 * @param size The size for which to return a precision.
	 * @return In the case when the value is one of the defined sizes, that size's precision;
	 * 0 for the count, 1 otherwise.
	 */
	public static int getSizePrecision(QuantityPart.Size size)
	{
		switch (size)
		{
			case One:
				// The precision is read from configuration with a default of one decimal place;
				// Count is always whole numbers.
				return getConfiguration().getValue("SIZE1PRECISION", 1);
			case Two:
				return getConfiguration().getValue("SIZE2PRECISION", 1);
			case Three:
				return getConfiguration().getValue("SIZE3PRECISION", 1);
			case Count:
				return 0;
			default:
				return 1;
		}
	}

	/**
	 * Gets the type of the quantity held by this presenter.
	 * @return The quantity type.
	 */
	public CharSequence getQuantityType()
	{
		if (QuantityType.None == _quantity.getType())
		{
			return getContext().getString(R.string.none_quantity);
		}
		else if (QuantityType.Delivery == _quantity.getType())
		{
			return getContext().getString(R.string.delivery_quantity);
		}
		else if (QuantityType.Pickup == _quantity.getType())
		{
			return getContext().getString(R.string.pickup_quantity);
		}
		else if (QuantityType.Both == _quantity.getType())
		{
			return getContext().getString(R.string.mixed_service_quantity);
		}

		return null;
	}

	/*
		Method to get a string for verify order button to display the quantity type
	 */
	public String getSummary()
	{
		String quantityType = null;
		if (QuantityType.None == _quantity.getType())
		{
			quantityType = getContext().getString(R.string.none_quantity);
		}
		else if (QuantityType.Delivery == _quantity.getType())
		{
			quantityType = getContext().getString(R.string.delivery_quantity);
		}
		else if (QuantityType.Pickup == _quantity.getType())
		{
			quantityType = getContext().getString(R.string.pickup_quantity);
		}
		else if (QuantityType.Both == _quantity.getType())
		{
			quantityType = getContext().getString(R.string.mixed_service_quantity);
		}
		// When all sizes are hidden, only the count is shown; otherwise the summary uses the first
		// size.
		if ( RouteRules.hideAllSizes()  )
			return quantityType + ": " + formatSizeValue(Quantity.ComponentPart.Planned, QuantityPart.Size.Count);
		else
			return quantityType + ": " + formatSizeValue(Quantity.ComponentPart.Planned, QuantityPart.Size.One);
	}


	/**
	 * Extracts a quantity part from a representation as a string array.
	 * @param values The values to use to build the quantity part.
	 * @return The constructed quantity part.
	 * @throws ParseException           Thrown if one of the values cannot be parsed as an double
	 */
	public static QuantityPart valueOf(String[] values) throws ParseException
	{
		return valueOf(values, Locale.getDefault());
	}

	/**
	 * Extracts a quantity part from a representation as a string array.
	 * @param values The values to use to build the quantity part.
	 * @param locale The locale to use to parse the values.
	 * @return The constructed quantity part.
	 * @throws ParseException           Thrown if one of the values cannot be parsed as an double
	 */
	public static QuantityPart valueOf(String[] values, Locale locale) throws ParseException
	{
		QuantityPart result = new QuantityPart();

		// The array length must equal the number of Size values, because each value is assigned to
		// a size by its position.
		if (values.length != QuantityPart.Size.values().length)
		{
			throw new IllegalArgumentException("Passed in size value string array does not contain the same number of elements as the current Size enum.");
		}

		// Values are matched to sizes by their position in the array.
		int currentPosition = 0;
		QuantityPart.Size[] sizeEnumValues = QuantityPart.Size.values();
		for (QuantityPart.Size enumValue : sizeEnumValues)
		{
			result.set(enumValue, valueOf(values[currentPosition], enumValue, locale));
			currentPosition++;
		}

		return result;
	}

	/**
	 * Returns the given size value by parsing a string.
	 * @param value The number to parse.
	 * @param size The size the value belongs to.
	 * @param locale The locale to use to parse the value.
	 * @return The value as an double, or 0 if the value is null or empty.
	 * @throws ParseException           Thrown if the value cannot be parsed as an double
	 */
	public static double valueOf(String value, QuantityPart.Size size, Locale locale) throws ParseException
	{
		double sizeValue = 0;

		if (value != null && value.length() > 0)
		{
			// NumberFormat.parse stops at the first character it cannot read, so "12abc" yields
			// 12. Only text with no leading number throws ParseException.
			Number number = NumberFormat.getInstance(locale).parse(value);
			if (number != null)
			{
				sizeValue = number.doubleValue();
			}
		}
		return sizeValue;
	}

	public static double valueOf(String value, QuantityPart.Size size) throws ParseException
	{
		return valueOf(value, size, Locale.getDefault());
	}

	/**
	 * @param context The app or activity context.
	 * @return The image to use for the quantity type.
	 */
	public Drawable getQuantityTypeImage(Context context)
	{
		int imageResId = 0;
		TypedValue resolvedAttr = new TypedValue();
		Resources.Theme theme = context.getTheme();
		switch (_quantity.getType())
		{
			case Delivery:
				theme.resolveAttribute(R.attr.quantityDeliveryIcon, resolvedAttr, true);
				break;
			case Pickup:
				theme.resolveAttribute(R.attr.quantityPickupIcon, resolvedAttr, true);
				break;
			case Both:
				theme.resolveAttribute(R.attr.quantityMixedIcon, resolvedAttr, true);
				break;
			case None:
			default:
				return null;
		}

		imageResId = resolvedAttr.resourceId;
		if (imageResId == 0)
		{
			return null;
		}
		else
		{
			// A theme lacking the attribute leaves resourceId at 0, which is handled above by
			// returning null instead of failing the lookup.
			return ContextCompat.getDrawable(context, imageResId);
		}
	}

	/**
	 * Returns a string that can be used with a string formatter to format a number.
	 * @param size The size that the string should be setup for.
	 * @return The string format.
	 */
	private static String getFormatPattern(QuantityPart.Size size)
	{
		StringBuilder result = new StringBuilder("#,#0");

		if (getSizePrecision(size) > 0)
		{
			result.append('.');
		}

		for (int i = 0; i < getSizePrecision(size); ++i)
		{
			result.append('0');
		}
		return result.toString();
	}

	/**
	 * Applies rounding as appropriate for the specified size.
	 * @param value The value on which to apply rounding.
	 * @param size The size of the quantity being rounded.
	 * @return The rounded value.
	 */
	private static double applyRounding(double value, QuantityPart.Size size)
	{
		// Going through Double.toString avoids binary-representation artifacts; for example 2.45
		// rounds to 2.5 at precision 1, not 2.4.
		return new BigDecimal(Double.toString(value)).setScale(getSizePrecision(size), RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Number of digits in the quantity
	 */
	private static final int MAX_QUANTITY_LENGTH = 9;
	/**
	 * The long value of zero
	 */
	private final long ZERO = 0L;
	/**
	 * The underlying quantity being managed by this presenter.
	 */
	private final Quantity _quantity;

	/**
	 * Whether actuals are displayed as 0, which is the case while the stop's arrival is not complete.
	 */
	private final boolean _displayActualsAsZero;

	/**
	 * Takes a numerical value and converts it to a human readable string format. For values less than 1000 this method will simply return
	 * the number as a string. For values 1000 and over the method will append a unit suffix to the rounded, scaled number value (as a string).
	 * For example, a value of 1000 would return 1K; a value of 3000 would return 3K; and a value of 1,000,000 would return 1M.
	 * @param qtyValue The quantity value to format.
	 * @return A String value of qtyValue.
	 */
	public String convertQuantityToString(long qtyValue)
	{
		if (qtyValue < 1000) return "" + qtyValue;
		// The exponent is the number of thousands groups; for example 2,500,000 gives exp 2 and
		// "3M" after rounding to no decimals.
		int exp = (int) (Math.log(qtyValue) / Math.log(1000));
		return String.format(Locale.getDefault(), "%.0f%c", qtyValue / Math.pow(1000, exp), "KMGTPE".charAt(exp - 1));
	}

}
