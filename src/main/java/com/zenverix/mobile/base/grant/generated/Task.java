/*
 * Holds one optional string, type, and moves it to and from a Thrift protocol. Null means unset,
 * and isSetType, the _Fields switches, compareTo and write all test for that. read takes field 1
 * only when it arrives as a STRING and skips everything else, while write sends the field only
 * when it is set, so an unset type arrives unset. Copies share the string, which is safe to share
 * because Strings are immutable.
 */
package com.zenverix.mobile.base.grant.generated;

/**
 * A task update sent for one destination of a trip plan.
 */
public class Task implements org.apache.thrift.TBase<Task, Task._Fields>, java.io.Serializable, Cloneable, Comparable<Task> {
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("Task");

  /**
   * Id 1 with wire type STRING; a field 1 of any other type is skipped on read.
   */
  private static final org.apache.thrift.protocol.TField TYPE_FIELD_DESC = new org.apache.thrift.protocol.TField("type", org.apache.thrift.protocol.TType.STRING, (short)1);

  /**
   * Null means unset. Public, so callers can assign it without going through setType.
   */
  public String type;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    TYPE((short)1, "type");

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Every id other than 1 gives null, since TYPE is the only constant.
      for (_Fields field : values()) {
        if (field._thriftId == fieldId) {
          return field;
        }
      }
      return null;
    }

    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    public short getThriftFieldId() {
      return _thriftId;
    }

    public String getFieldName() {
      return _fieldName;
    }
  }

  public Task() {
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public Task(Task other) {
    if (other.isSetType()) {
      // The copy shares the immutable String; an unset type stays null.
      this.type = other.type;
    }
  }

  public Task deepCopy() {
    return new Task(this);
  }

  @Override
  public void clear() {
    this.type = null;
  }

  public String getType() {
    return this.type;
  }

  public Task setType(String type) {
    this.type = type;
    return this;
  }

  /** Returns true if field type is set (has been assigned a value) and false otherwise */
  public boolean isSetType() {
    return this.type != null;
  }

  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case TYPE:
      // Cast without a check; a non-String value throws ClassCastException.
      this.type = (String)value;
      break;
    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case TYPE:
      return this.type;
    }
    throw new IllegalStateException();
  }

  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case TYPE:
      return isSetType();
    }
    throw new IllegalStateException();
  }

  /**
   * Orders by each field in id order: an unset field sorts before a set one, and two set
   * fields compare by value.
   */
  @Override
  public int compareTo(Task other) {
    for (_Fields field : _Fields.values()) {
      // false sorts before true, so a task with no type orders ahead of one that has a type.
      int lastComparison = Boolean.valueOf(isSet(field)).compareTo(other.isSet(field));
      if (lastComparison == 0 && isSet(field)) {
        // Two set types compare as Strings.
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(getFieldValue(field), other.getFieldValue(field));
      }
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  public void read(org.apache.thrift.protocol.TProtocol iprot) throws org.apache.thrift.TException {
    org.apache.thrift.protocol.TField schemeField;
    iprot.readStructBegin();
    while (true)
    {
      schemeField = iprot.readFieldBegin();
      // STOP ends the struct; if no field 1 arrived, type keeps its earlier value.
      if (schemeField.type == org.apache.thrift.protocol.TType.STOP) {
        break;
      }
      switch (schemeField.id) {
        case 1: // TYPE
          if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
            this.type = iprot.readString();
          } else {
            // A field 1 of the wrong wire type is skipped, not rejected.
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        default:
          // Unknown ids are skipped, so extra fields do not break the read.
          org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
  }

  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    oprot.writeStructBegin(STRUCT_DESC);
    // An unset type writes only the stop marker.
    if (this.type != null) {
      oprot.writeFieldBegin(TYPE_FIELD_DESC);
      oprot.writeString(this.type);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

}
