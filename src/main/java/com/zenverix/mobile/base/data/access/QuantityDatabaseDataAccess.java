/*
 * Maps a Quantity to and from flat table columns for data access classes whose rows hold
 * quantities. getQuantity and putQuantity walk every component part and every size, naming the
 * columns with getColumnName. When asked, they add reason code columns for parts other than
 * Planned, and they add input quality and timestamp columns for primary parts. An
 * EntityLockDataAccess on the same connection lets updateQuantity skip items that a signature has
 * locked.
 */
package com.zenverix.mobile.base.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.entities.IPrimaryKeyed;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityInputQuality;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.QuantityPart;
import com.zenverix.mobile.base.entities.QuantityReasonCode;
import com.zenverix.mobile.base.entities.QuantityType;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

public abstract class QuantityDatabaseDataAccess<T extends IPrimaryKeyed> extends DatabaseDataAccess<T>
{
    public static final String KEY_QuantityType = "QuantityType";
    public static final String KEY_QuantityInputQuality = "QuantityInputQuality";
    public static final String KEY_QuantityInputTimestamp = "QuantityInputTimestamp";
    public static final String KEY_ReasonCode = "Code";
    public static final String KEY_ReasonCodeDescription = "ReasonCodeDescription";
    public static final String KEY_ReasonCodeIsFreeform = "ReasonCodeIsFreeform";

    private static final ILog _logger = LogManager.getLogger("QuantityDatabaseDataAccess");
    private EntityLockDataAccess _entityLockDataAccess;

    protected QuantityDatabaseDataAccess(DatabaseConnection databaseConnection, String table)
    {
        super(databaseConnection, table);

        _entityLockDataAccess = new EntityLockDataAccess(databaseConnection);
    }

