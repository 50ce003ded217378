/*
 * Carries a description of an HTTP request (url, method, header map, binary body and a long
 * timeout) and converts it to and from a Thrift protocol stream. The reference fields count as set
 * when they are non-null. The primitive timeout keeps its set flag in a bit of __isset_bitfield.
 * read fills fields from whatever field ids arrive and skips unknown ids or mismatched types;
 * write emits only the non-null reference fields but always emits timeout. The _Fields enum backs
 * generic access through setFieldValue, getFieldValue and isSet, and compareTo is built on those
 * three.
 */
package com.zenverix.mobile.base.grant.generated;

/**
 * An HTTP request that the in-cab unit makes on the app's behalf: url, method, headers, body
 * and a timeout in milliseconds.
 */
public class ProxyWebRequest implements org.apache.thrift.TBase<ProxyWebRequest, ProxyWebRequest._Fields>, java.io.Serializable, Cloneable, Comparable<ProxyWebRequest> {
  /**
   * Name passed to writeStructBegin when the struct is serialized.
   */
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("ProxyWebRequest");

  /**
   * Each descriptor pairs a wire name, a type and an id; read matches on the ids 1 to 5, so
   * changing one breaks exchange with peers that use the old id.
   */
  private static final org.apache.thrift.protocol.TField URL_FIELD_DESC = new org.apache.thrift.protocol.TField("url", org.apache.thrift.protocol.TType.STRING, (short)1);
  private static final org.apache.thrift.protocol.TField METHOD_FIELD_DESC = new org.apache.thrift.protocol.TField("method", org.apache.thrift.protocol.TType.STRING, (short)2);
  private static final org.apache.thrift.protocol.TField HEADERS_FIELD_DESC = new org.apache.thrift.protocol.TField("headers", org.apache.thrift.protocol.TType.MAP, (short)3);
  private static final org.apache.thrift.protocol.TField BODY_FIELD_DESC = new org.apache.thrift.protocol.TField("body", org.apache.thrift.protocol.TType.STRING, (short)4);
  private static final org.apache.thrift.protocol.TField TIMEOUT_FIELD_DESC = new org.apache.thrift.protocol.TField("timeout", org.apache.thrift.protocol.TType.I64, (short)5);

  public String url;
  public String method;
  public java.util.Map<String,String> headers;
  public java.nio.ByteBuffer body;
  /**
   * Being primitive, timeout can't be null, so a value of 0 says nothing about whether it was
   * assigned; isSetTimeout consults the bitfield instead.
   */
  public long timeout;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    URL((short)1, "url"),
    METHOD((short)2, "method"),
    HEADERS((short)3, "headers"),
    BODY((short)4, "body"),
    TIMEOUT((short)5, "timeout");

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Linear scan over the five constants; an id such as 0 or 6 matches nothing and yields null.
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

  // isset id assignments
  private static final int __TIMEOUT_ISSET_ID = 0;
  /**
   * Only bit 0 is used, recording whether timeout has been assigned.
   */
  private byte __isset_bitfield = 0;

  public ProxyWebRequest() {
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public ProxyWebRequest(ProxyWebRequest other) {
    // Copying the bitfield carries timeout's set flag along with its value below.
    __isset_bitfield = other.__isset_bitfield;
    if (other.isSetUrl()) {
      this.url = other.url;
    }
    if (other.isSetMethod()) {
      this.method = other.method;
    }
    if (other.isSetHeaders()) {
      // A fresh HashMap means later puts on either object don't show up in the other; its entries
      // are immutable strings.
      this.headers = new java.util.HashMap<String,String>(other.headers);
    }
    if (other.isSetBody()) {
      // copyBinary gives the copy its own buffer rather than sharing the original's.
      this.body = org.apache.thrift.TBaseHelper.copyBinary(other.body);
    }
    this.timeout = other.timeout;
  }

  public ProxyWebRequest deepCopy() {
    return new ProxyWebRequest(this);
  }

  @Override
  public void clear() {
    this.url = null;
    this.method = null;
    this.headers = null;
    this.body = null;
    // Clearing the flag and zeroing the value together make isSetTimeout false, though write will
    // still send 0.
    setTimeoutIsSet(false);
    this.timeout = 0;
  }

  public ProxyWebRequest setUrl(String url) {
    this.url = url;
    return this;
  }

  /** Returns true if field url is set (has been assigned a value) and false otherwise */
  public boolean isSetUrl() {
    return this.url != null;
  }

  public ProxyWebRequest setMethod(String method) {
    this.method = method;
    return this;
  }

  /** Returns true if field method is set (has been assigned a value) and false otherwise */
  public boolean isSetMethod() {
    return this.method != null;
  }

  public ProxyWebRequest setHeaders(java.util.Map<String,String> headers) {
    // The caller's map is stored as is, so later changes the caller makes to it appear in this
    // request.
    this.headers = headers;
    return this;
  }

  /** Returns true if field headers is set (has been assigned a value) and false otherwise */
  public boolean isSetHeaders() {
    return this.headers != null;
  }

  public ProxyWebRequest setBody(byte[] body) {
    // Cloning the array detaches the body from the caller's array; passing null clears the field.
    this.body = body == null ? (java.nio.ByteBuffer)null : java.nio.ByteBuffer.wrap(body.clone());
    return this;
  }

  /** Returns true if field body is set (has been assigned a value) and false otherwise */
  public boolean isSetBody() {
    return this.body != null;
  }

  public ProxyWebRequest setTimeout(long timeout) {
    this.timeout = timeout;
    // Marking the flag is what distinguishes an explicit 0 timeout from an unassigned one.
    setTimeoutIsSet(true);
    return this;
  }

  /** Returns true if field timeout is set (has been assigned a value) and false otherwise */
  public boolean isSetTimeout() {
    return org.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __TIMEOUT_ISSET_ID);
  }

