/*
 * Keeps the app's settings in one SharedPreferences store and layers two other configuration
 * stores over it. The internal configuration's non-null values take precedence for region,
 * customer server, brand and feature switches. The homebase configuration is consulted only as a
 * fallback for XRS integration. Every setter writes a string, so typed reads go through getValue
 * with a default. reset and resetAll snapshot the values that must survive, clear the store, then
 * write the snapshot back. updateUserSettings merges a settings map after an optional reset and
 * then calls every registered ConfigurationUpdateListener.
 */
package com.zenverix.mobile.amx.businesslogic;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.build.ProductFamily;
import com.zenverix.mobile.base.build.SoftwareVersion;
import com.zenverix.mobile.base.entities.ApplicationBrand;
import com.zenverix.mobile.base.entities.HelpSection;
import com.zenverix.mobile.base.entities.MessagingClientOptions;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.RouteTenderState;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.logging.LogMessage;
import com.zenverix.mobile.base.util.BaseConfigurationManager;
import com.zenverix.mobile.base.util.EnumParser;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

public class ConfigurationManager extends BaseConfigurationManager
{
   /**
    * Called in registration order by notifyConfigurationUpdateListeners. The list is not
    * synchronized, and the same listener may be added more than once.
    */
   private final List<ConfigurationUpdateListener> _configurationUpdateListeners = new ArrayList<>();
   /**
    * Read once at construction. isDemo ORs it with the stored flag, so a stored false can never
    * turn demo mode off when this is true.
    */
   private final boolean _isDemoOnly = ZenverixApplication.getInstance().isDemo();
   /**
    * Source of overrides and of values kept outside this store, such as the device id, tenant id
    * and force-sync flag. Values read through it bypass this object's own preferences.
    */
   private final InternalConfigurationManager _internalConfig;
   /**
    * Written only by updateHomebaseSettings and read only by isXRSIntegrationEnabled when no
    * internal override exists.
    */
   private final HomebaseConfigurationManager _homebaseConfig;
   /**
    * Parsed from the package version name once in the constructor. If that fails,
    * readSoftwareVersion's fallback value is used.
    */
   private final SoftwareVersion _softwareVersion;
   /**
    * Cached from the internal configuration at construction, so later changes there are not seen
    * by getBuildDate.
    */
   private final Date _buildDate;

   /**
    * Lazy creation is thread-safe because the JVM initializes the Singleton holder class exactly
    * once, on the first call.
    */
   public static ConfigurationManager getInstance()
   {
      return Singleton.instance;
   }

   /**
    * The internal configuration must exist before the build date is read from it.
    * readSoftwareVersion uses the static logger, which is already set because this class finishes
    * static initialization before the holder constructs the instance.
    */
   private ConfigurationManager()
   {
      super(ZenverixApplication.getInstance(), CONFIGURATION_NAME);
      _internalConfig = new InternalConfigurationManager(getContext());
      _homebaseConfig = new HomebaseConfigurationManager(getContext());
      _softwareVersion = readSoftwareVersion();
      _buildDate = _internalConfig.getBuildDate();
   }

   /**
    * Builds the help link from the section, the package software version (not the possibly
    * overridden stored one) and the device's current default locale.
    */
   public URI getHelpURI(HelpSection sectionKey)
   {
      return _internalConfig.getHelpURI(sectionKey, _softwareVersion, Locale.getDefault());
   }

   public ProductFamily getProductFamily()
   {
      return _internalConfig.getProductFamily();
   }

   /**
    * Returns -1 when no customer key has been stored or setMessagingClientOptions(null) has
    * removed it.
    */
   public long getCustomerPkey()
   {
      return getValue(SettingKeys.CUSTOMER_PKEY.name(), -1L);
   }

   public String getCustomerIdentifier()
   {
      return getValue(SettingKeys.CUSTOMER_ID.name(), "");
   }

   public String getCopilotTenantIdentifier()
   {
      return _internalConfig.getCoPilotTenantId();
   }

   public String getMobileEnvironmentIdentifier()
   {
      return _internalConfig.getMobileEnvironmentId();
   }

   public boolean isCoPilotSetStreetNameWithWaypointsEnabled()
   {
      return _internalConfig.isCoPilotSetStreetNameWithWaypointsEnabled();
   }

   public void setCoPilotSetStreetNameWithWaypointsEnabled(boolean isEnabled)
   {
      _internalConfig.setCoPilotSetStreetNameWithWaypointsEnabled(isEnabled);
   }

   /**
    * A non-null internal region wins. Otherwise the stored REGION written by
    * setMessagingClientOptions is used, defaulting to MessagingClientOptions.getNullRegion().
    */
   public String getRegion()
   {
      String overridden = _internalConfig.getRegion();
      if (overridden != null)
      {
         return overridden;
      }

      return getValue(SettingKeys.REGION.name(), MessagingClientOptions.getNullRegion());
   }

   public String getAuthState()
   {
      return getValue(SettingKeys.OIDC_AUTH_STATE.name());
   }

   /**
    * A null state removes the key rather than storing a value. commit writes synchronously before
    * returning.
    */
   public void setAuthState(String authState)
   {
      SharedPreferences.Editor editor = getPreferences().edit();

      if (authState == null)
      {
         editor.remove(SettingKeys.OIDC_AUTH_STATE.name());
      }
      else
      {
         editor.putString(SettingKeys.OIDC_AUTH_STATE.name(), authState);
      }

      editor.commit();
   }

