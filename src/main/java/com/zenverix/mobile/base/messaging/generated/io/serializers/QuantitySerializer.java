/*
 * Writes a quantity as its Type, handed to QuantityTypeSerializer, followed by six component parts
 * in the order Planned, Actual, Over, Short, Damaged and Loaded. Each part is picked with a
 * Quantity.ComponentPart constant and written by QuantityPartSerializer in its size and
 * reason-code form.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class QuantitySerializer implements IXMLSerializer<Quantity>
{
    private static final String TYPE_TAG = "Type", PLANNED_TAG = "Planned", ACTUAL_TAG = "Actual", OVER_TAG = "Over",
            SHORT_TAG = "Short", DAMAGED_TAG = "Damaged", LOADED_TAG = "Loaded";

    @Override
    public <U extends Quantity> void writeObject(IXMLWriter writer, U quantity) throws XMLSerializerException
    {
        writer.write(null, TYPE_TAG, QuantityTypeSerializer.class, quantity.getType());
        // On each line the tag and the ComponentPart constant must match, because swapping one
        // writes a part under the wrong element name.
        writer.write(null, PLANNED_TAG, QuantityPartSerializer.class, quantity.get(Quantity.ComponentPart.Planned));
        writer.write(null, ACTUAL_TAG, QuantityPartSerializer.class, quantity.get(Quantity.ComponentPart.Actual));
        writer.write(null, OVER_TAG, QuantityPartSerializer.class, quantity.get(Quantity.ComponentPart.Over));
        writer.write(null, SHORT_TAG, QuantityPartSerializer.class, quantity.get(Quantity.ComponentPart.Short));
        writer.write(null, DAMAGED_TAG, QuantityPartSerializer.class, quantity.get(Quantity.ComponentPart.Damaged));
        writer.write(null, LOADED_TAG, QuantityPartSerializer.class, quantity.get(Quantity.ComponentPart.Loaded));
    }
}
