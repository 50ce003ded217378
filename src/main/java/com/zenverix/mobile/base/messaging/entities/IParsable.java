package com.zenverix.mobile.base.messaging.entities;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implemented by types read from an XML pull stream.
 */
public interface IParsable {
  /**
   * Parses an incoming XML data stream into an object
   * 
   */
  public int parse(XmlPullParser parser) throws XmlPullParserException, IOException;
}