   /**
    * A missing key gives -1 wrapped in a PrimaryKey. A key without a value is reported as null, so
    * callers only need a null check.
    */
   public PrimaryKey getSelectedRegionServerKey()
   {
      PrimaryKey key = new PrimaryKey(getValue(SettingKeys.SELECTED_REGION.name(), -1L));

      return key.hasValue() ? key : null;
   }

   /**
    * Null and value-less keys both remove the entry, mirroring the getter so that either reads
    * back as null. A real key is stored as its decimal string.
    */
   public void setSelectedRegionServerKey(PrimaryKey primaryKey)
   {
      SharedPreferences.Editor editor = getPreferences().edit();

      if (primaryKey == null || !primaryKey.hasValue())
      {
         editor.remove(SettingKeys.SELECTED_REGION.name());
      }
      else
      {
         editor.putString(SettingKeys.SELECTED_REGION.name(), String.valueOf(primaryKey.getValue()));
      }

      editor.commit();
   }

   /**
    * Tries the internal URL first, then the stored CUSTOMER_SERVER, then
    * MessagingClientOptions.getNullUriString(). URI.create throws IllegalArgumentException if the
    * chosen string is not a valid URI.
    */
   public URI getCustomerServer()
   {
      String overridden = _internalConfig.getCustomerServerURL();
      String serverValue = overridden != null ? overridden
            : getValue(SettingKeys.CUSTOMER_SERVER.name(), MessagingClientOptions.getNullUriString());
      _logger.debug("getCustomerServer Retrieved " + serverValue);
      return URI.create(serverValue);
   }

   /**
    * The stored SOFTWARE_VERSION is consulted only when the internal configuration allows
    * overriding. Otherwise the package version is returned even if a stored value exists.
    */
   public String getSoftwareVersion()
   {
      if (!_internalConfig.isSoftwareVersionOverridable())
      {
         return _softwareVersion.toString();
      }

      return getValue(SettingKeys.SOFTWARE_VERSION.name(), _softwareVersion.toString());
   }

   /**
    * reset stores getSoftwareVersion() here, so after a reset the stored value equals whatever the
    * getter returned, including the plain package version.
    */
   public void setSoftwareVersion(String softwareVersion)
   {
      SharedPreferences.Editor editor = getPreferences().edit();
      editor.putString(SettingKeys.SOFTWARE_VERSION.name(), softwareVersion).commit();
   }

   /**
    * Read straight from the preferences rather than through getValue, with "0" as the default when
    * nothing is stored.
    */
   public String getNewFeaturesLastVersion()
   {
      return getPreferences().getString(SettingKeys.NEW_FEATURES_LAST_VERSION.name(), "0");
   }

   public void setNewFeaturesLastVersion(String value)
   {
      getPreferences().edit().putString(SettingKeys.NEW_FEATURES_LAST_VERSION.name(), value).commit();
   }

   public Date getBuildDate()
   {
      return _buildDate;
   }

   /**
    * Returns the device id held by the internal configuration, which is the value setClientId
    * writes.
    */
   public String getInternalClientId()
   {
      return _internalConfig.getDeviceId();
   }

   public String getProductEnvironmentId()
   {
      return getValue(SettingKeys.PRODUCT_ENVIRONMENT_ID.name(), "");
   }

   /**
    * An empty or missing value is logged and reported as null, unlike getHomebaseURI.
    */
   public URI getProductEnvironmentUrl()
   {
      String urlValue = getValue(SettingKeys.PRODUCT_ENVIRONMENT_URL.name(), "");
      if (TextUtils.isEmpty(urlValue))
      {
         _logger.warn("Can't find stored environment (homebase) URL.");
         return null;
      }

      return URI.create(urlValue);
   }

   /**
    * Reads the same key as getProductEnvironmentUrl but without the empty check, so an absent
    * value yields an empty URI instead of null.
    */
   public URI getHomebaseURI()
   {
      return URI.create(getValue(SettingKeys.PRODUCT_ENVIRONMENT_URL.name(), ""));
   }

   public boolean isHomebaseOverrideEnabled()
   {
      return _internalConfig.isHomebaseOverrideEnabled();
   }


   public String getCustomHomebaseURL()
   {
      return _internalConfig.getCustomHomebaseURL();
   }

   public boolean isAutoExecuteRouteEnabled()
   {
      return getValue(SettingKeys.AUTOEXECUTEROUTE.name(), false);
   }

   public boolean isTracingEnabled()
   {
      return getValue(SettingKeys.TRACING.name(), false);
   }

   public String getMcpDeviceAddress()
   {
      return getValue(SettingKeys.MCP_ADDRESS.name());
   }

   public void setMcpDeviceAddress(String mcpDeviceAddress)
   {
      getPreferences().edit().putString(SettingKeys.MCP_ADDRESS.name(), mcpDeviceAddress).commit();
   }

   public void setTracingEnabled(boolean isEnabled)
   {
      getPreferences().edit().putString(SettingKeys.TRACING.name(), String.valueOf(isEnabled)).commit();
   }

   /**
    * A forced enable from the internal configuration returns true regardless of the stored
    * ENABLE_VOICE_NAVIGATION flag.
    */
   public boolean isVoiceNavigationEnabled()
   {
      if (_internalConfig.getCoPilotForceEnable())
      {
         return true;
      }

      return getValue(SettingKeys.ENABLE_VOICE_NAVIGATION.name(), false);
   }

