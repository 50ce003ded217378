/*
 * Groups the XML element names the message reader matches, with one nested interface per element
 * type it reads. HomebaseMessageReader implements this interface so it can name the nested groups
 * directly.
 */
package com.zenverix.mobile.base.messaging.homebase.io;

public interface HomebaseMessagingEntityTags
{
	interface SystemTypeTags
	{
		/**
		 * Matched with XmlPullParser.require, which compares names exactly, while the other names
		 * here are compared with equalsIgnoreCase.
		 */
		public static final String STRING_TAG = "string";
	}
    /**
     * The item, key and value wrappers of a serialized dictionary such as HomebaseSettings.
     */
    interface CollectionTags
    {
        public static final String KEY_TAG = "key";
        public static final String VALUE_TAG = "value";
        public static final String ITEM_TAG = "item";
    }  	
    interface HomebaseMessageHeaderTags
	{
		/**
		 * AppType is recognised only so that it can be skipped.
		 */
		public static final String APP_TYPE_TAG = "AppType";
		public static final String EVENT_TYPE_TAG = "EventType";
		public static final String ID_TAG = "Id";
	}
	
	interface HomebaseMessageTags
	{
		public static final String HEADER_TAG = "Header";
	}
	
	/**
	 * START_TAG names the root element, and extending HomebaseMessageTags makes HEADER_TAG
	 * reachable through each message group.
	 */
	interface HomebaseConfigResponseTags extends HomebaseMessageTags
	{
		public static final String ACCESS_URI_TAG = "AccessUri";
		/**
		 * The reader skips DeviceId.
		 */
		public static final String DEVICE_ID_TAG="DeviceId";
		public static final String REGION_ID_TAG = "RegionId";
		public static final String TRACING_TAG = "Tracing";
		public static final String START_TAG = "HomebaseConfigResponse";
		public static final String VOICE_NAVIGATION_KEY_TAG = "VoiceNavigationProductKey";
		public static final String COPILOT10_KEY_TAG = "CoPilot10ProductKey";
		public static final String BRAND_TAG = "Brand";
		public static final String ENABLE_VOICE_NAVIGATION_TAG = "EnableVoiceNavigation";
		public static final String HOMEBASE_SETTINGS_TAG = "HomebaseSettings";
		public static final String CUSTOMER_ENTITYKEY_TAG = "CustomerEntityKey";
    public static final String CUSTOMER_DESCRIPTION_TAG = "CustomerDescription";
    public static final String CUSTOMER_IDENTIFIER_TAG = "CustomerIdentifier";
    public static final String SINGLE_SIGN_ON_CLIENT_ID_TAG = "SingleSignOnClientId";
    public static final String DISCOVERY_ENDPOINT_TAG = "DiscoveryEndpoint";
    public static final String PING_FED_FLOW_ID_TAG = "PingFedFlowId";
    public static final String PING_FED_REDIRECT_TAG = "PingFedRedirect";

	}

  interface HomebaseUsageResponseTags extends HomebaseMessageTags
  {
    public static final String START_TAG = "HomebaseUsageResponse";

    public static final String ACTIVE_CUSTOMER_TAG = "ActiveCustomer";
  }

  interface HomebaseMobileUpgradeResponseTags extends HomebaseMessageTags
  {
    public static final String START_TAG = "HomebaseMobileUpgradeResponse";

    public static final String MOBILE_UPGRADE_URL_TAG = "MobileUpgradeUrl";
  }
}
