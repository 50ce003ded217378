/*
 * Links a survey to where it is performed: a PerformedAt value, a stop by internal stop id,
 * equipment, an order and line item, and a group stop key. It also carries progress fields such as
 * the results-sent flag, update time and assignment id. Constructors chain into the eight-argument
 * one, which is given fresh PrimaryKeys for keys a caller leaves out. equals and hashCode compare
 * the placement fields and skip the own key and progress fields, so two assignments for the same
 * survey at the same place match even with different keys. Instances pass through an Android
 * Parcel, which carries the key, placement and equipment identity but none of the progress fields.
 */
package com.zenverix.mobile.base.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class SurveyAssignment implements IPrimaryKeyed, Parcelable
{
    private final PrimaryKey _key;
    private PerformedAt _performedAt;
    private final PrimaryKey _surveyKey;
    private final PrimaryKey _equipmentKey;
    private EquipmentIdentity _equipmentIdentity;
    private String _orderId;
    private String _lineItemId;
    private PrimaryKey _groupStopKey;
    /**
     * Holds 0 when the PerformedAt value is not tied to a stop; see the main constructor.
     */
    private long _internalStopId;
    private boolean _resultsSent;
    private String _surveyAssignmentId;
    /**
     * Non-null once the assignment has been worked on; isStarted tests only this field.
     */
    private Date _timeUpdated;
    private boolean _generatedDynamically;
    private boolean _startedDuringRoute;

    /**
     * Android uses this to rebuild instances from a Parcel through the private Parcel constructor
     * at the end of the class.
     */
    public static final Parcelable.Creator<SurveyAssignment> CREATOR = new Parcelable.Creator<SurveyAssignment>()
    {
        public SurveyAssignment createFromParcel(Parcel parcel)
        {
            return new SurveyAssignment(parcel);
        }

        public SurveyAssignment[] newArray(int size)
        {
            return new SurveyAssignment[size];
        }
    };

    public SurveyAssignment()
    {
        this(PerformedAt.None, new StopIdentity(-1L), new PrimaryKey(), new PrimaryKey());
    }

    public SurveyAssignment(PerformedAt performedAt,
                            IStopIdentity stopKey,
                            PrimaryKey surveyKey)
    {
        this(new PrimaryKey(), performedAt, stopKey, surveyKey, new PrimaryKey());
    }

    public SurveyAssignment(PerformedAt performedAt,
                            IStopIdentity stopKey,
                            PrimaryKey surveyKey,
                            PrimaryKey equipmentKey)
    {
        this(new PrimaryKey(), performedAt, stopKey, surveyKey, equipmentKey);
    }

    public SurveyAssignment(PerformedAt performedAt,
                            IStopIdentity stopKey,
                            PrimaryKey surveyKey,
                            PrimaryKey equipmentKey,
                            String orderId,
                            String lineItemId)
    {
        this(new PrimaryKey(), performedAt, stopKey, surveyKey, equipmentKey, orderId, lineItemId, new PrimaryKey());
    }

    public SurveyAssignment(PrimaryKey key,
                            PerformedAt performedAt,
                            IStopIdentity stopKey,
                            PrimaryKey surveyKey,
                            PrimaryKey equipmentKey)
    {
        this(key, performedAt, stopKey, surveyKey, equipmentKey, null, null, new PrimaryKey());
    }

    public SurveyAssignment(PrimaryKey key,
                            PerformedAt performedAt,
                            IStopIdentity stopKey,
                            PrimaryKey surveyKey,
                            PrimaryKey equipmentKey,
                            String orderId,
                            String lineItemId,
                            PrimaryKey groupStopKey)
    {
        _key = key;
        _performedAt = performedAt;
        _surveyKey = surveyKey;
        // The stop identity is read only when the PerformedAt value is tied to a stop. For other
        // values a null stopKey is accepted and the stop id becomes 0.
        _internalStopId = performedAt.isAssociatedWithStop() ? stopKey.getInternalStopId() : 0;
        _equipmentKey = equipmentKey;
        _equipmentIdentity = null;
        _orderId = orderId;
        _lineItemId = lineItemId;
        _groupStopKey = groupStopKey;
    }

    /**
     * Gets a fresh key, so the copy is a new record. The group stop key is copied into a new
     * PrimaryKey, while the survey and equipment keys and the equipment identity are shared with
     * the source. The results-sent flag, update time, assignment id and the two flags start at
     * their defaults.
     */
    public SurveyAssignment(SurveyAssignment surveyAssignment)
    {
        _key = new PrimaryKey();
        _performedAt = surveyAssignment.getPerformedAt();
        _surveyKey = surveyAssignment.getSurveyKey();
        _internalStopId = surveyAssignment.getInternalStopId();
        _equipmentKey = surveyAssignment.getEquipmentKey();
        _equipmentIdentity = surveyAssignment.getEquipmentIdentity();
        _orderId = surveyAssignment.getOrderId();
        _lineItemId = surveyAssignment.getLineItemId();
        _groupStopKey = new PrimaryKey(surveyAssignment.getGroupStopKey());
    }

    public PrimaryKey getKey()
    {
        return _key;
    }

    public PerformedAt getPerformedAt()
    {
        return _performedAt;
    }

    public void setPerformedAt(PerformedAt value)
    {
        _performedAt = value;
    }

    public long getInternalStopId()
    {
        return _internalStopId;
    }

    public void setInternalStopId(long internalStopId)
    {
        _internalStopId = internalStopId;
    }

    public PrimaryKey getSurveyKey()
    {
        return _surveyKey;
    }

    public PrimaryKey getEquipmentKey()
    {
        return _equipmentKey;
    }

    public EquipmentIdentity getEquipmentIdentity()
    {
        return _equipmentIdentity;
    }

    public String getOrderId()
    {
        return _orderId;
    }

    public void setOrderId(String value)
    {
        _orderId = value;
    }

    public String getLineItemId()
    {
        return _lineItemId;
    }

    public void setLineItemId(String value)
    {
        _lineItemId = value;
    }

    public void setEquipmentIdentity(EquipmentIdentity value)
    {
        _equipmentIdentity = value;
    }

    public PrimaryKey getGroupStopKey()
    {
        return _groupStopKey;
    }

    public void setGroupStopKey(PrimaryKey groupStopKey)
    {
        _groupStopKey = groupStopKey;
    }

    public void setResultsSent(boolean resultsSent)
    {
        _resultsSent = resultsSent;
    }

    public boolean getResultsSent()
    {
        return _resultsSent;
    }

    public void setTimeUpdated(Date timeUpdated)
    {
        _timeUpdated = timeUpdated;
    }

    public Date getTimeUpdated()
    {
        return _timeUpdated;
    }

    public void setSurveyAssignmentId(String surveyAssignmentId)
    {
        _surveyAssignmentId = surveyAssignmentId;
    }

    public String getSurveyAssignmentId()
    {
        return _surveyAssignmentId;
    }

    public boolean isGeneratedDynamically()
    {
        return _generatedDynamically;
    }

    public void setGeneratedDynamically(boolean generatedDynamically)
    {
        _generatedDynamically = generatedDynamically;
    }

    public boolean isStartedDuringRoute()
    {
        return _startedDuringRoute;
    }

    public void setStartedDuringRoute(boolean startedDuringRoute)
    {
        _startedDuringRoute = startedDuringRoute;
    }

    public boolean isStarted()
    {
        return _timeUpdated != null;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("SurveyAssignment [_performedAt=").append(_performedAt.toString());
        builder.append(", _internalStopId=").append(_internalStopId);
        builder.append(", _surveyKey=").append(_surveyKey.getValue());
        builder.append(", _equipmentKey=").append(_equipmentKey.getValue());
        builder.append(", _orderId=").append(_orderId != null ? _orderId : "");
        builder.append(", _lineItemId=").append(_lineItemId != null ? _lineItemId : "");
        builder.append("]");

        return builder.toString();
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }

        if (!(object instanceof SurveyAssignment))
        {
            return false;
        }

        SurveyAssignment surveyAssignment = (SurveyAssignment)object;

        // Compares everything that places the assignment: PerformedAt, survey key value, internal
        // stop id, equipment key value, order and line item ids with null treated as empty, group
        // stop key value and equipment identity. The own key and progress fields are left out, and
        // key values are compared as numbers rather than as PrimaryKey objects.
        return (getPerformedAt() == surveyAssignment.getPerformedAt() &&
                getSurveyKey().getValue() == surveyAssignment.getSurveyKey().getValue() &&
                getInternalStopId() == surveyAssignment.getInternalStopId() &&
                getEquipmentKey().getValue() == surveyAssignment.getEquipmentKey().getValue() &&
                equalsTreatNullAsEmpty(getOrderId(), surveyAssignment.getOrderId()) &&
                equalsTreatNullAsEmpty(getLineItemId(), surveyAssignment.getLineItemId()) &&
                getGroupStopKey().getValue() == surveyAssignment.getGroupStopKey().getValue() &&
                (getEquipmentIdentity() == null ?
                        surveyAssignment.getEquipmentIdentity() == null :
                        getEquipmentIdentity().equals(surveyAssignment.getEquipmentIdentity())));
    }

    @Override
    public int hashCode()
    {
        // Mixes the same fields as equals except the equipment identity. Objects that are equal
        // therefore still hash alike; leaving that field out only makes collisions more likely.
        int result = getPerformedAt() == null ? 0 : getPerformedAt().hashCode();
        result = 31 * result + hashLong(getSurveyKey().getValue());
        result = 31 * result + hashLong(getInternalStopId());
        result = 31 * result + hashLong(getEquipmentKey().getValue());
        // Null ids hash like empty strings, matching equalsTreatNullAsEmpty.
        result = 31 * result + emptyIfNull(getOrderId()).hashCode();
        result = 31 * result + emptyIfNull(getLineItemId()).hashCode();
        result = 31 * result + hashLong(getGroupStopKey().getValue());
        return result;
    }

    /**
     * Folds the upper 32 bits into the lower ones before the cast so both halves count. For
     * example, 4294967296 (1 shifted left by 32) becomes 4294967296 ^ 1 and casts to 1, the same
     * hash as 1.
     */
    private static int hashLong(long value)
    {
        return (int)(value ^ (value >>> 32));
    }

    /**
     * A null and an empty string count as equal, so an assignment with no order id matches one
     * whose order id is "".
     */
    private static boolean equalsTreatNullAsEmpty(String stringA, String stringB)
    {
        return emptyIfNull(stringA).equals(emptyIfNull(stringB));
    }

    private static String emptyIfNull(String string)
    {
        return string == null ? "" : string;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The order of writes here must match the order of reads in the Parcel constructor; changing
     * one without the other mixes up the fields.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeLong(_key.getValue());
        parcel.writeInt(_performedAt.toInteger());
        parcel.writeLong(_internalStopId);
        parcel.writeLong(_surveyKey.getValue());
        parcel.writeLong(_equipmentKey.getValue());
        // A missing equipment identity is written as two empty strings, which the reader turns
        // back into null.
        parcel.writeString(_equipmentIdentity != null ? _equipmentIdentity.getId() : "");
        parcel.writeString(_equipmentIdentity != null ? _equipmentIdentity.getEquipmentTypeId() : "");
        parcel.writeString(_orderId);
        parcel.writeString(_lineItemId);
        parcel.writeLong(_groupStopKey.getValue());
    }

    private SurveyAssignment(Parcel parcel)
    {
        // Reads in the order writeToParcel wrote. The key value is kept, unlike the copy
        // constructor, which assigns a fresh key.
        _key = new PrimaryKey(parcel.readLong());
        _performedAt = PerformedAt.fromInteger(parcel.readInt());
        _internalStopId = parcel.readLong();
        _surveyKey = new PrimaryKey(parcel.readLong());
        _equipmentKey = new PrimaryKey(parcel.readLong());

        EquipmentIdentity equipmentIdentity = new EquipmentIdentity();
        equipmentIdentity.setId(parcel.readString());
        equipmentIdentity.setEquipmentTypeId(parcel.readString());

        // An empty id means no identity was written, so _equipmentIdentity stays null; a type id
        // on its own is not enough to keep one.
        if (!equipmentIdentity.getId().isEmpty())
        {
            _equipmentIdentity = equipmentIdentity;
        }

        _orderId = parcel.readString();
        _lineItemId = parcel.readString();
        _groupStopKey = new PrimaryKey(parcel.readLong());
    }
}