   /**
    * Stored as the text "true" or "false", as every boolean setting in this store is.
    */
   public void setVoiceNavigationEnabled(boolean isEnabled)
   {
      getPreferences().edit().putString(SettingKeys.ENABLE_VOICE_NAVIGATION.name(), String.valueOf(isEnabled)).commit();
   }

   public boolean isDemo()
   {
      return _isDemoOnly || getValue(SettingKeys.IS_DEMO.name(), false);
   }

   public void setIsDemo(boolean isDemo)
   {
      getPreferences().edit().putString(SettingKeys.IS_DEMO.name(), String.valueOf(isDemo)).commit();
   }

   public RouteTenderState getDemoRouteTenderState()
   {
      return getValue(SettingKeys.DEMO_ROUTE_TENDER_STATE.name(), RouteTenderState.None);
   }

   /**
    * Uses apply, so the write is queued asynchronously and no success result is available. The
    * enum is stored as its String.valueOf text.
    */
   public void setDemoRouteTenderState(RouteTenderState tenderState)
   {
      getPreferences().edit().putString(SettingKeys.DEMO_ROUTE_TENDER_STATE.name(), String.valueOf(tenderState)).apply();
   }

   public boolean isSharedRoute()
   {
      return getValue(SettingKeys.IS_SHARED_ROUTE.name(), false);
   }

   public void setIsSharedRoute(boolean isSharedRoute)
   {
      getPreferences().edit().putString(SettingKeys.IS_SHARED_ROUTE.name(), String.valueOf(isSharedRoute)).commit();
   }

   public String getShareOrigin()
   {
      return getValue(SettingKeys.SHARE_ORIGIN.name(), "");
   }

   public void setShareOrigin(String origin)
   {
      getPreferences().edit().putString(SettingKeys.SHARE_ORIGIN.name(), origin).commit();
   }

   /**
    * There are three outcomes. Null erases the customer key, region, server and brand, because
    * putString with a null value removes the key. Options that fail areValid are only logged and
    * nothing changes. Valid options write all four values in one commit, with the brand stored as
    * its integer code.
    */
   public void setMessagingClientOptions(MessagingClientOptions value)
   {
      if (value == null)
      {
         _logger.info("setMessagingClientOptions: null");
         SharedPreferences.Editor editor = getPreferences().edit();
         editor.putString(SettingKeys.CUSTOMER_PKEY.name(), null);
         editor.putString(SettingKeys.REGION.name(), null);
         editor.putString(SettingKeys.CUSTOMER_SERVER.name(), null);
         editor.putString(SettingKeys.BRAND.name(), null);
         if (editor.commit())
         {
            _logger.debug("setMessagingClientOptions Saved");
         }
      }
      else if (!value.areValid())
      {
         _logger.debug("setMessagingClientOptions Invalid options " + value);
      }
      else
      {
         _logger.debug("setMessagingClientOptions Saving options " + value);
         SharedPreferences.Editor editor = getPreferences().edit();
         editor.putString(SettingKeys.CUSTOMER_PKEY.name(), String.valueOf(value.getCustomerPkey()));
         editor.putString(SettingKeys.REGION.name(), value.getRegion());
         editor.putString(SettingKeys.CUSTOMER_SERVER.name(), value.getUri().toString());
         editor.putString(SettingKeys.BRAND.name(), String.valueOf(value.getBrand().toInteger()));
         if (editor.commit())
         {
            _logger.debug("setMessagingClientOptions Saved");
         }
      }
   }

   /**
    * Assembled from the getters, so internal overrides for server, region and brand are included.
    * A new object is returned on every call, never null.
    */
   public MessagingClientOptions getMessagingClientOptions()
   {
      return new MessagingClientOptions(getCustomerServer(), getCustomerPkey(), getRegion(), getBrand());
   }

   /**
    * The id goes to the internal configuration, which is where getInternalClientId reads it back.
    */
   public void setClientId(String devicePhoneNumber)
   {
      _logger.infoFormat("setClientId: '%s'", devicePhoneNumber);
      _internalConfig.setDeviceId(devicePhoneNumber);
   }

   /**
    * A null environment sets both the id and the URL to empty strings rather than removing the
    * keys.
    */
   public void setProductEnvironment(ProductEnvironment environment)
   {
      if (environment != null)
      {
         setProductEnvironmentId(environment.getId());
         setProductEnvironmentUrl(environment.getUrl());
      }
      else
      {
         setProductEnvironmentId("");
         setProductEnvironmentUrl("");
      }
   }

   public void setProductEnvironmentId(String environmentId)
   {
      _logger.infoFormat("setProductEnvironmentId: '%s'", environmentId);
      getPreferences().edit().putString(SettingKeys.PRODUCT_ENVIRONMENT_ID.name(), environmentId).commit();
   }

   public void setProductEnvironmentUrl(String url)
   {
      _logger.infoFormat("setProductEnvironmentUrl: '%s'", url);

      getPreferences().edit().putString(SettingKeys.PRODUCT_ENVIRONMENT_URL.name(), url).commit();
   }

