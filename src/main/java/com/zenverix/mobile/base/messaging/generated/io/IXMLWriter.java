package com.zenverix.mobile.base.messaging.generated.io;

import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer.XMLSerializerException;

import java.io.Closeable;
import java.io.InputStream;
import java.util.Date;

/**
 * Used for writing objects to XML. 
 */
public interface IXMLWriter extends Closeable {
    /**
     * Write an object to the current xml document 
     * with the specified namespace/tag name, using the given serializer to serialize the object.
     * 
     * @param namespace The namespace to use (can be null to not use a namespace).
     * @param tagName The name of the tag to write to the document.
     * @param xmlSerializer The IXMLSerializer to use to write the string representation of the object.
     * @param object The object to be written.
     * @throws XMLSerializerException 
     */
    <T> void write(String namespace, String tagName, IXMLSerializer<? super T> xmlSerializer, T object) throws XMLSerializerException;
    
    /**
     * Write an object to the current xml document 
     * with the specified namespace/tag name, using the given serializer to serialize the object.
     * 
     * @param namespace The namespace to use (can be null to not use a namespace).
     * @param tagName The name of the tag to write to the document.
     * @param xmlSerializerClass The IXMLSerializer Class to use to write the string representation of the object.
     * @param object The object to be written.
     * @throws XMLSerializerException 
     */
    <T> void write(String namespace, String tagName, Class<? extends IXMLSerializer<? super T>> xmlSerializerClass, T object) throws XMLSerializerException;
    
    /** 
     * Write the text value to the current xml document.
     * 
     * @param text The value to write.
     * @throws XMLSerializerException 
     */
    void writeText(String text) throws XMLSerializerException;
    
    /**
     * Write a String to the current xml document with the specified namespace/tag name.
     * 
     * @param namespace The namespace to use (can be null to not use a namespace).
     * @param tagName The name of the tag to write to the document.
     * @param value The value to write into the xml tag.
     * @throws XMLSerializerException 
     */
    void writeString(String namespace, String tagName, String value) throws XMLSerializerException;
    
    /**
     * Write a Boolean to the current xml document with the specified namespace/tag name.
     * 
     * @param namespace The namespace to use (can be null to not use a namespace).
     * @param tagName The name of the tag to write to the document.
     * @param value The value to write into the xml tag.
     * @throws XMLSerializerException 
     */
    void writeBoolean(String namespace, String tagName, Boolean value) throws XMLSerializerException;
    
    /**
     * Write a Short to the current xml document with the specified namespace/tag name.
     * 
     * @param namespace The namespace to use (can be null to not use a namespace).
     * @param tagName The name of the tag to write to the document.
     * @param value The value to write into the xml tag.
     * @throws XMLSerializerException 
     */
    void writeShort(String namespace, String tagName, Short value) throws XMLSerializerException;
    
    /**
     * Write a Integer to the current xml document with the specified namespace/tag name.
     * 
     * @param namespace The namespace to use (can be null to not use a namespace).
     * @param tagName The name of the tag to write to the document.
     * @param value The value to write into the xml tag.
     * @throws XMLSerializerException 
     */
    void writeInteger(String namespace, String tagName, Integer value) throws XMLSerializerException;
    
    /**
     * Write a Float to the current xml document with the specified namespace/tag name.
     * 
     * @param namespace The namespace to use (can be null to not use a namespace).
     * @param tagName The name of the tag to write to the document.
     * @param value The value to write into the xml tag.
     * @throws XMLSerializerException 
     */
    void writeFloat(String namespace, String tagName, Float value) throws XMLSerializerException;
    
    /**
     * Write a Double to the current xml document with the specified namespace/tag name.
     * 
     * @param namespace The namespace to use (can be null to not use a namespace).
     * @param tagName The name of the tag to write to the document.
     * @param value The value to write into the xml tag.
     * @throws XMLSerializerException 
     */
    void writeDouble(String namespace, String tagName, Double value) throws XMLSerializerException;
    
    /**
     * Write a Long to the current xml document with the specified namespace/tag name.
     * 
     * @param namespace The namespace to use (can be null to not use a namespace).
     * @param tagName The name of the tag to write to the document.
     * @param value The value to write into the xml tag.
     * @throws XMLSerializerException 
     */
    void writeLong(String namespace, String tagName, Long value) throws XMLSerializerException;
    
    /**
     * Write a Date to the current xml document with the specified namespace/tag name.
     * 
     * @param namespace The namespace to use (can be null to not use a namespace).
     * @param tagName The name of the tag to write to the document.
     * @param value The date value to write into the xml tag.
     * @throws XMLSerializerException 
     */
    void writeDate(String namespace, String tagName, Date value) throws XMLSerializerException;
    
    /**
     * Write an InputStream to the current xml document with the specified namespace/tag name.
     * 
     * @param namespace The namespace to use (can be null to not use a namespace).
     * @param tagName The name of the tag to write to the document.
     * @param stream The InputStream to write into the xml tag in the document.
     * @throws XMLSerializerException 
     */
    void writeInputStream(String namespace, String tagName, InputStream stream) throws XMLSerializerException;
}
