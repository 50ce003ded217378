/*
 * Describes the validation settings for one user-defined field: its slot, data type, alias,
 * regular expression, maximum length and numeric bounds. The expression is compiled only when
 * first asked for and then cached. Setting a new expression clears that cache.
 */
package com.zenverix.mobile.base.entities;

import java.math.BigDecimal;
import java.util.regex.Pattern;

public class UserDefinedFieldMetadata implements IPrimaryKeyed
{
   private UserDefined.Type _field;
   private DataType _dataType;
   private String _alias;
   private String _regularExpression;
   private int _maxLength;
   /**
    * Holds the compiled form of _regularExpression; it stays null until getPattern first compiles
    * it.
    */
   private Pattern _pattern;
   private BigDecimal _minValue;
   private BigDecimal _maxValue;

   private final PrimaryKey _key = new PrimaryKey();

   @Override
   public PrimaryKey getKey()
   {
      return _key;
   }

   public UserDefined.Type getField()
   {
      return _field;
   }

   public void setField(UserDefined.Type field)
   {
      _field = field;
   }

   public DataType getDataType()
   {
      return _dataType;
   }

   public void setDataType(DataType dataType)
   {
      _dataType = dataType;
   }

   public String getAlias()
   {
      return _alias;
   }

   public void setAlias(String alias)
   {
      _alias = alias;
   }

   public String getRegularExpression()
   {
      return _regularExpression;
   }

   public void setRegularExpression(String regularExpression)
   {
      // Clearing the cache first makes the next getPattern compile the new expression instead of
      // returning the old one.
      _pattern = null;
      _regularExpression = regularExpression;
   }

   public Pattern getPattern()
   {
      // A null or empty expression returns null without caching anything, so callers must handle a
      // null pattern.
      if (_regularExpression == null || _regularExpression.isEmpty())
         return null;

      if(_pattern == null)
      {
         // An invalid expression throws PatternSyntaxException. The cache then stays null, so
         // every later call tries the compile again.
         _pattern = Pattern.compile(_regularExpression);
      }

      return _pattern;
   }

   public int getMaxLength()
   {
      return _maxLength;
   }

   public void setMaxLength(int maxLength)
   {
      _maxLength = maxLength;
   }

   public BigDecimal getMinValue()
   {
      return _minValue;
   }

   public void setMinValue(BigDecimal minValue)
   {
      _minValue = minValue;
   }

   public BigDecimal getMaxValue()
   {
      return _maxValue;
   }

   public void setMaxValue(BigDecimal maxValue)
   {
      _maxValue = maxValue;
   }

   @Override
   public boolean equals(Object o)
   {
      // Compares every setting except the cached pattern and the primary key. The getClass check
      // means a subclass instance is never equal to this class.
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      UserDefinedFieldMetadata that = (UserDefinedFieldMetadata) o;

      if (_maxLength != that._maxLength) return false;
      if (_field != that._field) return false;
      if (_dataType != that._dataType) return false;
      if (_alias != null ? !_alias.equals(that._alias) : that._alias != null)
         return false;
      // BigDecimal.equals is scale-sensitive, so a bound of 1.0 does not equal a bound of 1.00.
      if (_minValue != null ? !_minValue.equals(that._minValue) : that._minValue != null)
            return false;
      if (_maxValue != null ? !_maxValue.equals(that._maxValue) : that._maxValue != null)
         return false;
      return !(_regularExpression != null ? !_regularExpression.equals(that._regularExpression) : that._regularExpression != null);
   }

   public enum DataType
   {
      Unknown,
      Text,
      Date,
      DateTime,
      Integer,
      Duration,
      Decimal
   }
}