   /**
    * A null URI is stored as an empty string, which getProductEnvironmentUrl reports as null.
    * reset and resetAll rely on this to restore a null URL.
    */
   public void setProductEnvironmentUrl(URI url)
   {
      String urlString = url != null ? url.toString() : "";
      _logger.infoFormat("setProductEnvironmentUrl: '%s'", urlString);

      getPreferences().edit().putString(SettingKeys.PRODUCT_ENVIRONMENT_URL.name(), urlString).commit();
   }

   /**
    * Only an explicit true override enables it; a null override means disabled.
    */
   public boolean isMCPIntegrationEnabled()
   {
      Boolean overridden = _internalConfig.isMCPIntegrationEnabled();
      return overridden != null && overridden;
   }

   /**
    * A null internal override falls back to the homebase configuration. Any non-null override
    * wins, including false.
    */
   public boolean isXRSIntegrationEnabled()
   {
      Boolean overridden = _internalConfig.isXRSIntegrationEnabled();
      return overridden == null ? _homebaseConfig.isXRSIntegrationEnabled() : overridden;
   }

   public String getApplicationTheme()
   {
      return getValue(SettingKeys.APPLICATION_THEME.name());
   }

   /**
    * String.valueOf turns a null theme into the stored text "null".
    */
   public void setApplicationTheme(String appTheme)
   {
      _logger.debug("saving application theme " + appTheme);
      SharedPreferences.Editor editor = getPreferences().edit();
      editor.putString(SettingKeys.APPLICATION_THEME.name(), String.valueOf(appTheme));
      if (editor.commit())
      {
         _logger.debug("theme setting saved");
      }
   }

   public void setCustomerIdentifier(String customerIdentifier)
   {
      _logger.debugFormat("setting customer ID to %s", customerIdentifier);
      getPreferences().edit().putString(SettingKeys.CUSTOMER_ID.name(), customerIdentifier).commit();
   }

   public void setCopilotTenantIdentifier(String copilotTenantIdentifier)
   {
      _logger.debugFormat("setting copilot customer ID to %s", copilotTenantIdentifier);
      _internalConfig.setCopilotTenantId(copilotTenantIdentifier);
   }

   public String getDriverId()
   {
      return getValue(SettingKeys.DRIVER_ID.name(), "");
   }

   public void setDriverId(String driverId)
   {
      getPreferences().edit().putString(SettingKeys.DRIVER_ID.name(), driverId).commit();
   }

   public String getCoDriverId()
   {
      return getValue(SettingKeys.CO_DRIVER_ID.name(), "");
   }

   public void setCoDriverId(String coDriverId)
   {
      getPreferences().edit().putString(SettingKeys.CO_DRIVER_ID.name(), coDriverId).commit();
   }

   /**
    * Zero marks "no update time" and is also the default when the key is absent, so both cases
    * read back as null.
    */
   public Date getLastCorrespondenceUpdateTime()
   {
      long correspondenceUpdateTimeTicks = getValue(SettingKeys.LAST_CORRESPONDENCE_UPDATE_TIME.name(), 0L);

      return correspondenceUpdateTimeTicks == 0
            ? null
            : new Date(correspondenceUpdateTimeTicks);
   }

   /**
    * Null is written as 0, mirroring the getter. Other dates are stored as their millisecond value
    * in decimal text.
    */
   public void setLastCorrespondenceUpdateTime(Date updateTime)
   {
      long timeInTicks = updateTime == null
            ? 0
            : updateTime.getTime();

      getPreferences().edit()
            .putString(SettingKeys.LAST_CORRESPONDENCE_UPDATE_TIME.name(), Long.toString(timeInTicks))
            .commit();
   }

   /**
    * Kept in the internal configuration rather than this store, though reset and resetAll still
    * snapshot and rewrite it.
    */
   public boolean getForcePhoneNumberSync()
   {
      return _internalConfig.getForceDeviceIdSync();
   }

   public void setForcePhoneNumberSync(boolean forcePhoneNumberSync)
   {
      _internalConfig.setForceDeviceIdSync(forcePhoneNumberSync);
   }

   public boolean getSkipOverlayPermission()
   {
      return getValue(SettingKeys.SKIP_OVERLAY_PERMISSION.name(), false);
   }

   public void setSkipOverlayPermission(boolean skipOverlayPermission)
   {
      SharedPreferences.Editor editor = getPreferences().edit();
      editor.putString(SettingKeys.SKIP_OVERLAY_PERMISSION.name(), Boolean.toString(skipOverlayPermission));
      editor.commit();
   }

   public boolean getHasMigratedScopedStorage()
   {
      return getValue(SettingKeys.HAS_MIGRATED_SCOPED_STORAGE.name(), false);
   }

   public void setHasMigratedScopedStorage(boolean hasMigratedScopedStorage)
   {
      SharedPreferences.Editor editor = getPreferences().edit();
      editor.putString(SettingKeys.HAS_MIGRATED_SCOPED_STORAGE.name(), Boolean.toString(hasMigratedScopedStorage));
      editor.commit();
   }

   /**
    * Returns -1 when no position has been saved. The offset getter below uses the same default.
    */
   public int getLastViewedCorrespondenceListPosition()
   {
      return getValue(SettingKeys.LAST_VIEWED_CORRESPONDENCE_LIST_POSITION.name(), -1);
   }

