package com.zenverix.mobile.base.entities;

import java.util.HashMap;
import java.util.Map;

/**
 * The Class ConfigOptions.
 */
public class ConfigOptions
{
   /**
    * Starts as an empty map, so the getter returns non-null unless a caller sets null.
    */
   private Map<String, String>        _homebaseSettings = new HashMap<String, String>();
   private boolean                    _isTracingEnabled = false;
   private boolean                    _isVoiceNavigationEnabled = false;
   private String                     _voiceNavigationProductKey;
   private String                     _coPilot10ProductKey;
   /**
    * Null until set; callers of getMessagingClientOptions must handle null.
    */
   private MessagingClientOptions     _messagingClientOptions = null;
   /**
    * Null until set.
    */
   private String _customerId;
   private String _singleSignOnClientId;
   private String _discoveryEndpoint;
   private String _pingFedFlowId;
   private String _pingFedRedirect;

   public MessagingClientOptions getMessagingClientOptions()
   {
      return _messagingClientOptions;
   }

   public void setMessagingClientOptions(final MessagingClientOptions messagingClientOptions)
   {
      _messagingClientOptions = messagingClientOptions;
   }

   /**
    * Getter for isTracingEnabled.
    *
    * @return the _isTracingEnabled
    */
   public boolean isTracingEnabled()
   {
      return this._isTracingEnabled;
   }

   /**
    * Setter for isTracingEnabled.
    *
    * @param tracingEnabled the _isTracingEnabled property to set
    */
   public void setTracingEnabled(final boolean tracingEnabled)
   {
      this._isTracingEnabled = tracingEnabled;
   }

   /**
    * Getter for isVoiceNavigationEnabled.
    *
    * @return the _isVoiceNavigationEnabled
    */
   public boolean isVoiceNavigationEnabled()
   {
      return _isVoiceNavigationEnabled;
   }

   /**
    * Setter for isVoiceNavigationEnabled.
    *
    * @param voiceNavigationEnabled the _isVoiceNavigationEnabled property to set
    */
   public void setVoiceNavigationEnabled(final boolean voiceNavigationEnabled)
   {
      _isVoiceNavigationEnabled = voiceNavigationEnabled;
   }

   /**
    * Get the voice navigation product key.
    * 
    * @return the voice navigation product key
    */
   public String getVoiceNavigationProductKey()
   {
      return _voiceNavigationProductKey;
   }

   /**
    * Set the voice navigation product key.
    * 
    * @param productKey the voice navigation product key to set
    */
   public void setVoiceNavigationProductKey(final String productKey)
   {
      _voiceNavigationProductKey = productKey;
   }

   /**
    * Get the CoPilot Turn-By-Turn 10.0 product key.
    * 
    * @return the CoPilot Turn-By-Turn 10.0 product key
    */
   public String getCoPilot10ProductKey()
   {
         return _coPilot10ProductKey;
   }

   /**
    * Set the CoPilot Turn-By-Turn 10.0 product key.
    * 
    * @param productKey the CoPilot Turn-By-Turn 10.0 product key to set
    */
   public void setCoPilot10ProductKey(final String productKey)
   {
      _coPilot10ProductKey = productKey;
   }

   /**
    * Getter for homebaseSettings.
    *
    * @return the _homebaseSettings
    */
   public Map<String, String> getHomebaseSettings()
   {
      // Returns the stored map itself, so changes a caller makes to it show up here.
      return this._homebaseSettings;
   }

   /**
    * Setter for homebaseSettings.
    *
    * @param homebaseSettings the _homebaseSettings property to set
    */
   public void setHomebaseSettings(final Map<String, String> homebaseSettings)
   {
      // Stores the given map without copying, so later changes by the caller are visible here.
      this._homebaseSettings = homebaseSettings;
   }

   public String getCustomerIdentifier()
   {
      return _customerId;
   }

   public void setCustomerIdentifier(String customerId)
   {
      _customerId = customerId;
   }

   public String getSingleSignOnClientId()
   {
      return _singleSignOnClientId;
   }

   public void setSingleSignOnClientId(String singleSignOnClientId)
   {
      _singleSignOnClientId = singleSignOnClientId;
   }

   public String getDiscoveryEndpoint()
   {
      return _discoveryEndpoint;
   }

   public void setDiscoveryEndpoint(String discoveryEndpoint)
   {
      _discoveryEndpoint = discoveryEndpoint;
   }

   public String getPingFedFlowId()
   {
      return _pingFedFlowId;
   }

   public void setPingFedFlowId(String pingFedFlowId)
   {
      _pingFedFlowId = pingFedFlowId;
   }

   public String getPingFedRedirect()
   {
      return _pingFedRedirect;
   }

   public void setPingFedRedirect(String pingFedRedirect)
   {
      _pingFedRedirect = pingFedRedirect;
   }
}
