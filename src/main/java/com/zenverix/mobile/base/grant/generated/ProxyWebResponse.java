/*
 * Holds the one optional binary body of a proxied web reply and moves it to and from a Thrift
 * protocol. The body is a ByteBuffer in which null means unset, and isSetBody, the _Fields
 * switches, compareTo and write all rely on that null test. read fills the field from the stream
 * and write sends it only when it is set, so an unset body arrives unset. The byte[] accessors
 * copy the bytes going in and trim the buffer going out, while setFieldValue and direct assignment
 * store the buffer as given.
 */
package com.zenverix.mobile.base.grant.generated;

/**
 * The answer to a ProxyWebRequest. Only the body is carried.
 */
public class ProxyWebResponse implements org.apache.thrift.TBase<ProxyWebResponse, ProxyWebResponse._Fields>, java.io.Serializable, Cloneable, Comparable<ProxyWebResponse> {
  /**
   * Struct name written at the start of every serialized instance.
   */
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("ProxyWebResponse");

  /**
   * Id 1 with wire type STRING, because Thrift sends binary values as strings; read accepts field
   * 1 only with this type.
   */
  private static final org.apache.thrift.protocol.TField BODY_FIELD_DESC = new org.apache.thrift.protocol.TField("body", org.apache.thrift.protocol.TType.STRING, (short)1);

  /**
   * Null means unset. The field is public, so callers can assign a buffer directly and bypass the
   * copy in setBody.
   */
  public java.nio.ByteBuffer body;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    BODY((short)1, "body");

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Linear scan over the constants; with BODY as the only one, every id other than 1 gives
      // null.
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

  public ProxyWebResponse() {
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public ProxyWebResponse(ProxyWebResponse other) {
    // copyBinary builds a buffer with its own bytes, so later changes to other's array do not
    // reach this copy.
    if (other.isSetBody()) {
      this.body = org.apache.thrift.TBaseHelper.copyBinary(other.body);
    }
  }

  public ProxyWebResponse deepCopy() {
    return new ProxyWebResponse(this);
  }

  @Override
  public void clear() {
    this.body = null;
  }

  public byte[] getBody() {
    // rightSize swaps a buffer whose backing array is larger than its remaining bytes for an
    // exact-length copy, so array() returns only the body; the field keeps the trimmed buffer.
    this.body = org.apache.thrift.TBaseHelper.rightSize(body);
    return body == null ? null : body.array();
  }

  public ProxyWebResponse setBody(byte[] body) {
    // The array is cloned before wrapping, so later writes to the caller's array leave the body
    // unchanged.
    this.body = body == null ? (java.nio.ByteBuffer)null : java.nio.ByteBuffer.wrap(body.clone());
    return this;
  }

  /** Returns true if field body is set (has been assigned a value) and false otherwise */
  public boolean isSetBody() {
    return this.body != null;
  }

  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case BODY:
      // Stores the value without copying; a value that is not a ByteBuffer throws
      // ClassCastException.
      this.body = (java.nio.ByteBuffer)value;
      break;
    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case BODY:
      return this.body;
    }
    throw new IllegalStateException();
  }

  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case BODY:
      return isSetBody();
    }
    throw new IllegalStateException();
  }

  /**
   * Orders by each field in id order: an unset field sorts before a set one, and two set
   * fields compare by value.
   */
  @Override
  public int compareTo(ProxyWebResponse other) {
    for (_Fields field : _Fields.values()) {
      // Boolean false sorts before true, so an unset body orders ahead of a set one.
      int lastComparison = Boolean.valueOf(isSet(field)).compareTo(other.isSet(field));
      if (lastComparison == 0 && isSet(field)) {
        // Two set bodies are compared by their remaining bytes, in order.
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
      // STOP ends the struct; if field 1 never appeared, body keeps its earlier value, which is
      // null on a new instance.
      if (schemeField.type == org.apache.thrift.protocol.TType.STOP) {
        break;
      }
      switch (schemeField.id) {
        case 1: // BODY
          if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
            // The buffer is stored as the protocol returns it, with no copy.
            this.body = iprot.readBinary();
          } else {
            // A field 1 with another wire type is skipped instead of failing, and body is left as
            // it was.
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        default:
          // Unknown ids are skipped, so extra fields from a peer do not stop the read.
          org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
  }

  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    oprot.writeStructBegin(STRUCT_DESC);
    // An unset body writes no field, only the stop marker.
    if (this.body != null) {
      oprot.writeFieldBegin(BODY_FIELD_DESC);
      oprot.writeBinary(this.body);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

}