   public void setLastViewedCorrespondenceListPosition(int position)
   {
      getPreferences().edit()
            .putString(SettingKeys.LAST_VIEWED_CORRESPONDENCE_LIST_POSITION.name(), Integer.toString(position))
            .commit();
   }

   public int getLastViewedCorrespondenceListOffset()
   {
      return getValue(SettingKeys.LAST_VIEWED_CORRESPONDENCE_LIST_OFFSET.name(), -1);
   }

   public void setLastViewedCorrespondenceListOffset(int offset)
   {
      getPreferences().edit()
            .putString(SettingKeys.LAST_VIEWED_CORRESPONDENCE_LIST_OFFSET.name(), Integer.toString(offset))
            .commit();
   }

   public long getLastMessageSendTime()
   {
      return getValue(SettingKeys.LAST_MESSAGE_SEND_TIME.name(), 0L);
   }

   /**
    * Uses apply rather than commit, so the write is queued asynchronously and a failed disk write
    * is not reported here. setNextMessageScheduleTime behaves the same way.
    */
   public void setLastMessageSendTime(long time)
   {
      _logger.debugFormat("setLastMessageSendTime; time=%d", time);

      getPreferences().edit()
            .putString(SettingKeys.LAST_MESSAGE_SEND_TIME.name(), String.valueOf(time))
            .apply();
   }

   public long getNextMessageScheduleTime()
   {
      return getValue(SettingKeys.NEXT_MESSAGE_SCHEDULE_TIME.name(), 0L);
   }

   public void setNextMessageScheduleTime(long time)
   {
      _logger.debugFormat("setNextMessageScheduleTime; time=%d", time);

      getPreferences().edit()
            .putString(SettingKeys.NEXT_MESSAGE_SCHEDULE_TIME.name(), String.valueOf(time))
            .apply();
   }

   /**
    * Snapshots every value that must survive, clears the whole store, then writes the snapshot
    * back one setter at a time. The snapshot must come first because clear discards everything.
    * Keys not captured here are lost: tracing, auto-execute route, shared route, share origin, the
    * hide flags, auth state and the list and message timing values. Each value is read through its
    * getter, so overrides and fallbacks are what get stored; for example, an internal brand
    * override is written back as BRAND.
    */
   public void reset()
   {
      MessagingClientOptions options = getMessagingClientOptions();
      boolean isDemo = isDemo();
      ApplicationBrand brand = getBrand();
      String customerIdentifier = getCustomerIdentifier();
      String deviceId = getInternalClientId();
      String mcpAddress = getMcpDeviceAddress();
      boolean voiceNavigation = isVoiceNavigationEnabled();
      String voiceNavigationProductKey = getVoiceNavigationProductKey();
      String coPilot10ProductKey = getCoPilot10ProductKey();
      String prevProductKey = getPreviousVoiceNavigationProductKey();
      String applicationTheme = getApplicationTheme();
      String currentVersion = getNewFeaturesLastVersion();
      PrimaryKey selectedRegion = getSelectedRegionServerKey();
      String softwareVersion = getSoftwareVersion();
      String driverId = getDriverId();
      String coDriverId = getCoDriverId();
      Date correspondenceUpdateTime = getLastCorrespondenceUpdateTime();
      RouteTenderState demoRouteTenderState = getDemoRouteTenderState();
      String oidcClientId = getSingleSignOnClientId();
      String discoveryEndpoint = getDiscoveryEndpoint();
      String pingFedFlowId = getPingFedFlowId();
      String pingFedRedirect = getPingFedRedirect();
      boolean forcePhoneNumberSync = getForcePhoneNumberSync();
      boolean hasMigratedScopedStorage = getHasMigratedScopedStorage();
      boolean skipOverlayPermission = getSkipOverlayPermission();
      String productEnvironmentId = getProductEnvironmentId();
      URI environmentUrl = getProductEnvironmentUrl();
      boolean hasAcceptedPrivacyNotice = getHasAcceptedPrivacyNotice();

      // Nothing is restored unless the clear commit reports success. Each restoring setter then
      // performs its own write.
      final SharedPreferences.Editor editor = getPreferences().edit();
      editor.clear();
      if (editor.commit())
      {
         // Invalid options are skipped because setMessagingClientOptions would ignore them anyway.
         // The customer key, region and server then stay cleared, while setBrand below still
         // rewrites the brand.
         if (options != null && options.areValid())
         {
            setMessagingClientOptions(options);
         }

         setCustomerIdentifier(customerIdentifier);
         setClientId(deviceId);
         setIsDemo(isDemo);
         setBrand(brand);
         setMcpDeviceAddress(mcpAddress);
         setVoiceNavigationEnabled(voiceNavigation);
         setVoiceNavigationProductKey(voiceNavigationProductKey);
         setCoPilot10ProductKey(coPilot10ProductKey);
         setPreviousVoiceNavigationProductKey(prevProductKey);
         setNewFeaturesLastVersion(currentVersion);
         setApplicationTheme(applicationTheme);
         setSelectedRegionServerKey(selectedRegion);
         setSoftwareVersion(softwareVersion);
         setDriverId(driverId);
         setCoDriverId(coDriverId);
         setLastCorrespondenceUpdateTime(correspondenceUpdateTime);
         setDemoRouteTenderState(demoRouteTenderState);
         setSingleSignOnClientId(oidcClientId);
         setDiscoveryEndpoint(discoveryEndpoint);
         setForcePhoneNumberSync(forcePhoneNumberSync);
         setSkipOverlayPermission(skipOverlayPermission);
         setHasMigratedScopedStorage(hasMigratedScopedStorage);
         setPingFedFlowId(pingFedFlowId);
         setPingFedRedirect(pingFedRedirect);
         setProductEnvironmentId(productEnvironmentId);
         setProductEnvironmentUrl(environmentUrl);
         setHasAcceptedPrivacyNotice(hasAcceptedPrivacyNotice);

         _logger.debug("reset all settings (excepting messaging client options) cleared");
      }
   }

