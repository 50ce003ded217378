/*
 * Stores developer and support overrides in a named preference set built on the base configuration
 * manager. Most override getters first read an enable flag (config, integration, product family or
 * help). When the flag is off they return null, the application's built-in value, or the unchanged
 * URI. A few keys, such as the device id, tenant id and street name flag, are plain stored values
 * with no enable flag. Every string read goes through getValue, which logs any value that differs
 * from its default.
 */
package com.zenverix.mobile.amx.businesslogic;

import android.content.Context;
import android.content.SharedPreferences.Editor;

import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.build.ProductFamily;
import com.zenverix.mobile.base.build.SoftwareVersion;
import com.zenverix.mobile.base.entities.ApplicationBrand;
import com.zenverix.mobile.base.entities.HelpSection;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.util.BaseConfigurationManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class InternalConfigurationManager extends BaseConfigurationManager
{
    /**
     * Passed to the base class as the configuration name; it comes from the class's fully
     * qualified name, so moving or renaming the class changes it.
     */
    public static final String CONFIGURATION_NAME = InternalConfigurationManager.class.getName();
    /**
     * Public so other code can use the same preference entry; the stored key text differs from the
     * constant's name and must stay as it is for saved values to be found.
     */
    public static final String KEY_DEVICE_ID = "PHONE_NUMBER";

    private static final String KEY_HELP_OVERRIDE_ENABLED = "key_help_override_enabled";
    private static final String KEY_HELP_SCHEME = "key_help_override_scheme";
    private static final String KEY_HELP_HOST = "key_help_override_host";

    private static final String KEY_PRODUCT_BRAND = "key_product_brand";
    private static final String KEY_PRODUCT_FAMILY = "key_product_family";
    private static final String KEY_PRODUCT_FAMILY_OVERRIDES_ENABLED = "key_product_family_overrides_enabled";

    private static final String KEY_CONFIG_OVERRIDE_ENABLED = "key_config_override_enabled";
    private static final String KEY_CONFIG_CUSTOMER_SERVER_PROTOCOL = "key_config_customer_server_protocol";
    private static final String KEY_CONFIG_CUSTOMER_SERVER_HOST = "key_config_customer_server_host";
    private static final String KEY_CONFIG_CUSTOMER_SERVER_PORT = "key_config_customer_server_port";
    private static final String KEY_CONFIG_REGION = "key_config_region";

    private static final String KEY_INTEGRATION_OVERRIDE_ENABLED = "key_integration_override_enabled";
    private static final String KEY_MCP_IS_ENABLED = "key_mcp_is_enabled";
    private static final String KEY_XRS_IS_ENABLED = "key_xrs_is_enabled";

    private static final String KEY_CUSTOM_HOMEBASE_ENABLED = "key_custom_homebase_enabled";
    private static final String KEY_CUSTOM_HOMEBASE_PROTOCOL = "key_custom_homebase_protocol";
    private static final String KEY_CUSTOM_HOMEBASE_HOST = "key_custom_homebase_host";
    private static final String KEY_CUSTOM_HOMEBASE_PORT = "key_custom_homebase_port";


    private static final String KEY_FORCE_DEVICE_ID_SYNC = "FORCE_PHONE_NUMBER_SYNC";

    private static final String KEY_COPILOT_TENANT_ID = "key_copilot_tenant_id";
    private static final String KEY_MOBILE_ENVIRONMENT_ID = "key_mobile_environment_id";
    private static final String KEY_COPILOT_FORCE_ENABLE = "key_copilot_force_enable";
    private static final String KEY_COPILOT_SET_STREET_NAME_WITH_WAYPOINTS = "key_copilot_set_street_name_with_waypoints";

    private final ILog _logger = LogManager.getLogger(InternalConfigurationManager.class.getSimpleName());

    public InternalConfigurationManager(final Context context)
    {
        super(context, CONFIGURATION_NAME);
    }

    // Homebase

    public boolean isHomebaseOverrideEnabled()
    {
        // Defaults to false when the flag has never been written, so a fresh install reports no
        // homebase override.
        return getPreferences().getBoolean(KEY_CUSTOM_HOMEBASE_ENABLED, false);
    }

    public String getCustomHomebaseURL()
    {
        return String.format("%s://%s:%s",
                             getValue(KEY_CUSTOM_HOMEBASE_PROTOCOL),
                             getValue(KEY_CUSTOM_HOMEBASE_HOST),
                             getValue(KEY_CUSTOM_HOMEBASE_PORT));
    }

    public Date getBuildDate()
    {
        return ZenverixApplication.getInstance().getBuildDate();
    }

    // Customer Server URL

    public String getCustomerServerURL()
    {
        if(getPreferences().getBoolean(KEY_CONFIG_OVERRIDE_ENABLED, false))
        {
            return String.format("%s://%s:%s",
                                 getValue(KEY_CONFIG_CUSTOMER_SERVER_PROTOCOL),
                                 getValue(KEY_CONFIG_CUSTOMER_SERVER_HOST),
                                 getValue(KEY_CONFIG_CUSTOMER_SERVER_PORT));
        }
        else
        {
            return null;
        }
    }

    /**
     * Gated by the same config override flag as the customer server URL; setRegionOverride does
     * not turn that flag on, so a stored region is returned only once the flag has been set, for
     * example by setCustomerServerOverride.
     */
    public String getRegion()
    {
        if(getPreferences().getBoolean(KEY_CONFIG_OVERRIDE_ENABLED, false))
        {
            return getValue(KEY_CONFIG_REGION);
        }
        else
        {
            return null;
        }
    }

    /**
     * Uses the product family override flag; returns null both when that flag is off and when no
     * brand string is stored, otherwise the brand parsed by ApplicationBrand.fromString.
     */
    public ApplicationBrand getBrand()
    {
        if(getPreferences().getBoolean(KEY_PRODUCT_FAMILY_OVERRIDES_ENABLED, false))
        {
            String brand = getValue(KEY_PRODUCT_BRAND);
            return (brand != null) ? ApplicationBrand.fromString(brand) : null;
        }
        else
        {
            return null;
        }
    }

    // Integration Points

    public Boolean isMCPIntegrationEnabled()
    {
        // Three-state result: null when the integration override flag is off, otherwise the stored
        // MCP flag, which reads false if it was never written.
        if(getPreferences().getBoolean(KEY_INTEGRATION_OVERRIDE_ENABLED, false))
        {
            return getPreferences().getBoolean(KEY_MCP_IS_ENABLED, false);
        }
        else
        {
            return null;
        }
    }

    /**
     * Same three-state rule as isMCPIntegrationEnabled and the same enable flag, so both
     * integrations are overridden together or not at all.
     */
    public Boolean isXRSIntegrationEnabled()
    {
        if(getPreferences().getBoolean(KEY_INTEGRATION_OVERRIDE_ENABLED, false))
        {
            return getPreferences().getBoolean(KEY_XRS_IS_ENABLED, false);
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns an empty string rather than null when no tenant id has been stored.
     */
    public String getCoPilotTenantId(){
        return getValue(KEY_COPILOT_TENANT_ID, "");
    }

    /**
     * apply makes the new id visible to reads at once but writes it to disk asynchronously.
     */
    public void setCopilotTenantId(String tenantId)
    {
        Editor editor = getPreferences().edit();
        editor.putString(KEY_COPILOT_TENANT_ID, tenantId);
        editor.apply();
    }

    /**
     * Empty string when unset.
     */
    public String getMobileEnvironmentId(){ return getValue(KEY_MOBILE_ENVIRONMENT_ID, ""); }

    /**
     * getBoolean returns a boxed Boolean, so null is treated as false before unboxing, which would
     * otherwise throw a NullPointerException.
     */
    public boolean getCoPilotForceEnable(){
        final Boolean copilotForceEnable = getBoolean(KEY_COPILOT_FORCE_ENABLE, false);
        return ((copilotForceEnable != null) && copilotForceEnable);
    }

    /**
     * Same null-to-false guard as getCoPilotForceEnable.
     */
    public boolean isCoPilotSetStreetNameWithWaypointsEnabled(){
        final Boolean includeStreetNameInWaypoint = getBoolean(KEY_COPILOT_SET_STREET_NAME_WITH_WAYPOINTS, false);
        return ((includeStreetNameInWaypoint != null) && includeStreetNameInWaypoint);
    }

    public void setCoPilotSetStreetNameWithWaypointsEnabled(boolean enabled)
    {
        Editor editor = getPreferences().edit();
        editor.putBoolean(KEY_COPILOT_SET_STREET_NAME_WITH_WAYPOINTS, enabled);
        editor.apply();
    }

    /**
     * Falls back to the application's built-in product family both when the override flag is off
     * and when no family string is stored; otherwise the stored string is converted with
     * ProductFamily.valueOf.
     */
    public ProductFamily getProductFamily()
    {
        if(getPreferences().getBoolean(KEY_PRODUCT_FAMILY_OVERRIDES_ENABLED, false))
        {
            String family = getValue(KEY_PRODUCT_FAMILY);
            return (family != null) ? ProductFamily.valueOf(family) : ZenverixApplication.getInstance().getProductFamily();
        }
        else
        {
            return ZenverixApplication.getInstance().getProductFamily();
        }
    }

    /**
     * Starts from the application's help URI. Only when that URI is non-null and the help override
     * is on, it swaps in a stored scheme and host and keeps user info, port, path, query and
     * fragment. An unset scheme or host key falls back to the original part. The scheme is
     * lower-cased with Locale.US so locale casing rules can't change it. If the rebuilt URI is
     * rejected, the error is logged and the unmodified URI is returned.
     */
    public URI getHelpURI(HelpSection section, SoftwareVersion version, Locale locale)
    {
        URI uri = ZenverixApplication.getInstance().getHelpUri(version, section, locale);
        if(uri != null && getPreferences().getBoolean(KEY_HELP_OVERRIDE_ENABLED, false))
        {
            try
            {
                uri = new URI(getPreferences().getString(KEY_HELP_SCHEME, uri.getScheme()).toLowerCase(Locale.US),
                              uri.getUserInfo(),
                              getPreferences().getString(KEY_HELP_HOST, uri.getHost()),
                              uri.getPort(),
                              uri.getPath(),
                              uri.getQuery(),
                              uri.getFragment());
            }
            catch (URISyntaxException e)
            {
                _logger.error("error overriding help URI", e);
            }
        }

        return uri;
    }

    // Property Overrides

    public boolean isSoftwareVersionOverridable()
    {
        // True in debug builds whatever the preferences hold; otherwise it follows the product
        // family override flag.
        return (ZenverixApplication.getInstance().isDebug() ||
                getPreferences().getBoolean(KEY_PRODUCT_FAMILY_OVERRIDES_ENABLED, false));
    }

    /**
     * Counts any stored key, not just override flags, so a saved device id or tenant id alone
     * makes this true.
     */
    public boolean isModified()
    {
        return !getPreferences().getAll().isEmpty();
    }

    /**
     * Removes every key, including the device id and tenant id, and uses commit so the clear is
     * written before the method returns.
     */
    public void reset()
    {
        getPreferences().edit().clear().commit();
    }

    /**
     * Delegates to the base lookup and logs the key and value whenever the result differs from the
     * default: with default "" and a stored "abc" it logs override:key=abc, and with a null
     * default any non-null result is logged.
     */
    @Override
    public String getValue(final String key, final String defaultValue)
    {
        String value = super.getValue(key, defaultValue);

        if(((defaultValue != null) && !defaultValue.equals(value)) || ((defaultValue == null) && (value != null)))
        {
            _logger.debugFormat("override:%s=%s", key, value);
        }

        return value;
    }

    /**
     * Sets the enable flag and all three parts in one editor and commits synchronously, so the
     * flag and the parts are written together.
     */
    public void setCustomerServerOverride(final String protocol, final String host, final String port)
    {
        Editor editor = getPreferences().edit();
        editor.putBoolean(KEY_CONFIG_OVERRIDE_ENABLED, true);
        editor.putString(KEY_CONFIG_CUSTOMER_SERVER_PROTOCOL, protocol);
        editor.putString(KEY_CONFIG_CUSTOMER_SERVER_HOST, host);
        editor.putString(KEY_CONFIG_CUSTOMER_SERVER_PORT, port);
        editor.commit();
    }

    /**
     * Stores only the region through the base class's setValues and leaves the config override
     * flag as it is.
     */
    public void setRegionOverride(final String region)
    {
        final HashMap<String, String> values = new HashMap<>();
        values.put(KEY_CONFIG_REGION, region);
        setValues(values);
    }

    /**
     * Written under the public KEY_DEVICE_ID entry with apply, so the disk write is asynchronous.
     */
    public void setDeviceId(final String deviceId) {
        final Editor editor = getPreferences().edit();
        editor.putString(KEY_DEVICE_ID, deviceId);
        editor.apply();
    }

    public String getDeviceId() {
        return getValue(KEY_DEVICE_ID, "");
    }

    /**
     * Stored as the text "true" or "false" rather than as a boolean preference, and read back by
     * parsing that text.
     */
    public void setForceDeviceIdSync(final boolean deviceIdSync) {
        final Editor editor = getPreferences().edit();
        editor.putString(KEY_FORCE_DEVICE_ID_SYNC, String.valueOf(deviceIdSync));
        editor.apply();
    }

    /**
     * Boolean.parseBoolean returns false for the empty default, so an unset flag reads as false;
     * only a case-insensitive "true" reads as true.
     */
    public boolean getForceDeviceIdSync() {
        return Boolean.parseBoolean(getValue(KEY_FORCE_DEVICE_ID_SYNC, ""));
    }
}
