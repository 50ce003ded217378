/*
 * Looks up configuration values through one shared instance, first via the base manager's lookup
 * and, when that yields nothing, from a properties file in the application's external storage
 * directory. A value found in the file is saved to preferences, so later lookups of that key skip
 * the file. The file is reopened and parsed on each miss; if it cannot be read, the lookup returns
 * null.
 */
package com.zenverix.mobile.amx.businesslogic;

import android.text.TextUtils;

import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.util.BaseConfigurationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ExternalConfigurationManager extends BaseConfigurationManager
{
	public static final String CONFIGURATION_NAME = InternalConfigurationManager.class.getName();
	private static final String EXT_KEY_DEVICE_ID = "ext_key_device_id";
	private static final String EXT_KEY_FORCE_DEVICE_ID_SYNC = "ext_key_force_device_id_sync";	
	private static final String TAG = "ExternalConfigurationManager";
	private static final ILog _logger = LogManager.getLogger(TAG);
	private static final String EXTERNAL_PROPERTIES_FILE_NAME = "zenverix.properties";

	public static ExternalConfigurationManager getInstance()
	{
		return Singleton.instance;
	}


	@Override
	public String getValue(String key)
	{
		// A null or empty key returns null without opening the file.
		if (TextUtils.isEmpty(key)) { return null; }

		String value = super.getValue(key);
		// An empty stored value counts as missing, so the file is consulted again.
		if (!TextUtils.isEmpty(value)) { return value; }
		
		// Fall back to the external properties file and cache any value found
		Properties properties = getProperties();
		value = properties.getProperty(key);
		
		// Only non-empty values are cached, so a key absent from the file is re-read from disk on
		// every call.
		if (!TextUtils.isEmpty(value)) 
		{
			setValue(key, value);
		}
		
		return value;
	}
	
	public void setValue(String key, String value)
	{
		// apply() updates the in-memory preferences at once and writes them to disk in the
		// background.
		getPreferences().edit().putString(key, value).apply();
	}

	private ExternalConfigurationManager()
	{
		super(ZenverixApplication.getInstance(), CONFIGURATION_NAME);
	}

	/**
	 * The holder class defers construction until getInstance first touches it, and class
	 * initialisation makes that creation thread-safe.
	 */
	private static final class Singleton
	{
        private static final ExternalConfigurationManager instance = new ExternalConfigurationManager();
	}
	
	private Properties getProperties()
	{
		InputStream configStream = null;
		Properties props = new Properties();
		
		try
		{
			configStream = new FileInputStream(getConfigFile());
			props.load(configStream);
		}
		catch (IOException e)
		{
			// Loading stops at the error, and the partly or wholly empty props are still returned.
			_logger.error("failed to load external properties file");
		}
		finally
		{
			// configStream stays null when opening the file failed, so there is nothing to close.
			if (configStream != null)
			{
				try 
				{
					configStream.close();
				}
				catch (IOException e) 
				{
					_logger.warn("failed to close external config file input stream");
				}
			}
		}
		
		return props;
	}

	private File getConfigFile()
	{
		return new File(ZenverixApplication.getInstance().getExternalStorageDirectory(), EXTERNAL_PROPERTIES_FILE_NAME);
	}

}