   /**
    * Keeps only the brand, the scoped-storage migration flag, the product environment and the
    * force-sync flag across the base-class clear. Returns false and restores nothing when the base
    * reset fails.
    */
   @Override
   public boolean resetAll()
   {
      _logger.info("resetAll called");

      ApplicationBrand brand = getBrand();
      boolean hasMigratedScopedStorage = getHasMigratedScopedStorage();
      String productEnvironmentId = getProductEnvironmentId();
      URI environmentUrl = getProductEnvironmentUrl();
      boolean forcePhoneNumberSync = getForcePhoneNumberSync();

      if (super.resetAll())
      {
         _logger.info("reset all settings cleared");
         setBrand(brand);
         setForcePhoneNumberSync(forcePhoneNumberSync);
         setHasMigratedScopedStorage(hasMigratedScopedStorage);
         setProductEnvironmentId(productEnvironmentId);
         setProductEnvironmentUrl(environmentUrl);

         return true;
      }
      else
      {
         _logger.error("failed to commit for reset all settings cleared");
         return false;
      }
   }

   /**
    * Rewrites the internal client id through setClientId. An empty id is only logged and leaves
    * everything unchanged.
    */
   public void resetExternalClientId()
   {
      String id = getInternalClientId();
      if (id.isEmpty())
      {
         _logger.warn("failed to retrieve internal client id");
      }
      else
      {
         _logger.infoFormat("resetExternalClientId to %s", id);
         setClientId(id);
      }
   }

   /**
    * Blanks the client id and both product environment keys, leaving all other settings in place.
    */
   public void resetEnvironment()
   {
      setClientId("");
      setProductEnvironment(null);
   }

   /**
    * Same as the two-argument form with isReset true: preserved settings are kept and everything
    * else is cleared before merging.
    */
   public void updateUserSettings(Map<String, String> userSettings)
   {
      updateUserSettings(userSettings, true);
   }

   /**
    * reset runs before setValues so that the incoming map overlays the preserved values. When
    * setValues reports success, the MOBILELOGGINGLEVEL setting (default "Info") is applied to file
    * logging, with Info passed as the parser's fallback. Listeners are notified even if setValues
    * fails.
    */
   public void updateUserSettings(Map<String, String> userSettings, boolean isReset)
   {
      if (isReset)
      {
         reset();
      }

      if (setValues(userSettings))
      {
         String mobileLoggingLevel = getValue("MOBILELOGGINGLEVEL", "Info");
         LogManager.updateFileLoggingLevel(EnumParser.readEnum(mobileLoggingLevel, LogMessage.LogLevel.Info));
         _logger.debug("mergeUserSettings Saved");
      }

      notifyConfigurationUpdateListeners();
   }

   /**
    * The homebase store is reset before the new values are written. Unlike updateUserSettings,
    * nothing here notifies listeners.
    */
   public void updateHomebaseSettings(Map<String, String> homebaseSettings)
   {
      _homebaseConfig.resetAll();
      _homebaseConfig.setValues(homebaseSettings);
   }

   private SoftwareVersion readSoftwareVersion()
   {
      Context context = ZenverixApplication.getInstance();
      try
      {
         final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
         if (packageInfo.versionName != null)
         {
            String version = packageInfo.versionName;
            // split takes a regex, so the dot is escaped to split on literal periods.
            final String[] versionArray = version.split("\\.");

            if (versionArray.length >= 4)
            {
               int majorVersion = Integer.parseInt(versionArray[0]);
               int minorVersion = Integer.parseInt(versionArray[1]);
               int patchVersion = Integer.parseInt(versionArray[2]);
               int buildVersion = Integer.parseInt(versionArray[3]);

               return new SoftwareVersion(majorVersion, minorVersion, patchVersion, buildVersion);
            }

            _logger.error("software version incorrect size: " + versionArray.length);
         }
         else
         {
            _logger.error("could not get software version because version name is null");
         }
      }
      catch (PackageManager.NameNotFoundException e)
      {
         _logger.error("error reading software version", e);
      }
      catch (NumberFormatException | PatternSyntaxException ex)
      {
         _logger.error("error trying to parse version: " + ex, ex);
      }

      // Fallback when the package version cannot be read or parsed
      return new SoftwareVersion(9, 9, 9, 9);
   }

   public void setHideAnswered(boolean isHideAnswered)
   {
      _logger.debug("setHideAnswered Saving hide answered " + isHideAnswered);
      SharedPreferences.Editor editor = getPreferences().edit();
      editor.putString(SettingKeys.IS_HIDE_ANSWERED.name(), String.valueOf(isHideAnswered));
      if (editor.commit())
      {
         _logger.debug("setHideAnswered Saved");
      }
   }

   public boolean isHideAnswered()
   {
      return getValue(SettingKeys.IS_HIDE_ANSWERED.name(), false);
   }