  public void setTimeoutIsSet(boolean value) {
    __isset_bitfield = org.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __TIMEOUT_ISSET_ID, value);
  }

  @SuppressWarnings("unchecked")
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case URL:
      this.url = (String)value;
      break;
    case METHOD:
      this.method = (String)value;
      break;
    case HEADERS:
      // Casts throw ClassCastException when value has the wrong type.
      this.headers = (java.util.Map<String,String>)value;
      break;
    case BODY:
      // Unlike setBody, this stores the given buffer without copying it.
      this.body = (java.nio.ByteBuffer)value;
      break;
    case TIMEOUT:
      // A null timeout only clears the flag and leaves the stored number in place, which write
      // still sends.
      if (value == null) {
        setTimeoutIsSet(false);
      } else {
        setTimeout((Long)value);
      }
      break;
    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case URL:
      return this.url;
    case METHOD:
      return this.method;
    case HEADERS:
      return this.headers;
    case BODY:
      return this.body;
    case TIMEOUT:
      // Autoboxed to a Long and returned whether or not the flag is set.
      return this.timeout;
    }
    throw new IllegalStateException();
  }

  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case URL:
      return isSetUrl();
    case METHOD:
      return isSetMethod();
    case HEADERS:
      return isSetHeaders();
    case BODY:
      return isSetBody();
    case TIMEOUT:
      return isSetTimeout();
    }
    throw new IllegalStateException();
  }

  /**
   * Orders by each field in id order: an unset field sorts before a set one, and two set
   * fields compare by value.
   */
  @Override
  public int compareTo(ProxyWebRequest other) {
    for (_Fields field : _Fields.values()) {
      // Boolean ordering puts false before true, so a request with a null url sorts before one
      // whose url is set.
      int lastComparison = Boolean.valueOf(isSet(field)).compareTo(other.isSet(field));
      if (lastComparison == 0 && isSet(field)) {
        // Reached only when both sides have the field; for example urls "a" and "b" give a
        // negative result and end the loop.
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
    // Loops field by field until the protocol reports a STOP field.
    while (true)
    {
      schemeField = iprot.readFieldBegin();
      if (schemeField.type == org.apache.thrift.protocol.TType.STOP) {
        break;
      }
      switch (schemeField.id) {
        case 1: // URL
          if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
            this.url = iprot.readString();
          } else {
            // A field arriving with an unexpected type is skipped, so this field keeps whatever
            // value it had before read.
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 2: // METHOD
          if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
            this.method = iprot.readString();
          } else {
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 3: // HEADERS
          if (schemeField.type == org.apache.thrift.protocol.TType.MAP) {
            {
              org.apache.thrift.protocol.TMap _map0 = iprot.readMapBegin();
              // Sizing at twice the entry count keeps the HashMap under its default load factor;
              // for 3 headers the capacity is 6 and no resize happens.
              this.headers = new java.util.HashMap<String,String>(2*_map0.size);
              String _key1;
              String _val2;
              for (int _i3 = 0; _i3 < _map0.size; ++_i3)
              {
                _key1 = iprot.readString();
                _val2 = iprot.readString();
                // If the stream repeats a key, the later value replaces the earlier one.
                this.headers.put(_key1, _val2);
              }
              iprot.readMapEnd();
            }
          } else {
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 4: // BODY
          if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
            this.body = iprot.readBinary();
          } else {
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 5: // TIMEOUT
          if (schemeField.type == org.apache.thrift.protocol.TType.I64) {
            // Setting the flag makes a timeout received as 0 count as assigned.
            this.timeout = iprot.readI64();
            setTimeoutIsSet(true);
          } else {
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        default:
          // Unknown field ids are skipped, so a peer that sends extra fields can still be read.
          org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
      }
      iprot.readFieldEnd();
    }
    // read never clears the object first, so fields absent from the stream keep their earlier
    // values, and no field is checked as required.
    iprot.readStructEnd();
  }

  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    oprot.writeStructBegin(STRUCT_DESC);
    if (this.url != null) {
      oprot.writeFieldBegin(URL_FIELD_DESC);
      oprot.writeString(this.url);
      oprot.writeFieldEnd();
    }
    if (this.method != null) {
      oprot.writeFieldBegin(METHOD_FIELD_DESC);
      oprot.writeString(this.method);
      oprot.writeFieldEnd();
    }
    if (this.headers != null) {
      oprot.writeFieldBegin(HEADERS_FIELD_DESC);
      {
        // The map header with key type, value type and entry count must precede the entries, since
        // the reader uses the count to know how many pairs to read.
        oprot.writeMapBegin(new org.apache.thrift.protocol.TMap(org.apache.thrift.protocol.TType.STRING, org.apache.thrift.protocol.TType.STRING, this.headers.size()));
        for (java.util.Map.Entry<String, String> _iter0 : this.headers.entrySet())
        {
          oprot.writeString(_iter0.getKey());
          oprot.writeString(_iter0.getValue());
        }
        oprot.writeMapEnd();
      }
      oprot.writeFieldEnd();
    }
    if (this.body != null) {
      oprot.writeFieldBegin(BODY_FIELD_DESC);
      oprot.writeBinary(this.body);
      oprot.writeFieldEnd();
    }
    // Timeout is written even when unset, so after read on the other side isSetTimeout is true
    // with the sent value.
    oprot.writeFieldBegin(TIMEOUT_FIELD_DESC);
    oprot.writeI64(this.timeout);
    oprot.writeFieldEnd();
    // The stop marker ends the field list and is what breaks read's loop.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

}