    /**
     * Rebuilds a Quantity from the current cursor row. quantityRequiresReasonCodes must match the
     * table: when it is true, every part other than Planned needs code, description and freeform
     * columns, or getColumnIndexOrThrow throws.
     */
    protected static Quantity getQuantity(Cursor cursor, boolean quantityRequiresReasonCodes)
    {
        Quantity result = new Quantity();
        result.setType(QuantityType.fromInteger(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_QuantityType))));

        for (Quantity.ComponentPart part : Quantity.ComponentPart.values())
        {
            QuantityPart quantityPart = new QuantityPart();

            for (QuantityPart.Size size : QuantityPart.Size.values())
            {
                quantityPart.set(size, cursor.getDouble(cursor.getColumnIndexOrThrow(getColumnName(part, size))));
            }
            if (quantityRequiresReasonCodes)
            {
                if (part != Quantity.ComponentPart.Planned)
                {
                    // Column names are the part name plus a suffix, so a part whose name is P
                    // reads PCode, PReasonCodeDescription and PReasonCodeIsFreeform.
                    String codeFieldName = part.name() + KEY_ReasonCode;
                    String codeDescriptionFieldName = part.name() + KEY_ReasonCodeDescription;
                    String codeIsFreeformFieldName = part.name() + KEY_ReasonCodeIsFreeform;
                    String code = cursor.getString(cursor.getColumnIndexOrThrow(codeFieldName));
                    String codeDescription = cursor.getString(cursor.getColumnIndexOrThrow(codeDescriptionFieldName));
                    boolean isFreeform = getBoolean(cursor, codeIsFreeformFieldName);

                    // A NULL code means no reason code was saved, and the description and freeform
                    // flag are then ignored.
                    if (code != null)
                    {
                        QuantityReasonCode reasonCode = new QuantityReasonCode(null, code, codeDescription,
                                null, isFreeform);
                        quantityPart.setReasonCode(reasonCode);
                    }
                }
            }

            // Only primary parts have input quality and timestamp columns.
            if (Quantity.ComponentPart.getPrimaryPartSet().contains(part))
            {
                QuantityInputQuality inputQuality = QuantityInputQuality.fromInteger(cursor
                        .getInt(cursor.getColumnIndexOrThrow(part.name() + KEY_QuantityInputQuality)));

                quantityPart.setInputQuality(inputQuality);
                quantityPart.setInputTimestamp(getDate(cursor, part.name() + KEY_QuantityInputTimestamp));
            }
            result.set(part, quantityPart);
        }

        return result;
    }

    /**
     * Writes every column that getQuantity reads, with the same meaning for the reason code flag.
     */
    protected static void putQuantity(ContentValues values, Quantity quantity, boolean quantityRequiresReasonCodes)
    {
        values.put(KEY_QuantityType, quantity.getType().toInteger());

        for (Quantity.ComponentPart part : Quantity.ComponentPart.values())
        {
            for (QuantityPart.Size size : QuantityPart.Size.values())
            {
                values.put(getColumnName(part, size), quantity.get(part).get(size));
            }
            if (quantityRequiresReasonCodes)
            {
                if (part != Quantity.ComponentPart.Planned)
                {
                    String codeFieldName = part.name() + KEY_ReasonCode;
                    String codeDescriptionFieldName = part.name() + KEY_ReasonCodeDescription;
                    String codeIsFreeformFieldName = part.name() + KEY_ReasonCodeIsFreeform;

                    // When the part has no reason code, its three columns are set to NULL
                    // explicitly. An update then clears a code saved earlier instead of leaving it
                    // in place.
                    if (quantity.get(part).getReasonCode() != null)
                    {
                        values.put(codeFieldName, quantity.get(part).getReasonCode().getCode());
                        values.put(codeDescriptionFieldName, quantity.get(part).getReasonCode().getDescription());
                        values.put(codeIsFreeformFieldName, quantity.get(part).getReasonCode().getIsFreeform());
                    }
                    else
                    {
                        values.putNull(codeFieldName);
                        values.putNull(codeDescriptionFieldName);
                        values.putNull(codeIsFreeformFieldName);
                    }
                }
            }

            if (Quantity.ComponentPart.getPrimaryPartSet().contains(part))
            {
                // Each primary part must carry an input quality, since its integer value is stored
                // here.
                values.put(part.name() + KEY_QuantityInputQuality, quantity.get(part).getInputQuality().toInteger());
                putDate(values, part.name() + KEY_QuantityInputTimestamp, quantity.get(part)
                        .getInputTimestamp());
            }
        }
    }

    /**
     * Writes only the size columns of one part. Type, reason codes, input quality and timestamp
     * are left unchanged, and unlike updateQuantity this does not consult the lock table.
     */
    public void updateQuantityPart(PrimaryKey key, Quantity quantity, Quantity.ComponentPart part)
    {
        ContentValues values = new ContentValues();

        for (QuantityPart.Size size : QuantityPart.Size.values())
        {
            values.put(getColumnName(part, size), quantity.get(part).get(size));
        }

        update(key, values);
    }

    public boolean isLocked(QuantityItemIdentity quantityItemIdentity)
    {
        return _entityLockDataAccess.isQuantityItemLocked(quantityItemIdentity);
    }

    /**
     * Count maps to the part name plus "Count". Other sizes use their position counted from 1, so
     * Planned with a size at ordinal 1 gives PlannedSize2.
     */
    public static String getColumnName(Quantity.ComponentPart p, QuantityPart.Size s)
    {
        if (s == QuantityPart.Size.Count)
        {
            return p.name() + "Count";
        }

        return p.name() + "Size" + (s.ordinal() + 1);
    }

    /**
     * When a quantity lock covers the item, the write is skipped with only a warning, so callers
     * get no signal that nothing changed. Reason code columns are always written here, so the
     * table must have them.
     */
    protected void updateQuantity(QuantityItem item, Quantity quantity)
    {
        if (isLocked(item))
        {
            _logger.warn("preventing update to locked quantity item.");
            return;
        }

        ContentValues values = new ContentValues();

        putQuantity(values, quantity, true);
        update(item.getKey(), values);
    }
}