   public void setHideCompletedQuantityItems(boolean hide)
   {
      _logger.debug("setHideCompletedQuantityItems Saving hide completed items " + hide);

      SharedPreferences.Editor editor = getPreferences().edit();
      editor.putString(SettingKeys.HIDE_COMPLETED_QUANTITY_ITEMS.name(), String.valueOf(hide));

      if (editor.commit())
      {
         _logger.debug("setHideCompletedQuantityItems Saved");
      }
   }

   public boolean hideCompletedQuantityItems()
   {
      return getValue(SettingKeys.HIDE_COMPLETED_QUANTITY_ITEMS.name(), false);
   }

   /**
    * Stored as the brand's integer code. getBrand prefers an internal override, so saving here has
    * no visible effect while one is set.
    */
   public void setBrand(ApplicationBrand brand)
   {
      _logger.debug("Saving brand " + brand.toString() + "(" + brand.toInteger() + ")");
      SharedPreferences.Editor editor = getPreferences().edit();
      editor.putString(SettingKeys.BRAND.name(), String.valueOf(brand.toInteger()));
      if (editor.commit())
      {
         _logger.debug("Brand saved");
      }
   }

   /**
    * Falls back to the stored integer code, using the default brand's code when nothing is stored,
    * then converts it back with fromInteger.
    */
   public ApplicationBrand getBrand()
   {
      ApplicationBrand overridden = _internalConfig.getBrand();
      if (overridden != null)
      {
         return overridden;
      }

      return ApplicationBrand.fromInteger(
            getValue(SettingKeys.BRAND.name(), ApplicationBrand.getDefaultBrand().toInteger()));
   }

   /**
    * Null becomes an empty string so the key always holds text. The CoPilot10 and previous product
    * key setters do the same.
    */
   public void setVoiceNavigationProductKey(String productKey)
   {
      if (productKey == null)
      {
         productKey = "";
      }

      _logger.debug("Saving voice navigation product key " + productKey.toString());
      SharedPreferences.Editor editor = getPreferences().edit();
      editor.putString(SettingKeys.VOICE_NAVIGATION_KEY.name(), productKey);
      if (editor.commit())
      {
         _logger.debug("Voice navigation product key saved");
      }
   }

   public void setCoPilot10ProductKey(String productKey)
   {
      if (productKey == null)
      {
         productKey = "";
      }

      _logger.debug("Saving CoPilot10 product key " + productKey.toString());
      SharedPreferences.Editor editor = getPreferences().edit();
      editor.putString(SettingKeys.COPILOT10_KEY.name(), productKey);
      if (editor.commit())
      {
         _logger.debug("CoPilot10 product key saved");
      }
   }

   /**
    * Null is ignored and keeps the previous value instead of clearing it. The SSO client id and
    * the PingFed setters below behave the same, so an empty string is the only way to blank them.
    */
   public void setDiscoveryEndpoint(String endpoint)
   {
      if (endpoint == null)
      {
         return;
      }

      _logger.debugFormat("Saving SSO discovery endpoint %s", endpoint);

      SharedPreferences.Editor editor = getPreferences().edit();
      editor.putString(SettingKeys.OIDC_DISCOVERY_ENDPOINT.name(), endpoint);
      editor.commit();
   }

   public String getDiscoveryEndpoint()
   {
      return getValue(SettingKeys.OIDC_DISCOVERY_ENDPOINT.name(), "");
   }

   public void setSingleSignOnClientId(String clientId)
   {
      if (clientId == null)
      {
         return;
      }

      _logger.debugFormat("Saving SSO client id %s", clientId);

      SharedPreferences.Editor editor = getPreferences().edit();
      editor.putString(SettingKeys.OIDC_CLIENT_ID.name(), clientId);
      editor.commit();
   }

   public String getSingleSignOnClientId()
   {
      return getValue(SettingKeys.OIDC_CLIENT_ID.name(), "");
   }

   public void setPingFedFlowId(String flowId)
   {
      if (flowId == null)
      {
         return;
      }

      _logger.debugFormat("Saving PingFed flow id %s", flowId);

      SharedPreferences.Editor editor = getPreferences().edit();
      editor.putString(SettingKeys.PINGFED_FLOW_ID.name(), flowId);
      editor.commit();
   }

   public String getPingFedFlowId()
   {
      return getValue(SettingKeys.PINGFED_FLOW_ID.name(), "");
   }

   public void setPingFedRedirect(String redirect)
   {
      if (redirect == null)
      {
         return;
      }

      _logger.debugFormat("Saving PingFed redirect %s", redirect);

      SharedPreferences.Editor editor = getPreferences().edit();
      editor.putString(SettingKeys.PINGFED_REDIRECT.name(), redirect);
      editor.commit();
   }

   public String getPingFedRedirect()
   {
      return getValue(SettingKeys.PINGFED_REDIRECT.name(), "");
   }

   public String getVoiceNavigationProductKey()
   {
      return getValue(SettingKeys.VOICE_NAVIGATION_KEY.name(), "");
   }

   public String getCoPilot10ProductKey()
   {
      return getValue(SettingKeys.COPILOT10_KEY.name(), "");
   }

