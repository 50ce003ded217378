/*
 * Holds the configuration a Homebase server sends and moves it between three forms: values set
 * from parsed XML, a compact binary form written by stream and read back by parse, and the
 * ConfigOptions built by toConfigOptions. stream and parse agree on one field order: host, port,
 * region, tracing flag, voice navigation key, a counted run of settings pairs, then four single
 * sign-on strings. parse accepts input that stops after the voice navigation key or after the
 * settings, and leaves the later fields at their defaults. Brand, customer data, email, the voice
 * navigation flag and the CoPilot10 key never enter the binary form.
 */
package com.zenverix.mobile.base.messaging.homebase.entities;

import com.zenverix.mobile.base.entities.ApplicationBrand;
import com.zenverix.mobile.base.entities.ConfigOptions;
import com.zenverix.mobile.base.entities.MessagingClientOptions;
import com.zenverix.mobile.base.messaging.homebase.NetworkDataInputStream;
import com.zenverix.mobile.base.messaging.homebase.NetworkDataOutputStream;

import java.io.EOFException;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HomebaseConfigResponse extends HomebaseMessage
{
	/**
	 * Stays null until set; stream writes a null URI as an empty host string and port -1.
	 */
	private URI _accessUri = null;
	private String _regionId;
	private boolean _tracing = false;
	/**
	 * Starts empty, so an unset key streams as an empty string.
	 */
	private String _voiceNavigationProductKey = "";
	private String _coPilot10ProductKey = "";
	private boolean _enableVoiceNavigation;
        private String _emailAddress = "";
	private String _customerDescription;
	private long _customerEntityKey;
	private String _customerId;
	/**
	 * These four strings keep their empty defaults when parse finds nothing left after the
	 * settings.
	 */
	private String _singleSignOnClientId = "";
	private String _discoveryEndpoint = "";
	private String _pingFedFlowId = "";
	private String _pingFedRedirect = "";
	/**
	 * Defaults to Zenverix. toString dereferences it, so it must not be set to null.
	 */
	private ApplicationBrand _brand = ApplicationBrand.Zenverix;
	/**
	 * parse replaces it with a new map, but the getter and setter share the reference, so outside
	 * edits reach stream and toConfigOptions.
	 */
	private Map<String, String> _homebaseSettings = new HashMap<String, String>();
	
	public HomebaseConfigResponse()
	{
		super(HomebaseMessageType.ConfigurationResponse);
	}

	public URI getURI()
	{
		return _accessUri;
	}

	public void setURI(URI accessUri)
	{
		_accessUri = accessUri;
	}

	public String getRegionId()
	{
		return _regionId;
	}

	public void setRegionId(String regionId)
	{
		_regionId = regionId;
	}

	public boolean isTracing()
	{
		return _tracing;
	}

	public void setTracing(boolean tracing)
	{
		_tracing = tracing;
	}

    public String getEmailAddress()
    {
        return _emailAddress;
    }

    public void setEmailAddress(String emailAddress)
    {
      _emailAddress = emailAddress;
    }

	public boolean isVoiceNavigationEnabled()
	{
		return _enableVoiceNavigation;
	}
	
	public void setVoiceNavigationEnabled(boolean isVoiceNavigationEnabled)
	{
		_enableVoiceNavigation = isVoiceNavigationEnabled;		
	}

	public String getVoiceNavigationProductKey()
	{
		return _voiceNavigationProductKey;
	}
	
	public void setVoiceNavigationProductKey(String voiceNavigationProductKey)
	{
		_voiceNavigationProductKey = voiceNavigationProductKey;
	}
	
	public String getCoPilot10ProductKey()
	{
		return _coPilot10ProductKey;
	}

	public void setCoPilot10ProductKey(String coPilot10ProductKey)
	{
		_coPilot10ProductKey = coPilot10ProductKey;
	}
	
	@Override
	public void stream(NetworkDataOutputStream stream) throws IOException
	{
		// Base class data goes first; the fields below follow in the exact order parse reads them.
		super.stream(stream);

		stream.writeString(getSchemeAndHost(getURI()));
		stream.writeInt(getPort(getURI()));
		stream.writeString(getRegionId());
		stream.writeBoolean(_tracing);
		stream.writeString(_voiceNavigationProductKey);
		// The count tells parse how many key/value string pairs follow.
		stream.writeInt(_homebaseSettings.size());
		for (Map.Entry<String, String> hbSetting : _homebaseSettings.entrySet()){
			stream.writeString(hbSetting.getKey());
			stream.writeString(hbSetting.getValue());
		}
		stream.writeString(_singleSignOnClientId);
		stream.writeString(_discoveryEndpoint);
		stream.writeString(_pingFedFlowId);
		stream.writeString(_pingFedRedirect);
	}

	@Override
	public void parse(NetworkDataInputStream stream) throws IOException
	{
		// These four reads are unconditional, unlike the sections after them. The address text is
		// rebuilt with a trailing slash and passed to MessagingClientOptions.valueOf, whose result
		// becomes the access URI.
		_accessUri = MessagingClientOptions.valueOf(String.format(Locale.US, "%s:%d/", stream.readString(), stream.readInt()));
		_regionId = stream.readString();
		_tracing = stream.readBoolean();
		_voiceNavigationProductKey = stream.readString();
		
		try
		{
			int homeBaseSettingLength = 0;
			// When no bytes remain, the count stays 0 and the map ends up empty.
			if (stream.available() > 0){
				homeBaseSettingLength = stream.readInt();
			}
			
			// A negative count makes the HashMap constructor throw IllegalArgumentException, which
			// propagates out of parse.
			_homebaseSettings = new HashMap<String, String>(homeBaseSettingLength);
						
			// If the stream ends part-way through, the EOFException handler drops the pairs
			// already read, so a count of 3 with one pair present yields an empty map.
			for (int i = 0; i < homeBaseSettingLength; ++i)
			{
				_homebaseSettings.put(stream.readString(), stream.readString());
			}
		}
		catch(EOFException ex) 
		{
			//Reached the end of the stream, assume there aren't any home base settings in the stream
			_homebaseSettings = new HashMap<String, String>();
		}

		// The single sign-on settings follow the settings and are optional as well.
		if (stream.available() > 0)
		{
			// Read as a group once any byte remains after the settings.
			_singleSignOnClientId = stream.readString();
			_discoveryEndpoint = stream.readString();
			_pingFedFlowId = stream.readString();
			_pingFedRedirect = stream.readString();
		}
	}
	
	public ConfigOptions toConfigOptions()
	{
		ConfigOptions configOptions = new ConfigOptions();
		// Brand and customer entity key come only from setters, because parse never reads them.
		configOptions.setMessagingClientOptions(new MessagingClientOptions(getURI(), getCustomerEntityKey(), _regionId, getBrand()));
		configOptions.setTracingEnabled(_tracing);
		configOptions.setVoiceNavigationProductKey(_voiceNavigationProductKey);
		configOptions.setCoPilot10ProductKey(_coPilot10ProductKey);
		configOptions.setHomebaseSettings(_homebaseSettings);
		configOptions.setSingleSignOnClientId(_singleSignOnClientId);
		configOptions.setDiscoveryEndpoint(_discoveryEndpoint);
		configOptions.setPingFedFlowId(_pingFedFlowId);
		configOptions.setPingFedRedirect(_pingFedRedirect);
		return configOptions;
	}
	
	public static String getSchemeAndHost(URI uri)
	{
		// A null URI gives an empty string; otherwise only the scheme and host are kept.
		return (uri == null)
			? "" : String.format(Locale.US, "%s://%s", uri.getScheme(), uri.getHost());
	}
	
	public static int getPort(URI uri)
	{
		return (uri == null) ? -1 : uri.getPort();		
	}

	public ApplicationBrand getBrand()
	{
		return _brand;
	}

	public void setBrand(ApplicationBrand brand)
	{
		_brand = brand;
	}
	
	public Map<String, String> getHomebaseSettings() {
		return _homebaseSettings;
	}
	
	public void setHomebaseSettings(Map<String, String> homebaseSettings) {
		_homebaseSettings = homebaseSettings;
	}

	public void setCustomerEntityKey(long customerEntityKey)
	{
		_customerEntityKey = customerEntityKey;
	}

    public String getCustomerDescription()
    {
      return _customerDescription;
    }

    public void setCustomerDescription(String customerDescription)
    {
      _customerDescription = customerDescription;
    }

    public String getCustomerIdentifier()
    {
      return _customerId;
    }

    public void setCustomerIdentifier(String customerId)
    {
      this._customerId = customerId;
    }

	public long getCustomerEntityKey()
	{
		return _customerEntityKey;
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
	@Override
	public String toString() {
		return "HomebaseConfigResponse [_accessUri=" + _accessUri + ", _regionId=" + _regionId + ", _tracing=" + _tracing
			+ ", _emailAddress=" + _emailAddress + ", _voiceNavigationProductKey=" + _voiceNavigationProductKey + ", _brand=" + _brand.toString()
			+ ", _customerId=" + _customerId + "]";
	}
}
