/*
 * Writes a list of line items as a sequence of LineItem elements, one for each item, each
 * serialized by LineItemSerializer.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

import java.util.List;

public class ArrayOfLineItemSerializer implements IXMLSerializer<java.util.List<LineItem>> {
    private static final String LINE_ITEM_TAG = "LineItem";

    @Override
    public <U extends List<LineItem>> void writeObject(IXMLWriter xmlWriter, U lineItems) throws XMLSerializerException {
        // List order is kept and an empty list writes nothing; the writer receives the serializer
        // class, not an instance.
        for (LineItem lineItem : lineItems) {
            xmlWriter.write(null, LINE_ITEM_TAG, LineItemSerializer.class, lineItem);
        }
    }
}