   public void setPreviousVoiceNavigationProductKey(String productKey)
   {
      if (productKey == null)
      {
         productKey = "";
      }

      _logger.debug("Saving previous voice navigation product key " + productKey.toString());
      SharedPreferences.Editor editor = getPreferences().edit();
      editor.putString(SettingKeys.PREV_VOICE_NAVIGATION_KEY.name(), productKey);
      if (editor.commit())
      {
         _logger.debug("Previous voice navigation product key saved");
      }
   }

   public String getPreviousVoiceNavigationProductKey()
   {
      return getValue(SettingKeys.PREV_VOICE_NAVIGATION_KEY.name(), "");
   }

   /**
    * The stored text is trimmed first. Blank or missing text yields null; otherwise
    * android.net.Uri parses it.
    */
   public Uri getRmvUri()
   {
      String url = getValue("RMVURL", "").trim();
      return url.isEmpty() ? null : Uri.parse(url);
   }

   /**
    * Forwarded unchanged to the internal configuration, whose non-null server URL and region take
    * precedence in getCustomerServer and getRegion.
    */
   public void setCustomerServerOverride(String url, String region, String pkey)
   {
      _internalConfig.setCustomerServerOverride(url, region, pkey);
   }

   public void setRegionOverride(String region)
   {
      _internalConfig.setRegionOverride(region);
   }

   /**
    * Duplicates are allowed, and each remove call drops only one occurrence.
    */
   public void addConfigurationUpdateListener(ConfigurationUpdateListener listener)
   {
      _configurationUpdateListeners.add(listener);
   }

   public void removeConfigurationUpdateListener(ConfigurationUpdateListener listener)
   {
      _configurationUpdateListeners.remove(listener);
   }

   /**
    * Iterates the live list, so a listener must not add or remove listeners inside
    * configurationUpdated, or the ArrayList iterator throws ConcurrentModificationException.
    */
   private void notifyConfigurationUpdateListeners()
   {
      for (ConfigurationUpdateListener listener : _configurationUpdateListeners)
      {
         listener.configurationUpdated();
      }
   }

   public boolean getHasAcceptedPrivacyNotice()
   {
      return getValue(SettingKeys.HAS_ACCEPTED_PRIVACY_NOTICE.name(), false);
   }

   public void setHasAcceptedPrivacyNotice(boolean hasAcceptedPrivacyNotice)
   {
      getPreferences().edit()
            .putString(SettingKeys.HAS_ACCEPTED_PRIVACY_NOTICE.name(), String.valueOf(hasAcceptedPrivacyNotice))
            .commit();
   }

   /**
    * The holder's static field is initialized only when getInstance first touches it, giving one
    * lazily built instance without locking.
    */
   private static final class Singleton
   {
      private static final ConfigurationManager instance = new ConfigurationManager();

      private Singleton()
      {
      }
   }

   /**
    * Declared after the holder but initialized with the outer class, before any instance exists.
    */
   private static final ILog _logger = LogManager.getLogger("ConfigurationManager");
   private static final int VERSION_SIZE = 4;
   private static final String CLASSES_DEX_NAME = "classes.dex";
   private static final String CONFIGURATION_NAME = "Configuration";

   /**
    * Each constant's name() is the stored preference key, so renaming a constant orphans values
    * already saved under the old name.
    */
   private enum SettingKeys
   {
      HOMEBASE_SERVER,
      CUSTOMER_PKEY,
      REGION,
      CUSTOMER_SERVER,
      SOFTWARE_VERSION,
      NEW_FEATURES_LAST_VERSION,
      PHONE_NUMBER,
      AUTOEXECUTEROUTE,
      TRACING,
      IS_DEMO,
      IS_HIDE_ANSWERED,
      HIDE_COMPLETED_QUANTITY_ITEMS,
      BRAND,
      MCP_ADDRESS,
      VOICE_NAVIGATION_KEY,
      PREV_VOICE_NAVIGATION_KEY,
      APPLICATION_THEME,
      IS_SHARED_ROUTE,
      SHARE_ORIGIN,
      SELECTED_REGION,
      DRIVER_ID,
      LAST_CORRESPONDENCE_UPDATE_TIME,
      LAST_VIEWED_CORRESPONDENCE_LIST_POSITION,
      LAST_VIEWED_CORRESPONDENCE_LIST_OFFSET,
      COPILOT10_KEY,
      DEMO_ROUTE_TENDER_STATE,
      CO_DRIVER_ID,
      OIDC_AUTH_STATE,
      OIDC_DISCOVERY_ENDPOINT,
      OIDC_CLIENT_ID,
      FORCE_PHONE_NUMBER_SYNC,
      SKIP_OVERLAY_PERMISSION,
      HAS_MIGRATED_SCOPED_STORAGE,

      PINGFED_FLOW_ID,
      PINGFED_REDIRECT,
      LAST_MESSAGE_SEND_TIME,

      CUSTOMER_ID,
      COPILOT_TENANT_ID,
      ENABLE_VOICE_NAVIGATION,
      MOBILE_ENVIRONMENT_ID,
      PRODUCT_ENVIRONMENT_ID,
      PRODUCT_ENVIRONMENT_URL,
      NEXT_MESSAGE_SCHEDULE_TIME,
      HAS_ACCEPTED_PRIVACY_NOTICE
   }

   /**
    * Called on the updating thread after every updateUserSettings, whether or not the merge
    * succeeded.
    */
   public interface ConfigurationUpdateListener
   {
      void configurationUpdated();
   }
}
