/*
 * Base for configuration stores backed by one named SharedPreferences file. Every typed value is
 * kept as a string: the typed getters turn the default into a string, read the stored string or
 * that default, and parse the result. getBoolean is the exception and reads a native boolean.
 */
package com.zenverix.mobile.base.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public abstract class BaseConfigurationManager
{
  private final SharedPreferences _preferences;
  private final Context           _context;

  public BaseConfigurationManager(Context context, String configFileName)
  {
    _context = context.getApplicationContext();
    // Mode 0 is Context.MODE_PRIVATE; the context field keeps only the application context.
    _preferences = context.getSharedPreferences(configFileName, 0);
  }

  public String getValue(String key, String defaultValue)
  {
    return _preferences.getString(key, defaultValue);
  }

  public String getValue(String key)
  {
    return _preferences.getString(key, null);
  }

  public <E extends Enum> E getValue(String key, E defaultValue)
  {
    // The stored string must match a constant name exactly, otherwise valueOf throws
    // IllegalArgumentException; defaultValue must not be null.
    return (E) Enum.valueOf(defaultValue.getClass(), _preferences.getString(key, defaultValue.toString()));
  }

  public long getValue(String key, long defaultValue)
  {
    return Long.valueOf(_preferences.getString(key, String.valueOf(defaultValue)));
  }

  public boolean getValue(String key, boolean defaultValue)
  {
    // Boolean.valueOf yields true only for "true" in any case; every other string gives false.
    return Boolean.valueOf(_preferences.getString(key, String.valueOf(defaultValue)));
  }

  public int getValue(String key, int defaultValue)
  {
    String value = _preferences.getString(key, String.valueOf(defaultValue));

    // An empty stored string returns the default instead of failing to parse.
    if (TextUtils.isEmpty(value))
    {
      return defaultValue;
    }

    return Integer.valueOf(value);
  }

  public float getValue(String key, float defaultValue)
  {
    return Float.valueOf(_preferences.getString(key, String.valueOf(defaultValue)));
  }

  public double getValue(String key, double defaultValue)
  {
    String value = _preferences.getString(key, String.valueOf(defaultValue));

    // A decimal comma is turned into a dot, so "3,5" parses as 3.5.
    return Double.valueOf(value.replace(',', '.'));
  }

  public Boolean getBoolean(String key, boolean defaultValue)
  {
    if (_preferences.contains(key))
    {
      // This returns null when the key is absent; a key written as a string by setValues makes
      // getBoolean throw ClassCastException.
      return _preferences.getBoolean(key, defaultValue);
    }
    return null;
  }

  public Boolean getStringAsBoolean(String key, Boolean defaultValue)
  {
    if (_preferences.contains(key))
    {
      String value = _preferences.getString(key, String.valueOf(defaultValue));

      return Boolean.valueOf(value);
    }
    return defaultValue;
  }

  /**
   * Every entry is written as a string through one editor and committed synchronously; the result
   * of commit is returned.
   */
  public boolean setValues(Map<String, String> values)
  {
    Editor editor = _preferences.edit();

    for (String key : values.keySet())
    {
      editor.putString(key, values.get(key));
    }

    return editor.commit();
  }

  public Map<String, String> getValues()
  {
    Map<String, String> values = new HashMap<String, String>();
    Iterator<? extends Entry<String, ?>> valueIterator = _preferences.getAll().entrySet().iterator();

    while (valueIterator.hasNext())
    {
      Entry<String, ?> value = valueIterator.next();
      // Each stored value is turned into text with toString, whatever type it was saved as.
      values.put(value.getKey(), value.getValue().toString());
    }
    return values;
  }

  public boolean resetAll()
  {
    Editor editor = _preferences.edit();
    editor.clear();

    return editor.commit();
  }

  protected SharedPreferences getPreferences()
  {
    return _preferences;
  }

  protected Context getContext()
  {
    return _context;
  }
}
