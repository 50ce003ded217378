package com.zenverix.mobile.base.messaging.generated.io;

/**
 * IXMLSerializer is used for serializing objects to XML using the IXMLWriter.
 * <br><br>
 * In order to serialize objects to XML, first create a class that implements this interface and then add the
 * appropriate serialization logic in the writeObject method.
 * 
 * @param <T> The object type to be serialized using this implementation.
 */
public interface IXMLSerializer<T> {
    /**
     * Serialize the object.  This method is called by the IXMLWriter.
     * 
     * @param xmlWriter The IXMLWriter to use to write the object out.
     * @param object The object to be written.  The type of this object should match the type specified in the serializer.
     * @throws XMLSerializerException if there is a problem writing the object or the serializer has an exception.
     */
    <U extends T> void writeObject(IXMLWriter xmlWriter, U object) throws XMLSerializerException;
    
    /**
     * Type for TagType that defines type of xml tag.
     */
    public enum TagType
    {
        /** Indicates the start of the document. **/
        StartDocument,
        /** Indicates the start of the tag. **/
        StartTag,
        /** Indicates the end of the tag. **/
        EndTag,
        /** Indicates the end of the document. **/
        EndDocument
    }
    
    /**
     * Exceptions related to serializing the XML.
     */
    public class XMLSerializerException extends Exception
    {
        /**
         * Fixed so that serialized forms of this exception stay compatible while the class shape
         * is unchanged.
         */
        private static final long serialVersionUID = 2268875566130261745L;

        public XMLSerializerException(String message) {
            super(message);
        }
        
        /**
         * Use this constructor to wrap an existing exception.
         * @param ex The exception that was thrown.
         */
        public XMLSerializerException(Throwable ex) {
            // Keeps the original exception as the cause so its stack trace is not lost.
            super(ex);
        }
    }
    
}
