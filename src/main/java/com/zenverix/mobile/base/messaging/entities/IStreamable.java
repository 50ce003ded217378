package com.zenverix.mobile.base.messaging.entities;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Implemented by types written to an XML serializer.
 */
public interface IStreamable {
  /**
   * Streams the message to the XML output stream
   * 
   */
  public void stream(XmlSerializer streamWriter) throws IllegalArgumentException, IllegalStateException, IOException;
}
