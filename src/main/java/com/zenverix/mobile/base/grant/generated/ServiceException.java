/*
 * Carries a failure reported by the remote service as an exception that is also a Thrift struct,
 * so it can be thrown in Java and also read from or written to a protocol. Its single optional
 * field, serverMessage, is unset when null, and the accessors, the _Fields switches, compareTo and
 * write all test that null. read fills the field from the stream and write sends it only when set.
 * Because the constructors here call the no-argument TException constructor, the Java exception
 * message is separate from serverMessage and stays unset.
 */
package com.zenverix.mobile.base.grant.generated;

/**
 * Thrown by the service when it fails a request; serverMessage tells why.
 */
public class ServiceException extends org.apache.thrift.TException implements org.apache.thrift.TBase<ServiceException, ServiceException._Fields>, java.io.Serializable, Cloneable, Comparable<ServiceException> {
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("ServiceException");

  /**
   * Id 1, wire type STRING; read takes field 1 only when it arrives with this type.
   */
  private static final org.apache.thrift.protocol.TField SERVER_MESSAGE_FIELD_DESC = new org.apache.thrift.protocol.TField("serverMessage", org.apache.thrift.protocol.TType.STRING, (short)1);

  /**
   * Null means unset. The field is public, so it can also be assigned directly.
   */
  public String serverMessage;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    SERVER_MESSAGE((short)1, "serverMessage");

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // With SERVER_MESSAGE as the only constant, every id other than 1 gives null.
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

  public ServiceException() {
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public ServiceException(ServiceException other) {
    // Only a set message is copied, so an unset one stays null in the copy.
    if (other.isSetServerMessage()) {
      // Strings are immutable, so sharing the reference is enough for a deep copy.
      this.serverMessage = other.serverMessage;
    }
  }

  public ServiceException deepCopy() {
    return new ServiceException(this);
  }

  @Override
  public void clear() {
    this.serverMessage = null;
  }

  public String getServerMessage() {
    return this.serverMessage;
  }

  public ServiceException setServerMessage(String serverMessage) {
    this.serverMessage = serverMessage;
    return this;
  }

  /** Returns true if field serverMessage is set (has been assigned a value) and false otherwise */
  public boolean isSetServerMessage() {
    return this.serverMessage != null;
  }

  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case SERVER_MESSAGE:
      // Stores the value with only a cast; a value that is not a String throws ClassCastException.
      this.serverMessage = (String)value;
      break;
    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case SERVER_MESSAGE:
      return this.serverMessage;
    }
    throw new IllegalStateException();
  }

  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case SERVER_MESSAGE:
      return isSetServerMessage();
    }
    throw new IllegalStateException();
  }

  /**
   * Orders by each field in id order: an unset field sorts before a set one, and two set
   * fields compare by value.
   */
  @Override
  public int compareTo(ServiceException other) {
    for (_Fields field : _Fields.values()) {
      // false sorts before true, so an exception without a message orders ahead of one that has a
      // message.
      int lastComparison = Boolean.valueOf(isSet(field)).compareTo(other.isSet(field));
      if (lastComparison == 0 && isSet(field)) {
        // Two set messages compare as Strings, character by character.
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
      // The stop marker ends the struct; if field 1 never arrived, serverMessage keeps its earlier
      // value, null on a new instance.
      if (schemeField.type == org.apache.thrift.protocol.TType.STOP) {
        break;
      }
      switch (schemeField.id) {
        case 1: // SERVER_MESSAGE
          if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
            this.serverMessage = iprot.readString();
          } else {
            // A field 1 with the wrong wire type is skipped rather than treated as an error.
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        default:
          // Unknown ids are skipped, so extra fields sent by a peer do not break the read.
          org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
  }

  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    oprot.writeStructBegin(STRUCT_DESC);
    // An unset message writes nothing but the stop marker.
    if (this.serverMessage != null) {
      oprot.writeFieldBegin(SERVER_MESSAGE_FIELD_DESC);
      oprot.writeString(this.serverMessage);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

}
