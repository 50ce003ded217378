/*
 * Parses enum constant names from strings: a separated list into an EnumSet, or a single name with
 * a fallback default.
 */
package com.zenverix.mobile.base.util;

import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.util.EnumSet;

public class EnumParser
{
	// Private Static Fields
	private static final ILog _logger = LogManager.getLogger("EnumParser");

	//Enum Separator
	public enum EnumSeparator
	{
		SPACE(" "), COMMA(",");

		private String _value;

		EnumSeparator(String value)
		{
			_value = value;
		}

		public String getValue()
		{
			return _value;
		}
	}

	/*
	 * Public Methods
	 */
	public static <T extends Enum<T>> EnumSet<T> readEnumSet(String input, Class<T> enumCls, EnumSeparator separator)
	{
		// split treats the separator as a regex; " " and "," both match literally. An input made
		// only of separators yields no tokens, and the method returns null.
		String tokens[] = input.split(separator.getValue());
		EnumSet<T> output = null;

		for (int x = 0; x < tokens.length; x++)
		{
			if (output == null)
			{
				// Each token is trimmed, so "A, B" with COMMA gives A and B; a name that is not a
				// constant throws IllegalArgumentException.
				output = EnumSet.of(Enum.valueOf(enumCls, tokens[x].trim()));
			}
			else
			{
				output.add(Enum.valueOf(enumCls, tokens[x].trim()));
			}
		}

		return output;
	}

	public static <T extends Enum<T>> T readEnum(String input, T valueDefault)
	{
		if (valueDefault == null)
		{
			throw new RuntimeException("Cannot read enum without default value");
		}

		try
		{
			// An unknown or null name throws inside valueOf; that is caught and logged as a
			// warning, and the default is returned.
			return (T) Enum.valueOf(valueDefault.getClass(), input);
		}
		catch (RuntimeException ex)
		{
			_logger.warn(String.format("Read unknown value for %s: %s", valueDefault.getClass().getSimpleName(), input));
		}

		return valueDefault;
	}
}
