/*
 * Turns an XML stream into one of three response messages by walking a single pull parser held by
 * the instance. readMessage scans the top level and hands the parser to a per-message reader
 * chosen by a case-insensitive match on the element name. Each reader loops over child start tags
 * with nextTag, fills the message through its setters, and delegates to readHomebaseMessageHeader,
 * safeNextText, readSerializableDictionary or ignoreTag. Every helper must leave the parser on the
 * END_TAG of the element it was given, because the loops and the closing require checks depend on
 * that. Since the parser is shared state, calls on one instance must not overlap.
 */
package com.zenverix.mobile.base.messaging.homebase.io;

import android.util.Xml;

import com.zenverix.mobile.base.entities.ApplicationBrand;
import com.zenverix.mobile.base.messaging.homebase.entities.HomebaseConfigResponse;
import com.zenverix.mobile.base.messaging.homebase.entities.HomebaseMessage;
import com.zenverix.mobile.base.messaging.homebase.entities.HomebaseMessageHeader;
import com.zenverix.mobile.base.messaging.homebase.entities.HomebaseMessageType;
import com.zenverix.mobile.base.messaging.homebase.entities.HomebaseMobileUpgradeResponse;
import com.zenverix.mobile.base.messaging.homebase.entities.HomebaseUsageResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HomebaseMessageReader implements HomebaseMessagingEntityTags
{
	/**
	 * Reused by every readMessage call; setInput resets it for each new stream.
	 */
	private final XmlPullParser _parser = Xml.newPullParser();
	
	/**
	 * Checked wrapper for any exception raised while reading, runtime ones included.
	 */
	public static class HomebaseMessageReaderException extends Exception
	{
		private static final long serialVersionUID = -4307364296537430211L;
		public HomebaseMessageReaderException(Exception ex)
		{
			super(ex);
		}
	}
	
	public HomebaseMessage readMessage(InputStream is) throws HomebaseMessageReaderException
	{
		// A null charset leaves encoding detection to the parser.
		return readMessage(is, null);
	}
	
	public HomebaseMessage readMessage(InputStream is, String inCharset) throws HomebaseMessageReaderException
	{
		HomebaseMessage message = null;
		
		try
		{
			// Set up the xml input stream
			_parser.setInput(is, inCharset);
			_parser.require(XmlPullParser.START_DOCUMENT, null, null);
			
			// Runs until END_DOCUMENT. A recognised root element is consumed whole by its reader
			// and any other element is skipped, so the result is null when the root matches none
			// of the three start tags.
			for (int event; XmlPullParser.END_DOCUMENT != (event = _parser.next());)
			{
				final String tag = _parser.getName();
				if (HomebaseConfigResponseTags.START_TAG.equalsIgnoreCase(tag))
				{
					message = readHomebaseConfigResponse(tag);
				}
				else if (HomebaseUsageResponseTags.START_TAG.equalsIgnoreCase(tag))
				{
					message = readHomebaseUsageResponse(tag);
				}
                else if (HomebaseMobileUpgradeResponseTags.START_TAG.equalsIgnoreCase(tag))
                {
                  message = readHomebaseMobileUpgradeResponse(tag);
                }
                else
				{
					ignoreTag(tag);
				}
			}
			
			_parser.require(XmlPullParser.END_DOCUMENT, null, null);
		}
		catch (Exception ex)
		{
			// Every failure, from malformed XML to a bad URI or number in a field, leaves as this
			// one exception, and no partial message is returned.
			throw new HomebaseMessageReaderException(ex);
		}
				
		return message;
	}
	
	private HomebaseConfigResponse readHomebaseConfigResponse(String tag) throws XmlPullParserException, IOException
	{
		HomebaseConfigResponse message = new HomebaseConfigResponse();
				
		_parser.require(XmlPullParser.START_TAG, null, tag);
		
		// After skipping whitespace, nextTag returns START_TAG for the next child or END_TAG at
		// this element's close, which ends the loop. Other text directly between children makes it
		// throw.
		for (int event; XmlPullParser.START_TAG == (event = _parser.nextTag());)
		{
			final String t = _parser.getName();
			if (HomebaseMessageTags.HEADER_TAG.equalsIgnoreCase(t))
			{
				message.setHeader(readHomebaseMessageHeader(t));
			}
			else if (HomebaseConfigResponseTags.REGION_ID_TAG.equalsIgnoreCase(t))
			{
				message.setRegionId(safeNextText());
			}
			else if (HomebaseConfigResponseTags.DEVICE_ID_TAG.equalsIgnoreCase(t))
			{
				// <deviceID> is discarded
				ignoreTag(t);
			}
			else if (HomebaseConfigResponseTags.TRACING_TAG.equalsIgnoreCase(t))
			{
				// Only the text true, in any case, sets tracing; any other text, including an
				// empty element, gives false.
				message.setTracing(Boolean.valueOf(safeNextText()));
			}
			else if (HomebaseConfigResponseTags.ACCESS_URI_TAG.equalsIgnoreCase(t))
			{
				// URI.create throws IllegalArgumentException on bad syntax, and readMessage wraps
				// it.
				message.setURI(URI.create(safeNextText()));
			}
			else if (HomebaseConfigResponseTags.BRAND_TAG.equalsIgnoreCase(t))
			{
				message.setBrand(ApplicationBrand.fromString(safeNextText()));
            }
			else if (HomebaseConfigResponseTags.ENABLE_VOICE_NAVIGATION_TAG.equalsIgnoreCase(t))
			{
				message.setVoiceNavigationEnabled(Boolean.parseBoolean(safeNextText()));
			}
			else if (HomebaseConfigResponseTags.VOICE_NAVIGATION_KEY_TAG.equalsIgnoreCase(t))
			{
				message.setVoiceNavigationProductKey(safeNextText());
			}
			else if (HomebaseConfigResponseTags.COPILOT10_KEY_TAG.equalsIgnoreCase(t))
			{
				message.setCoPilot10ProductKey(safeNextText());
			}
			else if (HomebaseConfigResponseTags.HOMEBASE_SETTINGS_TAG.equalsIgnoreCase(t))
			{
				message.setHomebaseSettings(readSerializableDictionary(t));
			}
			else if (HomebaseConfigResponseTags.CUSTOMER_ENTITYKEY_TAG.equalsIgnoreCase(t))
			{
				// Long.valueOf throws NumberFormatException for non-numeric text, which fails the
				// whole message.
				message.setCustomerEntityKey(Long.valueOf(safeNextText()));
			}
			else if (HomebaseConfigResponseTags.CUSTOMER_DESCRIPTION_TAG.equalsIgnoreCase(t))
			{
			  message.setCustomerDescription(safeNextText());
			}
			else if (HomebaseConfigResponseTags.CUSTOMER_IDENTIFIER_TAG.equalsIgnoreCase(t))
			{
			  message.setCustomerIdentifier(safeNextText());
			}
			else if (HomebaseConfigResponseTags.SINGLE_SIGN_ON_CLIENT_ID_TAG.equalsIgnoreCase(t))
			{
			  message.setSingleSignOnClientId(safeNextText());
			}
			else if (HomebaseConfigResponseTags.DISCOVERY_ENDPOINT_TAG.equalsIgnoreCase(t))
			{
			  message.setDiscoveryEndpoint(safeNextText());
			}
			else if (HomebaseConfigResponseTags.PING_FED_FLOW_ID_TAG.equalsIgnoreCase(t))
			{
			  message.setPingFedFlowId(safeNextText());
			}
			else if (HomebaseConfigResponseTags.PING_FED_REDIRECT_TAG.equalsIgnoreCase(t))
			{
			  message.setPingFedRedirect(safeNextText());
			}
			else
			{
				// Some messages may be returned that we wouldn't know how to handle
				ignoreTag(t);
			}
		}
		
		// Confirms the loop stopped on this element's own closing tag.
		_parser.require(XmlPullParser.END_TAG, null, tag);
		
		return message;
	}

	private HomebaseUsageResponse readHomebaseUsageResponse(String tag) throws XmlPullParserException, IOException
  {
    HomebaseUsageResponse message = new HomebaseUsageResponse();

    _parser.require(XmlPullParser.START_TAG, null, tag);

    for (int event; XmlPullParser.START_TAG == (event = _parser.nextTag());)
    {
      final String t = _parser.getName();
      if (HomebaseMessageTags.HEADER_TAG.equalsIgnoreCase(t))
      {
        message.setHeader(readHomebaseMessageHeader(t));
      }
      else if (HomebaseUsageResponseTags.ACTIVE_CUSTOMER_TAG.equalsIgnoreCase(t))
      {
        message.setActiveCustomer(Boolean.valueOf(safeNextText()));
      }
      else
      {
        // Some messages may be returned that we wouldn't know how to handle
        ignoreTag(t);
      }
    }

    _parser.require(XmlPullParser.END_TAG, null, tag);

    return message;
  }

  private HomebaseMobileUpgradeResponse readHomebaseMobileUpgradeResponse(String tag) throws XmlPullParserException, IOException
  {
    HomebaseMobileUpgradeResponse message = new HomebaseMobileUpgradeResponse();

    _parser.require(XmlPullParser.START_TAG, null, tag);

    for (int event; XmlPullParser.START_TAG == (event = _parser.nextTag());)
    {
      final String t = _parser.getName();
      if (HomebaseMessageTags.HEADER_TAG.equalsIgnoreCase(t))
      {
        message.setHeader(readHomebaseMessageHeader(t));
      }
      else if (HomebaseMobileUpgradeResponseTags.MOBILE_UPGRADE_URL_TAG.equalsIgnoreCase(t))
      {
        message.setMobileUpgradeUrl(safeNextText());
      }
      else
      {
        // Some messages may be returned that we wouldn't know how to handle
        ignoreTag(t);
      }
    }

    _parser.require(XmlPullParser.END_TAG, null, tag);

    return message;
  }

	/**
	 * Reads the header element. AppType and unknown children are skipped, and fields missing from
	 * the XML are left unset.
	 */
	private HomebaseMessageHeader readHomebaseMessageHeader(String tag) throws XmlPullParserException, IOException
	{
		HomebaseMessageHeader header = new HomebaseMessageHeader();
		
		_parser.require(XmlPullParser.START_TAG, null, tag);
		
		for (int event; XmlPullParser.START_TAG == (event = _parser.nextTag());)
		{
			final String t = _parser.getName();
			if (HomebaseMessageHeaderTags.APP_TYPE_TAG.equalsIgnoreCase(t))
			{
				// <appType> is discarded
				ignoreTag(t);
			}
			else if (HomebaseMessageHeaderTags.EVENT_TYPE_TAG.equalsIgnoreCase(t))
			{
				header.setType(HomebaseMessageType.valueOf(safeNextText()));
			}
			else if (HomebaseMessageHeaderTags.ID_TAG.equalsIgnoreCase(t))
			{
				// Integer.valueOf rejects non-integer text with NumberFormatException.
				header.setId(Integer.valueOf(safeNextText()));
			}
			else
			{
				// Some messages may be returned that we wouldn't know how to handle
				ignoreTag(t);
			}
		}
		
		_parser.require(XmlPullParser.END_TAG, null, tag);
		
		return header;
	}
	
	private String safeNextText() throws XmlPullParserException, IOException
	{
		// nextText reads the element's text and throws if the element contains child elements.
		String nextText = _parser.nextText();
		
		// If nextText did not end on an END_TAG, this steps forward once so the caller's next
		// nextTag starts from the element's close.
		if(_parser.getEventType() != XmlPullParser.END_TAG)
		{
			_parser.nextTag();
		}
		
		return nextText;
	}
	
	private void ignoreTag(String tag) throws XmlPullParserException, IOException
	{
		_parser.require(XmlPullParser.START_TAG, null, tag);
		
		// Depth counts open elements from the given start tag. For <a><b/><c>x</c></a>, b opens to
		// 2 and closes to 1, c opens to 2, the text is ignored, </c> gives 1 and </a> gives 0,
		// which leaves the parser on </a>.
		for (int depth = 1; depth > 0;)
		{
			switch (_parser.next())
			{
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
		
		_parser.require(XmlPullParser.END_TAG, null, tag);
	}
	
	/**
	 * Reads entries shaped as
	 * <item><key><string>k</string></key><value><string>v</string></value></item> into a new map.
	 */
	private Map<String, String> readSerializableDictionary(String tag) throws XmlPullParserException, IOException
	{
		Map<String, String> collection = new HashMap<String, String>();

		_parser.require(XmlPullParser.START_TAG, null, tag);

		for (int event; XmlPullParser.START_TAG == (event = _parser.nextTag());)
		{
			final String t = _parser.getName();
			if (CollectionTags.ITEM_TAG.equalsIgnoreCase(t))
			{
				// Reset for every item. An item missing its key or value stores null in that
				// place, and a repeated key overwrites the earlier value.
				String key = null;
				String value = null;

				for (int event2; XmlPullParser.START_TAG == (event2 = _parser.nextTag());)
				{
					final String t2 = _parser.getName();

					if (CollectionTags.KEY_TAG.equalsIgnoreCase(t2))
					{
						// Moves from <key> to its inner element, which require checks against the
						// string tag by exact, case-sensitive name.
						_parser.nextTag(); // position correctly
						_parser.require(XmlPullParser.START_TAG, null, SystemTypeTags.STRING_TAG);
						key = safeNextText();
						// safeNextText leaves the parser on </string>; this step moves on to
						// </key>, so the item loop's nextTag reaches the next sibling.
						_parser.nextTag(); // position correctly
					}
					else if (CollectionTags.VALUE_TAG.equalsIgnoreCase(t2))
					{
						_parser.nextTag(); // position correctly
						_parser.require(XmlPullParser.START_TAG, null, SystemTypeTags.STRING_TAG);
						value = safeNextText();
						_parser.nextTag(); // position correctly
					}
					else
					{
						// Some messages may be returned that we wouldn't know how to handle
						ignoreTag(t2);
					}
				}

				collection.put(key, value);
			}
			else
			{
				// Some messages may be returned that we wouldn't know how to handle
				ignoreTag(t);
			}
		}

		_parser.require(XmlPullParser.END_TAG, null, tag);

		return collection;
	}
}
