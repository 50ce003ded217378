/*
 * Serializes objects as XML onto a stream through an Android XmlSerializer, acting as the
 * IXMLWriter that IXMLSerializer implementations call back into. The constructor writes the XML
 * declaration immediately; callers then write elements and must finish with close. Every typed
 * writer converts its value to text and goes through writeString. A null value produces no element
 * at all. Object writes open a tag, let the serializer write the contents through this same
 * writer, then close the tag, so nesting follows call depth. Serializer instances requested by
 * class are created once and cached for reuse.
 */
package com.zenverix.mobile.base.messaging.io;

import android.util.Xml;

import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;
import com.zenverix.mobile.base.util.DateUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Hashtable;

import org.xmlpull.v1.XmlSerializer;

public class XMLEntityWriter implements IXMLWriter
{
  /**
   * Lazily filled cache of serializer instances keyed by their class, so each serializer class is
   * instantiated at most once per writer and then shared by every later write of that class.
   */
  private final Hashtable<Class<? extends IXMLSerializer<?>>, IXMLSerializer<?>> _writers;
  private final XmlSerializer _serializer;
  private final OutputStream _stream;
  private final OutputStreamWriter _writer;

  /**
   * Initializes a new instance of the XMLEntityWriter class with a XmlSerializer wrapping the provided stream.
   * 
   * @param stream
   *          the stream to write the XML to
   * @throws java.io.IOException
   */
  @SuppressWarnings("WeakerAccess")
  public XMLEntityWriter(OutputStream stream) throws IOException
  {
    _writers = new Hashtable<Class<? extends IXMLSerializer<?>>, IXMLSerializer<?>>();
    _serializer = Xml.newSerializer();
    _writer = new OutputStreamWriter(stream);
    _stream = stream;
    _serializer.setOutput(_writer);

    // Emits the declaration with encoding "UTF-8" and standalone set to true before any element is
    // written.
    _serializer.startDocument("UTF-8", true);
  }

  /**
   * Does nothing; binary streams are not written.
   * 
   * @param namespace
   *          namespace to apply to the stream tag
   * @param tagName
   *          name of the tag
   * @param stream
   *          the stream
   * @throws IXMLSerializer.XMLSerializerException
   */
  @Override
  public void writeInputStream(String namespace, String tagName, InputStream stream) throws IXMLSerializer.XMLSerializerException
  {
  }

  /**
   * Finds the cached serializer for the class or creates one through its accessible no-argument
   * constructor. Instantiation failures are wrapped in XMLSerializerException, and the cache is
   * left unchanged on failure.
   */
  @Override
  public <T> void write(String namespace, String tagName, Class<? extends IXMLSerializer<? super T>> type, T value) throws IXMLSerializer.XMLSerializerException
  {
    IXMLSerializer<? super T> serializer = (IXMLSerializer<? super T>) _writers.get(type);
    if(serializer == null)
    {
      try
      {
        serializer = type.newInstance();
        _writers.put(type, serializer);
      }
      catch(InstantiationException e)
      {
        throw new IXMLSerializer.XMLSerializerException(e);
      }
      catch(IllegalAccessException e)
      {
        throw new IXMLSerializer.XMLSerializerException(e);
      }
    }
    write(namespace, tagName, serializer, value);
  }

  @Override
  public <T> void write(String namespace, String tagName, IXMLSerializer<? super T> serializer, T value) throws IXMLSerializer.XMLSerializerException
  {
    // A null value leaves the tag out entirely rather than writing an empty element.
    if(value == null)
    {
      return;
    }

    try
    {
      _serializer.startTag(namespace, tagName);
      // The serializer receives this writer, so its nested fields become child elements between
      // this start and end tag.
      serializer.writeObject(this, value);
      _serializer.endTag(namespace, tagName);
    }
    catch(IOException e)
    {
      throw new IXMLSerializer.XMLSerializerException(e);
    }
  }

  @Override
  public void writeString(String namespace, String tagName, String value) throws IXMLSerializer.XMLSerializerException
  {
    // Only null is skipped; an empty string still yields an element with no text.
    if(value == null)
    {
      return;
    }

    try
    {
      _serializer.startTag(namespace, tagName);
      writeText(value);
      _serializer.endTag(namespace, tagName);
    }
    catch(IOException e)
    {
      throw new IXMLSerializer.XMLSerializerException(e);
    }
  }

  @Override
  public void writeInteger(String namespace, String tagName, Integer value) throws IXMLSerializer.XMLSerializerException
  {
    // String.valueOf(null Integer) returns the text "null", not null, so a null number is mapped
    // to null here and skipped. The same applies to the other boxed-type writers below.
    writeString(namespace, tagName, value == null ? null : String.valueOf(value));
  }

  @Override
  public void writeShort(String namespace, String tagName, Short value) throws IXMLSerializer.XMLSerializerException
  {
    writeString(namespace, tagName, value == null ? null : String.valueOf(value));
  }

  @Override
  public void writeLong(String namespace, String tagName, Long value) throws IXMLSerializer.XMLSerializerException
  {
    writeString(namespace, tagName, value == null ? null : String.valueOf(value));
  }

  @Override
  public void writeFloat(String namespace, String tagName, Float value) throws IXMLSerializer.XMLSerializerException
  {
    writeString(namespace, tagName, value == null ? null : String.valueOf(value));
  }

  @Override
  public void writeDouble(String namespace, String tagName, Double value) throws IXMLSerializer.XMLSerializerException
  {
    writeString(namespace, tagName, value == null ? null : String.valueOf(value));
  }

  @Override
  public void writeBoolean(String namespace, String tagName, Boolean value) throws IXMLSerializer.XMLSerializerException
  {
    writeString(namespace, tagName, value == null ? null : String.valueOf(value));
  }

  @Override
  public void writeDate(String namespace, String tagName, Date value) throws IXMLSerializer.XMLSerializerException
  {
    // The text form of dates is whatever DateUtil.formatDate produces.
    writeString(namespace, tagName, value == null ? null : DateUtil.formatDate(value));
  }

  @Override
  public void writeText(String text) throws IXMLSerializer.XMLSerializerException
  {
    try
    {
      // XmlSerializer escapes markup characters in text. The text lands in whichever element is
      // currently open.
      _serializer.text(text);
    }
    catch(IOException e)
    {
      throw new IXMLSerializer.XMLSerializerException(e);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.io.Closeable#close()
   */
  @Override
  public void close() throws IOException
  {
    // endDocument closes any still-open tags and flushes the serializer. It must come before
    // closing the writer, which also closes the wrapped stream.
    _serializer.endDocument();
    _writer.close();
  }
}
