/*
 * A Thrift exception struct with no fields, whose empty _Fields enum leaves every per-field method
 * with nothing to do. read accepts any incoming struct by skipping each field until the STOP
 * marker, and write emits an empty struct holding only a stop. Because it extends TException, it
 * can be thrown and caught like any Thrift error while also being serialised as a struct.
 */
package com.zenverix.mobile.base.grant.generated;

/**
 * Thrown by the service when the client id or token is not accepted.
 */
public class AuthorizationException extends org.apache.thrift.TException implements org.apache.thrift.TBase<AuthorizationException, AuthorizationException._Fields>, java.io.Serializable, Cloneable, Comparable<AuthorizationException> {
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("AuthorizationException");

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
/**
 * The lone semicolon ends an empty constant list, so values() is empty and findByThriftId always
 * returns null.
 */
;

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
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

  public AuthorizationException() {
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public AuthorizationException(AuthorizationException other) {
  }

  public AuthorizationException deepCopy() {
    // The copy constructor copies nothing, so the copy is simply a new empty instance.
    return new AuthorizationException(this);
  }

  @Override
  public void clear() {
  }

  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    }
    throw new IllegalStateException();
  }

  public boolean isSet(_Fields field) {
    // A null field is rejected here, before the switch, which would otherwise throw
    // NullPointerException on null.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    }
    throw new IllegalStateException();
  }

  /**
   * Orders by each field in id order: an unset field sorts before a set one, and two set
   * fields compare by value.
   */
  @Override
  public int compareTo(AuthorizationException other) {
    // With no fields the loop never runs, so any two instances compare equal.
    for (_Fields field : _Fields.values()) {
      int lastComparison = Boolean.valueOf(isSet(field)).compareTo(other.isSet(field));
      if (lastComparison == 0 && isSet(field)) {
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
      if (schemeField.type == org.apache.thrift.protocol.TType.STOP) {
        break;
      }
      switch (schemeField.id) {
        default:
          // Every field is unknown to this struct, so each is skipped by its wire type. A message
          // carrying fields not defined here still reads without error.
          org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
  }

  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    oprot.writeStructBegin(STRUCT_DESC);
    // Only the stop marker is written, so a reader sees an empty struct.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

}
