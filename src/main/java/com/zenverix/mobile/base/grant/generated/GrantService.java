/*
 * Provides the client side of a Thrift RPC service, plus an args struct and a result struct for
 * each call. Each Client method is a blocking pair: send_X fills X_args and writes it as a call
 * message, then recv_X reads the reply into a fresh X_result and turns it into a return value or a
 * thrown exception. Both halves use the one protocol given to the constructor, so replies are read
 * in the order the calls were sent. In every struct, null (or, for the one int field, a bit) marks
 * an unset field, write leaves unset fields out, and read skips ids and wire types it does not
 * expect.
 */
package com.zenverix.mobile.base.grant.generated;

/**
 * The in-cab unit's Grant service. Client writes each call as a Thrift message (the call's
 * name and an _args struct) onto its protocol and reads the matching _result struct back.
 */
public class GrantService {

  /**
   * Every recv_X reads the next reply from the shared protocol. A send_X must therefore be
   * followed by its own recv_X before another call goes out on the same Client. Two threads using
   * one Client at once would interleave messages and read each other's replies.
   */
  public static class Client extends org.apache.thrift.TServiceClient {
    public Client(org.apache.thrift.protocol.TProtocol prot)
    {
      // The same protocol serves as both input and output, so requests and replies travel over one
      // transport.
      super(prot, prot);
    }

    public String authenticate(String clientId, String clientSoftwareVersion, java.util.List<String> mcpFirmwareVersions) throws AuthorizationException, org.apache.thrift.TException
    {
      // Sending and receiving are split so that a caller can issue send_authenticate and read the
      // answer later with recv_authenticate. This method just runs the two back to back and blocks
      // until the reply is read.
      send_authenticate(clientId, clientSoftwareVersion, mcpFirmwareVersions);
      return recv_authenticate();
    }

    public void send_authenticate(String clientId, String clientSoftwareVersion, java.util.List<String> mcpFirmwareVersions) throws org.apache.thrift.TException
    {
      // Each parameter is stored by reference, not copied. A null parameter leaves its field
      // unset, and write then omits that field from the message instead of sending an empty value.
      authenticate_args args = new authenticate_args();
      args.setClientId(clientId);
      args.setClientSoftwareVersion(clientSoftwareVersion);
      args.setMcpFirmwareVersions(mcpFirmwareVersions);
      // sendBase writes a call message named "authenticate" with args as its body. The server
      // dispatches on that name, so it must match the service definition exactly.
      sendBase("authenticate", args);
    }

    public String recv_authenticate() throws AuthorizationException, org.apache.thrift.TException
    {
      authenticate_result result = new authenticate_result();
      // receiveBase reads the reply message into result. If the server answered with an exception
      // message instead, receiveBase throws that TApplicationException and none of the checks
      // below run.
      receiveBase(result, "authenticate");
      // Success is tested before the declared exception. A reply that carries both fields
      // therefore returns the string and ignores the exception.
      if (result.isSetSuccess()) {
        return result.success;
      }
      if (result.authorizationException != null) {
        throw result.authorizationException;
      }
      // Reached when the reply has neither field 0 nor field 1. Because the server's write omits
      // null fields, a null return value on the server also arrives this way, so the caller gets a
      // MISSING_RESULT error instead of null.
      throw new org.apache.thrift.TApplicationException(org.apache.thrift.TApplicationException.MISSING_RESULT, "authenticate failed: unknown result");
    }

    public void ping() throws org.apache.thrift.TException
    {
      send_ping();
      // Blocks until the reply is read even though ping returns nothing. Returning normally means
      // a full request and reply crossed the transport.
      recv_ping();
    }

    public void send_ping() throws org.apache.thrift.TException
    {
      ping_args args = new ping_args();
      // ping_args has no fields, so the call body is an empty struct and only the message name
      // identifies the call.
      sendBase("ping", args);
    }

    public void recv_ping() throws org.apache.thrift.TException
    {
      ping_result result = new ping_result();
      receiveBase(result, "ping");
      // No field is inspected. Any reply that receiveBase accepts counts as success, so only its
      // exceptions or transport errors reach the caller.
      return;
    }

    public String getDriverId(String authenticationToken) throws org.apache.thrift.TException
    {
      // getDriverId declares no service exception. A failure on the server can reach this caller
      // only as a TApplicationException, either thrown by receiveBase or raised by the
      // missing-result check in recv_getDriverId.
      send_getDriverId(authenticationToken);
      return recv_getDriverId();
    }

    public void send_getDriverId(String authenticationToken) throws org.apache.thrift.TException
    {
      getDriverId_args args = new getDriverId_args();
      // The token is the only argument. If it is null, the args struct is sent with no fields at
      // all.
      args.setAuthenticationToken(authenticationToken);
      sendBase("getDriverId", args);
    }

    public String recv_getDriverId() throws org.apache.thrift.TException
    {
      getDriverId_result result = new getDriverId_result();
      receiveBase(result, "getDriverId");
      if (result.isSetSuccess()) {
        return result.success;
      }
      // Thrown whenever field 0 is absent. For this call that also covers a reply whose driver id
      // string was null when written, or arrived with a wire type other than STRING and was
      // skipped.
      throw new org.apache.thrift.TApplicationException(org.apache.thrift.TApplicationException.MISSING_RESULT, "getDriverId failed: unknown result");
    }

    public ProxyWebResponse executeWebRequest(String authenticationToken, ProxyWebRequest request) throws ServiceException, org.apache.thrift.TException
    {
      // Failure here is reported through ServiceException, field 1 of executeWebRequest_result,
      // not through AuthorizationException as in the other token-taking calls that declare an
      // exception.
      send_executeWebRequest(authenticationToken, request);
      return recv_executeWebRequest();
    }

    public void send_executeWebRequest(String authenticationToken, ProxyWebRequest request) throws org.apache.thrift.TException
    {
      executeWebRequest_args args = new executeWebRequest_args();
      args.setAuthenticationToken(authenticationToken);
      // request is written as a nested struct in field 2: executeWebRequest_args.write calls
      // request.write on the same protocol, between the field's begin and end markers.
      args.setRequest(request);
      sendBase("executeWebRequest", args);
    }

    public ProxyWebResponse recv_executeWebRequest() throws ServiceException, org.apache.thrift.TException
    {
      executeWebRequest_result result = new executeWebRequest_result();
      receiveBase(result, "executeWebRequest");
      if (result.isSetSuccess()) {
        return result.success;
      }
      // The ServiceException thrown is the object that executeWebRequest_result.read built from
      // the reply, so its contents are exactly what the server wrote.
      if (result.serviceException != null) {
        throw result.serviceException;
      }
      throw new org.apache.thrift.TApplicationException(org.apache.thrift.TApplicationException.MISSING_RESULT, "executeWebRequest failed: unknown result");
    }

    public int getProtocolVersion() throws org.apache.thrift.TException
    {
      send_getProtocolVersion();
      // The result is a primitive int, so its presence cannot be shown by null.
      // recv_getProtocolVersion instead relies on the isset bit that
      // getProtocolVersion_result.read sets when field 0 arrives as an I32.
      return recv_getProtocolVersion();
    }

    public void send_getProtocolVersion() throws org.apache.thrift.TException
    {
      getProtocolVersion_args args = new getProtocolVersion_args();
      // No arguments: the call body is an empty struct, and only the message name tells the server
      // which call this is.
      sendBase("getProtocolVersion", args);
    }

    public int recv_getProtocolVersion() throws org.apache.thrift.TException
    {
      getProtocolVersion_result result = new getProtocolVersion_result();
      receiveBase(result, "getProtocolVersion");
      // Example: a reply whose field 0 holds 0 sets the bit, and 0 is returned. A reply with no
      // field 0 leaves the bit clear and ends in MISSING_RESULT, even though success also reads as
      // 0 then.
      if (result.isSetSuccess()) {
        return result.success;
      }
      throw new org.apache.thrift.TApplicationException(org.apache.thrift.TApplicationException.MISSING_RESULT, "getProtocolVersion failed: unknown result");
    }

    public String getServerVersion() throws org.apache.thrift.TException
    {
      send_getServerVersion();
      // Takes no arguments and no token, so it can be called before authenticate.
      return recv_getServerVersion();
    }

    public void send_getServerVersion() throws org.apache.thrift.TException
    {
      getServerVersion_args args = new getServerVersion_args();
      sendBase("getServerVersion", args);
    }

    public String recv_getServerVersion() throws org.apache.thrift.TException
    {
      getServerVersion_result result = new getServerVersion_result();
      receiveBase(result, "getServerVersion");
      // A null version on the server and a missing field 0 both leave success null here, so
      // neither can be told apart by the caller. Both end in MISSING_RESULT.
      if (result.isSetSuccess()) {
        return result.success;
      }
      throw new org.apache.thrift.TApplicationException(org.apache.thrift.TApplicationException.MISSING_RESULT, "getServerVersion failed: unknown result");
    }

    public VehicleInfo getVehicleInfo(String authenticationToken) throws org.apache.thrift.TException
    {
      send_getVehicleInfo(authenticationToken);
      // Only the token is sent. The result declares no exception, so any failure on the server can
      // surface here only as a TApplicationException.
      return recv_getVehicleInfo();
    }

    public void send_getVehicleInfo(String authenticationToken) throws org.apache.thrift.TException
    {
      getVehicleInfo_args args = new getVehicleInfo_args();
      args.setAuthenticationToken(authenticationToken);
      sendBase("getVehicleInfo", args);
    }

    public VehicleInfo recv_getVehicleInfo() throws org.apache.thrift.TException
    {
      getVehicleInfo_result result = new getVehicleInfo_result();
      receiveBase(result, "getVehicleInfo");
      // The VehicleInfo returned is the instance that getVehicleInfo_result.read built from the
      // reply. The result struct is discarded afterwards, so the caller holds the only reference.
      if (result.isSetSuccess()) {
        return result.success;
      }
      throw new org.apache.thrift.TApplicationException(org.apache.thrift.TApplicationException.MISSING_RESULT, "getVehicleInfo failed: unknown result");
    }

    public void uploadDocument(String authenticationToken, Document document) throws AuthorizationException, org.apache.thrift.TException
    {
      send_uploadDocument(authenticationToken, document);
      // Has no return value. Returning normally only means the reply carried no
      // authorizationException field.
      recv_uploadDocument();
    }

    public void send_uploadDocument(String authenticationToken, Document document) throws org.apache.thrift.TException
    {
      uploadDocument_args args = new uploadDocument_args();
      args.setAuthenticationToken(authenticationToken);
      // document is written as a nested struct in field 2 of uploadDocument_args. Document.write
      // omits a null id or type, so the server may receive a document with either one missing.
      args.setDocument(document);
      sendBase("uploadDocument", args);
    }

    public void recv_uploadDocument() throws AuthorizationException, org.apache.thrift.TException
    {
      uploadDocument_result result = new uploadDocument_result();
      receiveBase(result, "uploadDocument");
      // With no success field to test, a missing field 1 is the success case. An empty reply
      // struct returns normally here instead of raising MISSING_RESULT as the value-returning
      // calls do.
      if (result.authorizationException != null) {
        throw result.authorizationException;
      }
      return;
    }

    public java.util.Map<String,DocumentStatus> getDocumentStatus(String authenticationToken, java.util.List<String> documentIds) throws AuthorizationException, org.apache.thrift.TException
    {
      // Sends the ids as a list and gets back a map from string keys to DocumentStatus values.
      // Which keys appear is decided by the reply, and this code does not check them against the
      // ids sent.
      send_getDocumentStatus(authenticationToken, documentIds);
      return recv_getDocumentStatus();
    }

    public void send_getDocumentStatus(String authenticationToken, java.util.List<String> documentIds) throws org.apache.thrift.TException
    {
      getDocumentStatus_args args = new getDocumentStatus_args();
      args.setAuthenticationToken(authenticationToken);
      // documentIds is stored by reference and iterated while sendBase writes the message.
      // Changing the list from another thread during the call can break the write.
      args.setDocumentIds(documentIds);
      sendBase("getDocumentStatus", args);
    }

    public java.util.Map<String,DocumentStatus> recv_getDocumentStatus() throws AuthorizationException, org.apache.thrift.TException
    {
      getDocumentStatus_result result = new getDocumentStatus_result();
      receiveBase(result, "getDocumentStatus");
      // An empty map is still a non-null, set field. A reply with zero entries therefore returns
      // an empty map, not MISSING_RESULT.
      if (result.isSetSuccess()) {
        return result.success;
      }
      if (result.authorizationException != null) {
        throw result.authorizationException;
      }
      throw new org.apache.thrift.TApplicationException(org.apache.thrift.TApplicationException.MISSING_RESULT, "getDocumentStatus failed: unknown result");
    }

    public TripData getTrip(String authenticationToken, String planId) throws AuthorizationException, org.apache.thrift.TException
    {
      send_getTrip(authenticationToken, planId);
      // Sends the token and a plan id, and returns the TripData read from field 0 of the reply.
      return recv_getTrip();
    }

    public void send_getTrip(String authenticationToken, String planId) throws org.apache.thrift.TException
    {
      getTrip_args args = new getTrip_args();
      args.setAuthenticationToken(authenticationToken);
      // planId travels as field 2, after the token in field 1. Either one may be null, and it is
      // then left out of the message.
      args.setPlanId(planId);
      sendBase("getTrip", args);
    }

    public TripData recv_getTrip() throws AuthorizationException, org.apache.thrift.TException
    {
      getTrip_result result = new getTrip_result();
      receiveBase(result, "getTrip");
      // The TripData returned is the one that getTrip_result.read created, so nothing else refers
      // to it.
      if (result.isSetSuccess()) {
        return result.success;
      }
      if (result.authorizationException != null) {
        throw result.authorizationException;
      }
      throw new org.apache.thrift.TApplicationException(org.apache.thrift.TApplicationException.MISSING_RESULT, "getTrip failed: unknown result");
    }

    public void updateTask(String authenticationToken, String planId, String destinationId, Task task) throws AuthorizationException, org.apache.thrift.TException
    {
      send_updateTask(authenticationToken, planId, destinationId, task);
      // Sends four arguments and returns nothing. As with uploadDocument, only an
      // authorizationException in the reply becomes a thrown error, and an empty reply counts as
      // success.
      recv_updateTask();
    }

    public void send_updateTask(String authenticationToken, String planId, String destinationId, Task task) throws org.apache.thrift.TException
    {
      updateTask_args args = new updateTask_args();
      args.setAuthenticationToken(authenticationToken);
      args.setPlanId(planId);
      args.setDestinationId(destinationId);
      // task is written last, as a nested struct in field 4, after the three strings in fields 1
      // to 3.
      args.setTask(task);
      sendBase("updateTask", args);
    }

    public void recv_updateTask() throws AuthorizationException, org.apache.thrift.TException
    {
      updateTask_result result = new updateTask_result();
      receiveBase(result, "updateTask");
      // The exception read from field 1 is thrown as is. Without it, the method returns normally,
      // because there is no success field to require.
      if (result.authorizationException != null) {
        throw result.authorizationException;
      }
      return;
    }

    public java.util.Map<String,String> getConfiguration(String authenticationToken) throws AuthorizationException, org.apache.thrift.TException
    {
      send_getConfiguration(authenticationToken);
      // Returns the string-to-string map read from field 0 of the reply.
      return recv_getConfiguration();
    }

    public void send_getConfiguration(String authenticationToken) throws org.apache.thrift.TException
    {
      getConfiguration_args args = new getConfiguration_args();
      args.setAuthenticationToken(authenticationToken);
      sendBase("getConfiguration", args);
    }

    public java.util.Map<String,String> recv_getConfiguration() throws AuthorizationException, org.apache.thrift.TException
    {
      getConfiguration_result result = new getConfiguration_result();
      receiveBase(result, "getConfiguration");
      // A reply with an empty map returns that empty map. Only a missing field 0 together with a
      // missing field 1 produces MISSING_RESULT.
      if (result.isSetSuccess()) {
        return result.success;
      }
      if (result.authorizationException != null) {
        throw result.authorizationException;
      }
      // The MISSING_RESULT type lets callers tell an empty reply apart from a transport failure,
      // which surfaces as a different TException.
      throw new org.apache.thrift.TApplicationException(org.apache.thrift.TApplicationException.MISSING_RESULT, "getConfiguration failed: unknown result");
    }
  }

  /**
   * The arguments of authenticate, written as the body of its call message.
   */
  public static class authenticate_args implements org.apache.thrift.TBase<authenticate_args, authenticate_args._Fields>, java.io.Serializable, Cloneable, Comparable<authenticate_args> {
    private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("authenticate_args");

    /**
     * Ids 1 to 3 fix the order the parameters are written in. They must agree with the case labels
     * in read and with the peer's definition. Field 3 is typed LIST so the reader expects a list
     * header next.
     */
    private static final org.apache.thrift.protocol.TField CLIENT_ID_FIELD_DESC = new org.apache.thrift.protocol.TField("clientId", org.apache.thrift.protocol.TType.STRING, (short)1);
    private static final org.apache.thrift.protocol.TField CLIENT_SOFTWARE_VERSION_FIELD_DESC = new org.apache.thrift.protocol.TField("clientSoftwareVersion", org.apache.thrift.protocol.TType.STRING, (short)2);
    private static final org.apache.thrift.protocol.TField MCP_FIRMWARE_VERSIONS_FIELD_DESC = new org.apache.thrift.protocol.TField("mcpFirmwareVersions", org.apache.thrift.protocol.TType.LIST, (short)3);

    public String clientId;
    public String clientSoftwareVersion;
    /**
     * Holds the caller's own list object, not a copy. Only deepCopy and the copy constructor make
     * a separate list.
     */
    public java.util.List<String> mcpFirmwareVersions;

    public enum _Fields implements org.apache.thrift.TFieldIdEnum {
      CLIENT_ID((short)1, "clientId"),
      CLIENT_SOFTWARE_VERSION((short)2, "clientSoftwareVersion"),
      MCP_FIRMWARE_VERSIONS((short)3, "mcpFirmwareVersions");

      /**
       * Find the _Fields constant that matches fieldId, or null if its not found.
       */
      public static _Fields findByThriftId(int fieldId) {
        // findByThriftId returns CLIENT_ID for 1 and MCP_FIRMWARE_VERSIONS for 3, and null for any
        // id outside 1 to 3. values() makes a new array on each call, so every lookup allocates.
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

    public authenticate_args() {
    }

    public authenticate_args(authenticate_args other) {
      if (other.isSetClientId()) {
        this.clientId = other.clientId;
      }
      if (other.isSetClientSoftwareVersion()) {
        this.clientSoftwareVersion = other.clientSoftwareVersion;
      }
      if (other.isSetMcpFirmwareVersions()) {
        // The list is copied into a new ArrayList, so adding to or removing from the copy leaves
        // other's list unchanged. The strings inside are shared, which is enough since strings
        // cannot change.
        this.mcpFirmwareVersions = new java.util.ArrayList<String>(other.mcpFirmwareVersions);
      }
    }

    public authenticate_args deepCopy() {
      return new authenticate_args(this);
    }

    @Override
    public void clear() {
      // Every field goes back to null, the unset state. A cleared instance therefore writes as an
      // empty struct.
      this.clientId = null;
      this.clientSoftwareVersion = null;
      this.mcpFirmwareVersions = null;
    }

    public authenticate_args setClientId(String clientId) {
      this.clientId = clientId;
      return this;
    }

    public boolean isSetClientId() {
      return this.clientId != null;
    }

    public authenticate_args setClientSoftwareVersion(String clientSoftwareVersion) {
      this.clientSoftwareVersion = clientSoftwareVersion;
      return this;
    }

    public boolean isSetClientSoftwareVersion() {
      return this.clientSoftwareVersion != null;
    }

    public authenticate_args setMcpFirmwareVersions(java.util.List<String> mcpFirmwareVersions) {
      // The argument itself is kept. Later changes to that list by the caller show up in this
      // struct and in what write sends.
      this.mcpFirmwareVersions = mcpFirmwareVersions;
      return this;
    }

    public boolean isSetMcpFirmwareVersions() {
      return this.mcpFirmwareVersions != null;
    }

    /**
     * The cast to List<String> is unchecked. A list holding other element types passes here and
     * fails only when write's loop reads an element as a String.
     */
    @SuppressWarnings("unchecked")
    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case CLIENT_ID:
        this.clientId = (String)value;
        break;
      case CLIENT_SOFTWARE_VERSION:
        this.clientSoftwareVersion = (String)value;
        break;
      case MCP_FIRMWARE_VERSIONS:
        this.mcpFirmwareVersions = (java.util.List<String>)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      // Returns the field itself, not a copy. Changing a returned list changes this struct.
      switch (field) {
      case CLIENT_ID:
        return this.clientId;
      case CLIENT_SOFTWARE_VERSION:
        return this.clientSoftwareVersion;
      case MCP_FIRMWARE_VERSIONS:
        return this.mcpFirmwareVersions;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      // A null field is rejected with IllegalArgumentException here, while setFieldValue and
      // getFieldValue fail on null with NullPointerException from their switch.
      if (field == null) {
        throw new IllegalArgumentException();
      }

      switch (field) {
      case CLIENT_ID:
        return isSetClientId();
      case CLIENT_SOFTWARE_VERSION:
        return isSetClientSoftwareVersion();
      case MCP_FIRMWARE_VERSIONS:
        return isSetMcpFirmwareVersions();
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(authenticate_args other) {
      for (_Fields field : _Fields.values()) {
        // Fields are compared in id order, so clientId decides first. Two lists are compared only
        // when both strings before them are equal, and TBaseHelper then compares sizes before
        // elements. Example: ["1"] against ["0","9"] is negative, because size 1 is less than 2.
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
        // Each pass reads one field header. A STOP type ends the loop, and every other field is
        // consumed inside the switch so that the next header lines up.
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == org.apache.thrift.protocol.TType.STOP) {
          break;
        }
        switch (schemeField.id) {
          case 1: // CLIENT_ID
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              this.clientId = iprot.readString();
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // CLIENT_SOFTWARE_VERSION
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              this.clientSoftwareVersion = iprot.readString();
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // MCP_FIRMWARE_VERSIONS
            if (schemeField.type == org.apache.thrift.protocol.TType.LIST) {
              {
                // The header gives the element count. The list is sized to it and exactly that
                // many strings are read: a header of size 2 gives two readString calls and a
                // two-element list. A repeated field 3 replaces the earlier list.
                org.apache.thrift.protocol.TList _list0 = iprot.readListBegin();
                this.mcpFirmwareVersions = new java.util.ArrayList<String>(_list0.size);
                String _elem1;
                for (int _i2 = 0; _i2 < _list0.size; ++_i2)
                {
                  _elem1 = iprot.readString();
                  this.mcpFirmwareVersions.add(_elem1);
                }
                iprot.readListEnd();
              }
            } else {
              // If field 3 arrives with a type other than LIST, the whole value is skipped and
              // mcpFirmwareVersions keeps whatever it held before.
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
      oprot.writeStructBegin(STRUCT_DESC);
      if (this.clientId != null) {
        oprot.writeFieldBegin(CLIENT_ID_FIELD_DESC);
        oprot.writeString(this.clientId);
        oprot.writeFieldEnd();
      }
      if (this.clientSoftwareVersion != null) {
        oprot.writeFieldBegin(CLIENT_SOFTWARE_VERSION_FIELD_DESC);
        oprot.writeString(this.clientSoftwareVersion);
        oprot.writeFieldEnd();
      }
      if (this.mcpFirmwareVersions != null) {
        oprot.writeFieldBegin(MCP_FIRMWARE_VERSIONS_FIELD_DESC);
        {
          // The header records element type STRING and the size taken before the loop. The number
          // of writeString calls must equal that size, or a reader would misparse the rest of the
          // message.
          oprot.writeListBegin(new org.apache.thrift.protocol.TList(org.apache.thrift.protocol.TType.STRING, this.mcpFirmwareVersions.size()));
          for (String _iter0 : this.mcpFirmwareVersions)
          {
            oprot.writeString(_iter0);
          }
          oprot.writeListEnd();
        }
        oprot.writeFieldEnd();
      }
      // The stop marker ends the server's read loop for this struct. writeStructEnd then closes
      // the struct's bounds.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * The reply to authenticate: the return value in field 0, or the declared exception.
   */
  public static class authenticate_result implements org.apache.thrift.TBase<authenticate_result, authenticate_result._Fields>, java.io.Serializable, Cloneable, Comparable<authenticate_result> {
    private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("authenticate_result");

    /**
     * Id 0 carries the call's return value and id 1 the declared exception. recv_authenticate
     * depends on this layout.
     */
    private static final org.apache.thrift.protocol.TField SUCCESS_FIELD_DESC = new org.apache.thrift.protocol.TField("success", org.apache.thrift.protocol.TType.STRING, (short)0);
    private static final org.apache.thrift.protocol.TField AUTHORIZATION_EXCEPTION_FIELD_DESC = new org.apache.thrift.protocol.TField("authorizationException", org.apache.thrift.protocol.TType.STRUCT, (short)1);

    public String success;
    /**
     * Set only when the reply carried field 1. recv_authenticate throws this object directly, and
     * only when success is null.
     */
    public AuthorizationException authorizationException;

    public enum _Fields implements org.apache.thrift.TFieldIdEnum {
      SUCCESS((short)0, "success"),
      AUTHORIZATION_EXCEPTION((short)1, "authorizationException");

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

    public authenticate_result() {
    }

    public authenticate_result(authenticate_result other) {
      if (other.isSetSuccess()) {
        this.success = other.success;
      }
      if (other.isSetAuthorizationException()) {
        // A new AuthorizationException is built from other's through its copy constructor, so the
        // two results do not share the exception object.
        this.authorizationException = new AuthorizationException(other.authorizationException);
      }
    }

    public authenticate_result deepCopy() {
      return new authenticate_result(this);
    }

    @Override
    public void clear() {
      this.success = null;
      this.authorizationException = null;
    }

    public authenticate_result setSuccess(String success) {
      this.success = success;
      return this;
    }

    public boolean isSetSuccess() {
      return this.success != null;
    }

    public authenticate_result setAuthorizationException(AuthorizationException authorizationException) {
      this.authorizationException = authorizationException;
      return this;
    }

    public boolean isSetAuthorizationException() {
      return this.authorizationException != null;
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case SUCCESS:
        this.success = (String)value;
        break;
      case AUTHORIZATION_EXCEPTION:
        this.authorizationException = (AuthorizationException)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case SUCCESS:
        return this.success;
      case AUTHORIZATION_EXCEPTION:
        return this.authorizationException;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }

      switch (field) {
      case SUCCESS:
        return isSetSuccess();
      case AUTHORIZATION_EXCEPTION:
        return isSetAuthorizationException();
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(authenticate_result other) {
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
          case 0: // SUCCESS
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              this.success = iprot.readString();
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 1: // AUTHORIZATION_EXCEPTION
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              // A fresh AuthorizationException reads its own fields up to its stop marker, so this
              // loop resumes at the reply's next field header. A second field 1 would replace the
              // first.
              this.authorizationException = new AuthorizationException();
              this.authorizationException.read(iprot);
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
      oprot.writeStructBegin(STRUCT_DESC);
      // Both fields are written when both are set. recv_authenticate, reading such a reply, would
      // return success and ignore the exception.
      if (this.success != null) {
        oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
        oprot.writeString(this.success);
        oprot.writeFieldEnd();
      }
      if (this.authorizationException != null) {
        oprot.writeFieldBegin(AUTHORIZATION_EXCEPTION_FIELD_DESC);
        this.authorizationException.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * The arguments of ping, written as the body of its call message.
   */
  public static class ping_args implements org.apache.thrift.TBase<ping_args, ping_args._Fields>, java.io.Serializable, Cloneable, Comparable<ping_args> {
    private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("ping_args");

    public enum _Fields implements org.apache.thrift.TFieldIdEnum {
  /**
   * No constants: ping takes no arguments, so findByThriftId finds nothing and the generic
   * accessors have no valid field to act on.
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

    public ping_args() {
    }

    public ping_args(ping_args other) {
    }

    public ping_args deepCopy() {
      return new ping_args(this);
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
      if (field == null) {
        throw new IllegalArgumentException();
      }

      switch (field) {
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(ping_args other) {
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
          // Every incoming field is skipped by its wire type, so a body with unexpected fields
          // still decodes into an empty struct.
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
      oprot.writeStructBegin(STRUCT_DESC);
      // A ping call's body is just the stop marker.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * The reply to ping: an empty struct.
   */
  public static class ping_result implements org.apache.thrift.TBase<ping_result, ping_result._Fields>, java.io.Serializable, Cloneable, Comparable<ping_result> {
    private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("ping_result");

    public enum _Fields implements org.apache.thrift.TFieldIdEnum {
  /**
   * No constants, because ping returns nothing and declares no exception.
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

    public ping_result() {
    }

    public ping_result(ping_result other) {
    }

    public ping_result deepCopy() {
      return new ping_result(this);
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
      if (field == null) {
        throw new IllegalArgumentException();
      }

      switch (field) {
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(ping_result other) {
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
        // recv_ping depends on this loop reading the whole reply body, skipping any field present,
        // so that the protocol is left at the message end.
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == org.apache.thrift.protocol.TType.STOP) {
          break;
        }
        switch (schemeField.id) {
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
      oprot.writeStructBegin(STRUCT_DESC);
      // The reply body is empty apart from the stop marker.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * The arguments of getDriverId, written as the body of its call message.
   */
  public static class getDriverId_args implements org.apache.thrift.TBase<getDriverId_args, getDriverId_args._Fields>, java.io.Serializable, Cloneable, Comparable<getDriverId_args> {
    private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("getDriverId_args");

    /**
     * The token is field 1. read's case label and the _Fields constant repeat that id.
     */
    private static final org.apache.thrift.protocol.TField AUTHENTICATION_TOKEN_FIELD_DESC = new org.apache.thrift.protocol.TField("authenticationToken", org.apache.thrift.protocol.TType.STRING, (short)1);

    public String authenticationToken;

    public enum _Fields implements org.apache.thrift.TFieldIdEnum {
      AUTHENTICATION_TOKEN((short)1, "authenticationToken");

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

    public getDriverId_args() {
    }

    public getDriverId_args(getDriverId_args other) {
      if (other.isSetAuthenticationToken()) {
        // Shares the token string, which cannot change, so this copy is independent of other.
        this.authenticationToken = other.authenticationToken;
      }
    }

    public getDriverId_args deepCopy() {
      return new getDriverId_args(this);
    }

    @Override
    public void clear() {
      this.authenticationToken = null;
    }

    public getDriverId_args setAuthenticationToken(String authenticationToken) {
      this.authenticationToken = authenticationToken;
      return this;
    }

    public boolean isSetAuthenticationToken() {
      return this.authenticationToken != null;
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case AUTHENTICATION_TOKEN:
        this.authenticationToken = (String)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case AUTHENTICATION_TOKEN:
        return this.authenticationToken;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }

      switch (field) {
      case AUTHENTICATION_TOKEN:
        return isSetAuthenticationToken();
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(getDriverId_args other) {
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
          case 1: // AUTHENTICATION_TOKEN
            // A token of any type other than STRING is skipped, leaving authenticationToken at its
            // previous value.
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              this.authenticationToken = iprot.readString();
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
      oprot.writeStructBegin(STRUCT_DESC);
      // A null token is left out entirely, so the server sees no field 1 at all rather than an
      // empty string.
      if (this.authenticationToken != null) {
        oprot.writeFieldBegin(AUTHENTICATION_TOKEN_FIELD_DESC);
        oprot.writeString(this.authenticationToken);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * The reply to getDriverId: the return value in field 0.
   */
  public static class getDriverId_result implements org.apache.thrift.TBase<getDriverId_result, getDriverId_result._Fields>, java.io.Serializable, Cloneable, Comparable<getDriverId_result> {
    private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("getDriverId_result");

    /**
     * Only field 0 exists: getDriverId declares no exception, so this struct has no slot for one.
     * An error from the server can arrive only as a TApplicationException message.
     */
    private static final org.apache.thrift.protocol.TField SUCCESS_FIELD_DESC = new org.apache.thrift.protocol.TField("success", org.apache.thrift.protocol.TType.STRING, (short)0);

    public String success;

    public enum _Fields implements org.apache.thrift.TFieldIdEnum {
      SUCCESS((short)0, "success");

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

    public getDriverId_result() {
    }

    public getDriverId_result(getDriverId_result other) {
      if (other.isSetSuccess()) {
        // The driver id is a string, so copying the reference gives an independent copy.
        this.success = other.success;
      }
    }

    public getDriverId_result deepCopy() {
      return new getDriverId_result(this);
    }

    @Override
    public void clear() {
      this.success = null;
    }

    public getDriverId_result setSuccess(String success) {
      this.success = success;
      return this;
    }

    public boolean isSetSuccess() {
      return this.success != null;
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case SUCCESS:
        this.success = (String)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case SUCCESS:
        return this.success;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }

      switch (field) {
      case SUCCESS:
        return isSetSuccess();
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(getDriverId_result other) {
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
          case 0: // SUCCESS
            // A field 0 of a type other than STRING is skipped. success then stays null, and
            // recv_getDriverId reports MISSING_RESULT.
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              this.success = iprot.readString();
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
      oprot.writeStructBegin(STRUCT_DESC);
      // A null success is omitted, which is why the client cannot tell a null driver id from a
      // missing one.
      if (this.success != null) {
        oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
        oprot.writeString(this.success);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * The arguments of executeWebRequest, written as the body of its call message.
   */
  public static class executeWebRequest_args implements org.apache.thrift.TBase<executeWebRequest_args, executeWebRequest_args._Fields>, java.io.Serializable, Cloneable, Comparable<executeWebRequest_args> {
    private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("executeWebRequest_args");

    private static final org.apache.thrift.protocol.TField AUTHENTICATION_TOKEN_FIELD_DESC = new org.apache.thrift.protocol.TField("authenticationToken", org.apache.thrift.protocol.TType.STRING, (short)1);
    /**
     * The request travels as a nested STRUCT in field 2, after the token.
     */
    private static final org.apache.thrift.protocol.TField REQUEST_FIELD_DESC = new org.apache.thrift.protocol.TField("request", org.apache.thrift.protocol.TType.STRUCT, (short)2);

    public String authenticationToken;
    public ProxyWebRequest request;

    public enum _Fields implements org.apache.thrift.TFieldIdEnum {
      AUTHENTICATION_TOKEN((short)1, "authenticationToken"),
      REQUEST((short)2, "request");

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

    public executeWebRequest_args() {
    }

    public executeWebRequest_args(executeWebRequest_args other) {
      if (other.isSetAuthenticationToken()) {
        this.authenticationToken = other.authenticationToken;
      }
      if (other.isSetRequest()) {
        // The request is rebuilt with ProxyWebRequest's copy constructor, so the copy holds its
        // own instance rather than other's.
        this.request = new ProxyWebRequest(other.request);
      }
    }

    public executeWebRequest_args deepCopy() {
      return new executeWebRequest_args(this);
    }

    @Override
    public void clear() {
      this.authenticationToken = null;
      this.request = null;
    }

    public executeWebRequest_args setAuthenticationToken(String authenticationToken) {
      this.authenticationToken = authenticationToken;
      return this;
    }

    public boolean isSetAuthenticationToken() {
      return this.authenticationToken != null;
    }

    public executeWebRequest_args setRequest(ProxyWebRequest request) {
      // The caller's ProxyWebRequest is kept as is. Changes made to it before write runs are what
      // gets sent.
      this.request = request;
      return this;
    }

    public boolean isSetRequest() {
      return this.request != null;
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case AUTHENTICATION_TOKEN:
        this.authenticationToken = (String)value;
        break;
      case REQUEST:
        this.request = (ProxyWebRequest)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case AUTHENTICATION_TOKEN:
        return this.authenticationToken;
      case REQUEST:
        return this.request;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }

      switch (field) {
      case AUTHENTICATION_TOKEN:
        return isSetAuthenticationToken();
      case REQUEST:
        return isSetRequest();
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(executeWebRequest_args other) {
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
          case 1: // AUTHENTICATION_TOKEN
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              this.authenticationToken = iprot.readString();
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // REQUEST
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              // A fresh ProxyWebRequest reads the nested struct up to its own stop marker. A field
              // 2 of any other type is skipped and request keeps its prior value.
              this.request = new ProxyWebRequest();
              this.request.read(iprot);
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
      oprot.writeStructBegin(STRUCT_DESC);
      if (this.authenticationToken != null) {
        oprot.writeFieldBegin(AUTHENTICATION_TOKEN_FIELD_DESC);
        oprot.writeString(this.authenticationToken);
        oprot.writeFieldEnd();
      }
      if (this.request != null) {
        oprot.writeFieldBegin(REQUEST_FIELD_DESC);
        // request.write emits its own struct begin, fields, stop and end inside this field, so the
        // outer writeFieldEnd must follow it.
        this.request.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * The reply to executeWebRequest: the return value in field 0, or the declared exception.
   */
  public static class executeWebRequest_result implements org.apache.thrift.TBase<executeWebRequest_result, executeWebRequest_result._Fields>, java.io.Serializable, Cloneable, Comparable<executeWebRequest_result> {
    private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("executeWebRequest_result");

    /**
     * Both fields are STRUCTs, a ProxyWebResponse in field 0 and a ServiceException in field 1.
     * read tells them apart only by id.
     */
    private static final org.apache.thrift.protocol.TField SUCCESS_FIELD_DESC = new org.apache.thrift.protocol.TField("success", org.apache.thrift.protocol.TType.STRUCT, (short)0);
    private static final org.apache.thrift.protocol.TField SERVICE_EXCEPTION_FIELD_DESC = new org.apache.thrift.protocol.TField("serviceException", org.apache.thrift.protocol.TType.STRUCT, (short)1);

    public ProxyWebResponse success;
    public ServiceException serviceException;

    public enum _Fields implements org.apache.thrift.TFieldIdEnum {
      SUCCESS((short)0, "success"),
      SERVICE_EXCEPTION((short)1, "serviceException");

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

    public executeWebRequest_result() {
    }

    public executeWebRequest_result(executeWebRequest_result other) {
      if (other.isSetSuccess()) {
        // Both nested values are rebuilt through their own copy constructors, so the copy shares
        // neither object with other.
        this.success = new ProxyWebResponse(other.success);
      }
      if (other.isSetServiceException()) {
        this.serviceException = new ServiceException(other.serviceException);
      }
    }

    public executeWebRequest_result deepCopy() {
      return new executeWebRequest_result(this);
    }

    @Override
    public void clear() {
      this.success = null;
      this.serviceException = null;
    }

    public executeWebRequest_result setSuccess(ProxyWebResponse success) {
      this.success = success;
      return this;
    }

    public boolean isSetSuccess() {
      return this.success != null;
    }

    public executeWebRequest_result setServiceException(ServiceException serviceException) {
      this.serviceException = serviceException;
      return this;
    }

    public boolean isSetServiceException() {
      return this.serviceException != null;
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case SUCCESS:
        this.success = (ProxyWebResponse)value;
        break;
      case SERVICE_EXCEPTION:
        this.serviceException = (ServiceException)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case SUCCESS:
        return this.success;
      case SERVICE_EXCEPTION:
        return this.serviceException;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }

      switch (field) {
      case SUCCESS:
        return isSetSuccess();
      case SERVICE_EXCEPTION:
        return isSetServiceException();
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(executeWebRequest_result other) {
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
          case 0: // SUCCESS
            // The response is read as a nested struct. recv_executeWebRequest returns this
            // instance when it is set, before looking at the exception.
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              this.success = new ProxyWebResponse();
              this.success.read(iprot);
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 1: // SERVICE_EXCEPTION
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              // The ServiceException built here is what recv_executeWebRequest throws when no
              // response is present.
              this.serviceException = new ServiceException();
              this.serviceException.read(iprot);
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
      oprot.writeStructBegin(STRUCT_DESC);
      if (this.success != null) {
        oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
        this.success.write(oprot);
        oprot.writeFieldEnd();
      }
      // Written after the response when both are set, in id order 0 then 1.
      if (this.serviceException != null) {
        oprot.writeFieldBegin(SERVICE_EXCEPTION_FIELD_DESC);
        this.serviceException.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * The arguments of getProtocolVersion, written as the body of its call message.
   */
  public static class getProtocolVersion_args implements org.apache.thrift.TBase<getProtocolVersion_args, getProtocolVersion_args._Fields>, java.io.Serializable, Cloneable, Comparable<getProtocolVersion_args> {
    private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("getProtocolVersion_args");

    public enum _Fields implements org.apache.thrift.TFieldIdEnum {
  /**
   * No constants, since getProtocolVersion takes no arguments.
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

    public getProtocolVersion_args() {
    }

    public getProtocolVersion_args(getProtocolVersion_args other) {
    }

    public getProtocolVersion_args deepCopy() {
      return new getProtocolVersion_args(this);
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
      if (field == null) {
        throw new IllegalArgumentException();
      }

      switch (field) {
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(getProtocolVersion_args other) {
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
          // Any field in the body is skipped, so extra fields from a peer do not break decoding.
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
      oprot.writeStructBegin(STRUCT_DESC);
      // The call body is just the stop marker.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * The reply to getProtocolVersion: the return value in field 0.
   */
  public static class getProtocolVersion_result implements org.apache.thrift.TBase<getProtocolVersion_result, getProtocolVersion_result._Fields>, java.io.Serializable, Cloneable, Comparable<getProtocolVersion_result> {
    private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("getProtocolVersion_result");

    /**
     * Field 0 is an I32, and read accepts it only with that wire type.
     */
    private static final org.apache.thrift.protocol.TField SUCCESS_FIELD_DESC = new org.apache.thrift.protocol.TField("success", org.apache.thrift.protocol.TType.I32, (short)0);

    /**
     * A primitive cannot be null, so this value alone cannot say whether the field arrived.
     * __isset_bitfield carries that fact.
     */
    public int success;

    public enum _Fields implements org.apache.thrift.TFieldIdEnum {
      SUCCESS((short)0, "success");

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

    // isset id assignments
    private static final int __SUCCESS_ISSET_ID = 0;
    /**
     * Bit __SUCCESS_ISSET_ID, bit 0, records whether success is set. The byte starts at 0, so a
     * new result reports success as unset.
     */
    private byte __isset_bitfield = 0;

    public getProtocolVersion_result() {
    }

    public getProtocolVersion_result(getProtocolVersion_result other) {
      // The bitfield is copied along with the value so the copy reports the same set state.
      // Copying success alone would make a set 0 look unset.
      __isset_bitfield = other.__isset_bitfield;
      this.success = other.success;
    }

    public getProtocolVersion_result deepCopy() {
      return new getProtocolVersion_result(this);
    }

    @Override
    public void clear() {
      // Clears the bit and zeroes the value. isSetSuccess then returns false, and write omits the
      // field.
      setSuccessIsSet(false);
      this.success = 0;
    }

    public getProtocolVersion_result setSuccess(int success) {
      this.success = success;
      // The bit is set after the value is stored, so setSuccess(0) still counts as a result.
      setSuccessIsSet(true);
      return this;
    }

    public boolean isSetSuccess() {
      // testBit checks bit 0 of the byte: a byte of 1 gives true, 0 gives false.
      return org.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __SUCCESS_ISSET_ID);
    }

    public void setSuccessIsSet(boolean value) {
      // setBit returns a new byte with the bit set or cleared. The result must be stored back,
      // because the byte is passed by value.
      __isset_bitfield = org.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __SUCCESS_ISSET_ID, value);
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case SUCCESS:
        if (value == null) {
          // A null value clears the bit but leaves the old int in success. getFieldValue still
          // returns that number, so only isSet tells whether it counts.
          setSuccessIsSet(false);
        } else {
          // The value is unboxed from Integer. A value of any other type throws
          // ClassCastException.
          setSuccess((Integer)value);
        }
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case SUCCESS:
        // Returns the int boxed, whether or not the bit is set. After clear it is 0.
        return this.success;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }

      switch (field) {
      case SUCCESS:
        return isSetSuccess();
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(getProtocolVersion_result other) {
      for (_Fields field : _Fields.values()) {
        // Example: success 3 set against other unset gives 1. Both set, with 3 and 5, gives a
        // negative value from the Integer comparison.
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
          case 0: // SUCCESS
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              // The bit is set right after the value is read. recv_getProtocolVersion tests that
              // bit, not the value.
              this.success = iprot.readI32();
              setSuccessIsSet(true);
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
      oprot.writeStructBegin(STRUCT_DESC);
      // write tests the bit, not the value, so an unset field is left out even if success holds a
      // leftover number.
      if (isSetSuccess()) {
        oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
        oprot.writeI32(this.success);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * The arguments of getServerVersion, written as the body of its call message.
   */
  public static class getServerVersion_args implements org.apache.thrift.TBase<getServerVersion_args, getServerVersion_args._Fields>, java.io.Serializable, Cloneable, Comparable<getServerVersion_args> {
    private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("getServerVersion_args");

    public enum _Fields implements org.apache.thrift.TFieldIdEnum {
  /**
   * No constants, since getServerVersion takes no arguments.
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

    public getServerVersion_args() {
    }

    public getServerVersion_args(getServerVersion_args other) {
    }

    public getServerVersion_args deepCopy() {
      return new getServerVersion_args(this);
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
      if (field == null) {
        throw new IllegalArgumentException();
      }

      switch (field) {
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(getServerVersion_args other) {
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
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
      // The call body is only the stop marker.
      oprot.writeStructBegin(STRUCT_DESC);
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * The reply to getServerVersion: the return value in field 0.
   */
  public static class getServerVersion_result implements org.apache.thrift.TBase<getServerVersion_result, getServerVersion_result._Fields>, java.io.Serializable, Cloneable, Comparable<getServerVersion_result> {
    private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("getServerVersion_result");

    /**
     * Field 0 is a STRING, and there is no exception field.
     */
    private static final org.apache.thrift.protocol.TField SUCCESS_FIELD_DESC = new org.apache.thrift.protocol.TField("success", org.apache.thrift.protocol.TType.STRING, (short)0);

    public String success;

    public enum _Fields implements org.apache.thrift.TFieldIdEnum {
      SUCCESS((short)0, "success");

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

    public getServerVersion_result() {
    }

    public getServerVersion_result(getServerVersion_result other) {
      // Copying the reference is enough because the string cannot change.
      if (other.isSetSuccess()) {
        this.success = other.success;
      }
    }

    public getServerVersion_result deepCopy() {
      return new getServerVersion_result(this);
    }

    @Override
    public void clear() {
      this.success = null;
    }

    public getServerVersion_result setSuccess(String success) {
      this.success = success;
      return this;
    }

    public boolean isSetSuccess() {
      return this.success != null;
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case SUCCESS:
        this.success = (String)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case SUCCESS:
        return this.success;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }

      switch (field) {
      case SUCCESS:
        return isSetSuccess();
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(getServerVersion_result other) {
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
          case 0: // SUCCESS
            // A field 0 of any other type is skipped, leaving success null, which
            // recv_getServerVersion reports as MISSING_RESULT.
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              this.success = iprot.readString();
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
      oprot.writeStructBegin(STRUCT_DESC);
      // A null success is omitted from the reply body.
      if (this.success != null) {
        oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
        oprot.writeString(this.success);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * The arguments of getVehicleInfo, written as the body of its call message.
   */
  public static class getVehicleInfo_args implements org.apache.thrift.TBase<getVehicleInfo_args, getVehicleInfo_args._Fields>, java.io.Serializable, Cloneable, Comparable<getVehicleInfo_args> {
    private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("getVehicleInfo_args");

    /**
     * Same token layout as the other single-token calls: a STRING in field 1.
     */
    private static final org.apache.thrift.protocol.TField AUTHENTICATION_TOKEN_FIELD_DESC = new org.apache.thrift.protocol.TField("authenticationToken", org.apache.thrift.protocol.TType.STRING, (short)1);

    public String authenticationToken;

    public enum _Fields implements org.apache.thrift.TFieldIdEnum {
      AUTHENTICATION_TOKEN((short)1, "authenticationToken");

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

    public getVehicleInfo_args() {
    }

    public getVehicleInfo_args(getVehicleInfo_args other) {
      if (other.isSetAuthenticationToken()) {
        this.authenticationToken = other.authenticationToken;
      }
    }

    public getVehicleInfo_args deepCopy() {
      return new getVehicleInfo_args(this);
    }

    @Override
    public void clear() {
      this.authenticationToken = null;
    }

    public getVehicleInfo_args setAuthenticationToken(String authenticationToken) {
      this.authenticationToken = authenticationToken;
      return this;
    }

    public boolean isSetAuthenticationToken() {
      return this.authenticationToken != null;
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case AUTHENTICATION_TOKEN:
        this.authenticationToken = (String)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case AUTHENTICATION_TOKEN:
        return this.authenticationToken;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }

      switch (field) {
      case AUTHENTICATION_TOKEN:
        return isSetAuthenticationToken();
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(getVehicleInfo_args other) {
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
          case 1: // AUTHENTICATION_TOKEN
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              this.authenticationToken = iprot.readString();
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
      oprot.writeStructBegin(STRUCT_DESC);
      // A null token is sent as an empty body.
      if (this.authenticationToken != null) {
        oprot.writeFieldBegin(AUTHENTICATION_TOKEN_FIELD_DESC);
        oprot.writeString(this.authenticationToken);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * The reply to getVehicleInfo: the return value in field 0.
   */
  public static class getVehicleInfo_result implements org.apache.thrift.TBase<getVehicleInfo_result, getVehicleInfo_result._Fields>, java.io.Serializable, Cloneable, Comparable<getVehicleInfo_result> {
    private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("getVehicleInfo_result");

    /**
     * The return value is a nested STRUCT in field 0, and no exception field is declared.
     */
    private static final org.apache.thrift.protocol.TField SUCCESS_FIELD_DESC = new org.apache.thrift.protocol.TField("success", org.apache.thrift.protocol.TType.STRUCT, (short)0);

    public VehicleInfo success;

    public enum _Fields implements org.apache.thrift.TFieldIdEnum {
      SUCCESS((short)0, "success");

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

    public getVehicleInfo_result() {
    }

    public getVehicleInfo_result(getVehicleInfo_result other) {
      if (other.isSetSuccess()) {
        // A new VehicleInfo is built from other's through its copy constructor, so the two results
        // do not share it.
        this.success = new VehicleInfo(other.success);
      }
    }

    public getVehicleInfo_result deepCopy() {
      return new getVehicleInfo_result(this);
    }

    @Override
    public void clear() {
      this.success = null;
    }

    public getVehicleInfo_result setSuccess(VehicleInfo success) {
      this.success = success;
      return this;
    }

    public boolean isSetSuccess() {
      return this.success != null;
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case SUCCESS:
        this.success = (VehicleInfo)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case SUCCESS:
        return this.success;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }

      switch (field) {
      case SUCCESS:
        return isSetSuccess();
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(getVehicleInfo_result other) {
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
          case 0: // SUCCESS
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              // A fresh VehicleInfo reads the nested struct up to its own stop marker, so this
              // loop resumes at the next field header.
              this.success = new VehicleInfo();
              this.success.read(iprot);
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
      oprot.writeStructBegin(STRUCT_DESC);
      if (this.success != null) {
        oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
        // VehicleInfo.write emits its whole struct inside field 0.
        this.success.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * The arguments of uploadDocument, written as the body of its call message.
   */
  public static class uploadDocument_args implements org.apache.thrift.TBase<uploadDocument_args, uploadDocument_args._Fields>, java.io.Serializable, Cloneable, Comparable<uploadDocument_args> {
    private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("uploadDocument_args");

    private static final org.apache.thrift.protocol.TField AUTHENTICATION_TOKEN_FIELD_DESC = new org.apache.thrift.protocol.TField("authenticationToken", org.apache.thrift.protocol.TType.STRING, (short)1);
    /**
     * The document is a nested STRUCT in field 2, written after the token.
     */
    private static final org.apache.thrift.protocol.TField DOCUMENT_FIELD_DESC = new org.apache.thrift.protocol.TField("document", org.apache.thrift.protocol.TType.STRUCT, (short)2);

    public String authenticationToken;
    public Document document;

    public enum _Fields implements org.apache.thrift.TFieldIdEnum {
      AUTHENTICATION_TOKEN((short)1, "authenticationToken"),
      DOCUMENT((short)2, "document");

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

    public uploadDocument_args() {
    }

    public uploadDocument_args(uploadDocument_args other) {
      if (other.isSetAuthenticationToken()) {
        this.authenticationToken = other.authenticationToken;
      }
      if (other.isSetDocument()) {
        // Uses Document's copy constructor, which copies the id and type references, so the copy
        // holds its own Document.
        this.document = new Document(other.document);
      }
    }

    public uploadDocument_args deepCopy() {
      return new uploadDocument_args(this);
    }

    @Override
    public void clear() {
      this.authenticationToken = null;
      this.document = null;
    }

    public uploadDocument_args setAuthenticationToken(String authenticationToken) {
      this.authenticationToken = authenticationToken;
      return this;
    }

    public boolean isSetAuthenticationToken() {
      return this.authenticationToken != null;
    }

    public uploadDocument_args setDocument(Document document) {
      // The caller's Document is kept by reference until write sends it.
      this.document = document;
      return this;
    }

    public boolean isSetDocument() {
      return this.document != null;
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case AUTHENTICATION_TOKEN:
        this.authenticationToken = (String)value;
        break;
      case DOCUMENT:
        this.document = (Document)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case AUTHENTICATION_TOKEN:
        return this.authenticationToken;
      case DOCUMENT:
        return this.document;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }

      switch (field) {
      case AUTHENTICATION_TOKEN:
        return isSetAuthenticationToken();
      case DOCUMENT:
        return isSetDocument();
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(uploadDocument_args other) {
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
          case 1: // AUTHENTICATION_TOKEN
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              this.authenticationToken = iprot.readString();
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // DOCUMENT
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              // Document.read takes the nested struct up to its stop marker and leaves the
              // protocol at this field's end, ready for readFieldEnd.
              this.document = new Document();
              this.document.read(iprot);
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
      oprot.writeStructBegin(STRUCT_DESC);
      if (this.authenticationToken != null) {
        oprot.writeFieldBegin(AUTHENTICATION_TOKEN_FIELD_DESC);
        oprot.writeString(this.authenticationToken);
        oprot.writeFieldEnd();
      }
      if (this.document != null) {
        oprot.writeFieldBegin(DOCUMENT_FIELD_DESC);
        // Document.write emits only its non-null fields, then its own stop marker, inside field 2.
        this.document.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * The reply to uploadDocument: empty, or the declared exception.
   */
  public static class uploadDocument_result implements org.apache.thrift.TBase<uploadDocument_result, uploadDocument_result._Fields>, java.io.Serializable, Cloneable, Comparable<uploadDocument_result> {
    private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("uploadDocument_result");

    /**
     * Only field 1 exists: uploadDocument returns nothing, so recv_uploadDocument treats a reply
     * with no fields as success.
     */
    private static final org.apache.thrift.protocol.TField AUTHORIZATION_EXCEPTION_FIELD_DESC = new org.apache.thrift.protocol.TField("authorizationException", org.apache.thrift.protocol.TType.STRUCT, (short)1);

    public AuthorizationException authorizationException;

    public enum _Fields implements org.apache.thrift.TFieldIdEnum {
      AUTHORIZATION_EXCEPTION((short)1, "authorizationException");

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

    public uploadDocument_result() {
    }

    public uploadDocument_result(uploadDocument_result other) {
      if (other.isSetAuthorizationException()) {
        // A new AuthorizationException is built from other's, so the copy does not share it.
        this.authorizationException = new AuthorizationException(other.authorizationException);
      }
    }

    public uploadDocument_result deepCopy() {
      return new uploadDocument_result(this);
    }

    @Override
    public void clear() {
      this.authorizationException = null;
    }

    public uploadDocument_result setAuthorizationException(AuthorizationException authorizationException) {
      this.authorizationException = authorizationException;
      return this;
    }

    public boolean isSetAuthorizationException() {
      return this.authorizationException != null;
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case AUTHORIZATION_EXCEPTION:
        this.authorizationException = (AuthorizationException)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case AUTHORIZATION_EXCEPTION:
        return this.authorizationException;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }

      switch (field) {
      case AUTHORIZATION_EXCEPTION:
        return isSetAuthorizationException();
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(uploadDocument_result other) {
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
          case 1: // AUTHORIZATION_EXCEPTION
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              // The exception is read as a nested struct. Any other type in field 1 is skipped,
              // which makes the reply look like a success to recv_uploadDocument.
              this.authorizationException = new AuthorizationException();
              this.authorizationException.read(iprot);
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
      oprot.writeStructBegin(STRUCT_DESC);
      // Omitted when null, so a successful reply body is just the stop marker.
      if (this.authorizationException != null) {
        oprot.writeFieldBegin(AUTHORIZATION_EXCEPTION_FIELD_DESC);
        this.authorizationException.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * The arguments of getDocumentStatus, written as the body of its call message.
   */
  public static class getDocumentStatus_args implements org.apache.thrift.TBase<getDocumentStatus_args, getDocumentStatus_args._Fields>, java.io.Serializable, Cloneable, Comparable<getDocumentStatus_args> {
    private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("getDocumentStatus_args");

    private static final org.apache.thrift.protocol.TField AUTHENTICATION_TOKEN_FIELD_DESC = new org.apache.thrift.protocol.TField("authenticationToken", org.apache.thrift.protocol.TType.STRING, (short)1);
    /**
     * The ids travel as a LIST in field 2, after the token in field 1.
     */
    private static final org.apache.thrift.protocol.TField DOCUMENT_IDS_FIELD_DESC = new org.apache.thrift.protocol.TField("documentIds", org.apache.thrift.protocol.TType.LIST, (short)2);

    public String authenticationToken;
    public java.util.List<String> documentIds;

    public enum _Fields implements org.apache.thrift.TFieldIdEnum {
      AUTHENTICATION_TOKEN((short)1, "authenticationToken"),
      DOCUMENT_IDS((short)2, "documentIds");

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

    public getDocumentStatus_args() {
    }

    public getDocumentStatus_args(getDocumentStatus_args other) {
      if (other.isSetAuthenticationToken()) {
        this.authenticationToken = other.authenticationToken;
      }
      if (other.isSetDocumentIds()) {
        // The id list is copied into a new ArrayList, so changes to either list do not affect the
        // other. The id strings themselves are shared.
        this.documentIds = new java.util.ArrayList<String>(other.documentIds);
      }
    }

    public getDocumentStatus_args deepCopy() {
      return new getDocumentStatus_args(this);
    }

    @Override
    public void clear() {
      this.authenticationToken = null;
      this.documentIds = null;
    }

    public getDocumentStatus_args setAuthenticationToken(String authenticationToken) {
      this.authenticationToken = authenticationToken;
      return this;
    }

    public boolean isSetAuthenticationToken() {
      return this.authenticationToken != null;
    }

    public getDocumentStatus_args setDocumentIds(java.util.List<String> documentIds) {
      // Keeps the caller's list, not a copy.
      this.documentIds = documentIds;
      return this;
    }

    public boolean isSetDocumentIds() {
      return this.documentIds != null;
    }

    @SuppressWarnings("unchecked")
    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case AUTHENTICATION_TOKEN:
        this.authenticationToken = (String)value;
        break;
      case DOCUMENT_IDS:
        // Unchecked cast: element types are not verified here, and a wrong element fails only when
        // write iterates the list as Strings.
        this.documentIds = (java.util.List<String>)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case AUTHENTICATION_TOKEN:
        return this.authenticationToken;
      case DOCUMENT_IDS:
        return this.documentIds;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }

      switch (field) {
      case AUTHENTICATION_TOKEN:
        return isSetAuthenticationToken();
      case DOCUMENT_IDS:
        return isSetDocumentIds();
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(getDocumentStatus_args other) {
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
          case 1: // AUTHENTICATION_TOKEN
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              this.authenticationToken = iprot.readString();
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // DOCUMENT_IDS
            if (schemeField.type == org.apache.thrift.protocol.TType.LIST) {
              {
                org.apache.thrift.protocol.TList _list0 = iprot.readListBegin();
                // The list is sized to the count in the header, and that many strings are read. A
                // count of 0 gives an empty, non-null list, which isSetDocumentIds reports as set.
                this.documentIds = new java.util.ArrayList<String>(_list0.size);
                String _elem1;
                for (int _i2 = 0; _i2 < _list0.size; ++_i2)
                {
                  _elem1 = iprot.readString();
                  this.documentIds.add(_elem1);
                }
                iprot.readListEnd();
              }
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
      oprot.writeStructBegin(STRUCT_DESC);
      if (this.authenticationToken != null) {
        oprot.writeFieldBegin(AUTHENTICATION_TOKEN_FIELD_DESC);
        oprot.writeString(this.authenticationToken);
        oprot.writeFieldEnd();
      }
      if (this.documentIds != null) {
        oprot.writeFieldBegin(DOCUMENT_IDS_FIELD_DESC);
        {
          // The header carries type STRING and the list's size. That size must match the number of
          // strings written after it.
          oprot.writeListBegin(new org.apache.thrift.protocol.TList(org.apache.thrift.protocol.TType.STRING, this.documentIds.size()));
          for (String _iter0 : this.documentIds)
          {
            oprot.writeString(_iter0);
          }
          oprot.writeListEnd();
        }
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * The reply to getDocumentStatus: the return value in field 0, or the declared exception.
   */
  public static class getDocumentStatus_result implements org.apache.thrift.TBase<getDocumentStatus_result, getDocumentStatus_result._Fields>, java.io.Serializable, Cloneable, Comparable<getDocumentStatus_result> {
    private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("getDocumentStatus_result");

    /**
     * Field 0 is a MAP, with STRING keys and DocumentStatus STRUCT values, per the header written
     * in write.
     */
    private static final org.apache.thrift.protocol.TField SUCCESS_FIELD_DESC = new org.apache.thrift.protocol.TField("success", org.apache.thrift.protocol.TType.MAP, (short)0);
    private static final org.apache.thrift.protocol.TField AUTHORIZATION_EXCEPTION_FIELD_DESC = new org.apache.thrift.protocol.TField("authorizationException", org.apache.thrift.protocol.TType.STRUCT, (short)1);

    /**
     * Keys are whatever strings the reply contained. The values are DocumentStatus instances,
     * which hold no fields, so the key set is all the map carries.
     */
    public java.util.Map<String,DocumentStatus> success;
    public AuthorizationException authorizationException;

    public enum _Fields implements org.apache.thrift.TFieldIdEnum {
      SUCCESS((short)0, "success"),
      AUTHORIZATION_EXCEPTION((short)1, "authorizationException");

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

    public getDocumentStatus_result() {
    }

    public getDocumentStatus_result(getDocumentStatus_result other) {
      if (other.isSetSuccess()) {
        // The new HashMap is sized to other's entry count. Each value is rebuilt through
        // DocumentStatus's copy constructor, while the key strings are shared.
        java.util.Map<String,DocumentStatus> __this__success = new java.util.HashMap<String,DocumentStatus>(other.success.size());
        for (java.util.Map.Entry<String, DocumentStatus> other_element : other.success.entrySet()) {
          __this__success.put(other_element.getKey(), new DocumentStatus(other_element.getValue()));
        }
        this.success = __this__success;
      }
      if (other.isSetAuthorizationException()) {
        this.authorizationException = new AuthorizationException(other.authorizationException);
      }
    }

    public getDocumentStatus_result deepCopy() {
      return new getDocumentStatus_result(this);
    }

    @Override
    public void clear() {
      this.success = null;
      this.authorizationException = null;
    }

    public getDocumentStatus_result setSuccess(java.util.Map<String,DocumentStatus> success) {
      this.success = success;
      return this;
    }

    public boolean isSetSuccess() {
      return this.success != null;
    }

    public getDocumentStatus_result setAuthorizationException(AuthorizationException authorizationException) {
      this.authorizationException = authorizationException;
      return this;
    }

    public boolean isSetAuthorizationException() {
      return this.authorizationException != null;
    }

    @SuppressWarnings("unchecked")
    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case SUCCESS:
        this.success = (java.util.Map<String,DocumentStatus>)value;
        break;
      case AUTHORIZATION_EXCEPTION:
        this.authorizationException = (AuthorizationException)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case SUCCESS:
        return this.success;
      case AUTHORIZATION_EXCEPTION:
        return this.authorizationException;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }

      switch (field) {
      case SUCCESS:
        return isSetSuccess();
      case AUTHORIZATION_EXCEPTION:
        return isSetAuthorizationException();
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(getDocumentStatus_result other) {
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
          case 0: // SUCCESS
            if (schemeField.type == org.apache.thrift.protocol.TType.MAP) {
              {
                org.apache.thrift.protocol.TMap _map0 = iprot.readMapBegin();
                // A capacity of twice the count keeps the map under HashMap's default 0.75 load
                // factor, so filling it never resizes. Example: 3 entries ask for 6, rounded up to
                // 8 buckets with a threshold of 6.
                this.success = new java.util.HashMap<String,DocumentStatus>(2*_map0.size);
                String _key1;
                DocumentStatus _val2;
                for (int _i3 = 0; _i3 < _map0.size; ++_i3)
                {
                  _key1 = iprot.readString();
                  // Each value is read as a nested DocumentStatus, which skips every field inside
                  // it up to its stop marker.
                  _val2 = new DocumentStatus();
                  _val2.read(iprot);
                  // put replaces an earlier value for the same key, so a repeated key keeps only
                  // the last value read and the map can end up smaller than the header's count.
                  this.success.put(_key1, _val2);
                }
                iprot.readMapEnd();
              }
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 1: // AUTHORIZATION_EXCEPTION
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              this.authorizationException = new AuthorizationException();
              this.authorizationException.read(iprot);
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
      oprot.writeStructBegin(STRUCT_DESC);
      if (this.success != null) {
        oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
        {
          // Entries are written in the map's iteration order, which for a HashMap is not the
          // insertion order. The header's size must match the number of entries written.
          oprot.writeMapBegin(new org.apache.thrift.protocol.TMap(org.apache.thrift.protocol.TType.STRING, org.apache.thrift.protocol.TType.STRUCT, this.success.size()));
          for (java.util.Map.Entry<String, DocumentStatus> _iter0 : this.success.entrySet())
          {
            oprot.writeString(_iter0.getKey());
            // Each value is written by DocumentStatus.write, which emits an empty struct.
            _iter0.getValue().write(oprot);
          }
          oprot.writeMapEnd();
        }
        oprot.writeFieldEnd();
      }
      if (this.authorizationException != null) {
        oprot.writeFieldBegin(AUTHORIZATION_EXCEPTION_FIELD_DESC);
        this.authorizationException.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * The arguments of getTrip, written as the body of its call message.
   */
  public static class getTrip_args implements org.apache.thrift.TBase<getTrip_args, getTrip_args._Fields>, java.io.Serializable, Cloneable, Comparable<getTrip_args> {
    private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("getTrip_args");

    private static final org.apache.thrift.protocol.TField AUTHENTICATION_TOKEN_FIELD_DESC = new org.apache.thrift.protocol.TField("authenticationToken", org.apache.thrift.protocol.TType.STRING, (short)1);
    /**
     * planId is a STRING in field 2, after the token in field 1.
     */
    private static final org.apache.thrift.protocol.TField PLAN_ID_FIELD_DESC = new org.apache.thrift.protocol.TField("planId", org.apache.thrift.protocol.TType.STRING, (short)2);

    public String authenticationToken;
    public String planId;

    public enum _Fields implements org.apache.thrift.TFieldIdEnum {
      AUTHENTICATION_TOKEN((short)1, "authenticationToken"),
      PLAN_ID((short)2, "planId");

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

    public getTrip_args() {
    }

    public getTrip_args(getTrip_args other) {
      if (other.isSetAuthenticationToken()) {
        this.authenticationToken = other.authenticationToken;
      }
      if (other.isSetPlanId()) {
        // Both fields are strings, so sharing references gives an independent copy.
        this.planId = other.planId;
      }
    }

    public getTrip_args deepCopy() {
      return new getTrip_args(this);
    }

    @Override
    public void clear() {
      this.authenticationToken = null;
      this.planId = null;
    }

    public getTrip_args setAuthenticationToken(String authenticationToken) {
      this.authenticationToken = authenticationToken;
      return this;
    }

    public boolean isSetAuthenticationToken() {
      return this.authenticationToken != null;
    }

    public getTrip_args setPlanId(String planId) {
      this.planId = planId;
      return this;
    }

    public boolean isSetPlanId() {
      return this.planId != null;
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case AUTHENTICATION_TOKEN:
        this.authenticationToken = (String)value;
        break;
      case PLAN_ID:
        this.planId = (String)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case AUTHENTICATION_TOKEN:
        return this.authenticationToken;
      case PLAN_ID:
        return this.planId;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }

      switch (field) {
      case AUTHENTICATION_TOKEN:
        return isSetAuthenticationToken();
      case PLAN_ID:
        return isSetPlanId();
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(getTrip_args other) {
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
        // Cases follow the ids, not the arrival order, so a peer may send planId before the token
        // and it still lands in the right field.
        switch (schemeField.id) {
          case 1: // AUTHENTICATION_TOKEN
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              this.authenticationToken = iprot.readString();
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // PLAN_ID
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              this.planId = iprot.readString();
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
      oprot.writeStructBegin(STRUCT_DESC);
      if (this.authenticationToken != null) {
        oprot.writeFieldBegin(AUTHENTICATION_TOKEN_FIELD_DESC);
        oprot.writeString(this.authenticationToken);
        oprot.writeFieldEnd();
      }
      // A null planId is omitted, so the server sees only the token.
      if (this.planId != null) {
        oprot.writeFieldBegin(PLAN_ID_FIELD_DESC);
        oprot.writeString(this.planId);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * The reply to getTrip: the return value in field 0, or the declared exception.
   */
  public static class getTrip_result implements org.apache.thrift.TBase<getTrip_result, getTrip_result._Fields>, java.io.Serializable, Cloneable, Comparable<getTrip_result> {
    private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("getTrip_result");

    /**
     * The trip is a nested STRUCT in field 0, and the declared exception is in field 1.
     */
    private static final org.apache.thrift.protocol.TField SUCCESS_FIELD_DESC = new org.apache.thrift.protocol.TField("success", org.apache.thrift.protocol.TType.STRUCT, (short)0);
    private static final org.apache.thrift.protocol.TField AUTHORIZATION_EXCEPTION_FIELD_DESC = new org.apache.thrift.protocol.TField("authorizationException", org.apache.thrift.protocol.TType.STRUCT, (short)1);

    public TripData success;
    public AuthorizationException authorizationException;

    public enum _Fields implements org.apache.thrift.TFieldIdEnum {
      SUCCESS((short)0, "success"),
      AUTHORIZATION_EXCEPTION((short)1, "authorizationException");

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

    public getTrip_result() {
    }

    public getTrip_result(getTrip_result other) {
      if (other.isSetSuccess()) {
        // A new TripData is built from other's through its copy constructor, so the copy does not
        // share it.
        this.success = new TripData(other.success);
      }
      if (other.isSetAuthorizationException()) {
        this.authorizationException = new AuthorizationException(other.authorizationException);
      }
    }

    public getTrip_result deepCopy() {
      return new getTrip_result(this);
    }

    @Override
    public void clear() {
      this.success = null;
      this.authorizationException = null;
    }

    public getTrip_result setSuccess(TripData success) {
      this.success = success;
      return this;
    }

    public boolean isSetSuccess() {
      return this.success != null;
    }

    public getTrip_result setAuthorizationException(AuthorizationException authorizationException) {
      this.authorizationException = authorizationException;
      return this;
    }

    public boolean isSetAuthorizationException() {
      return this.authorizationException != null;
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case SUCCESS:
        this.success = (TripData)value;
        break;
      case AUTHORIZATION_EXCEPTION:
        this.authorizationException = (AuthorizationException)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case SUCCESS:
        return this.success;
      case AUTHORIZATION_EXCEPTION:
        return this.authorizationException;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }

      switch (field) {
      case SUCCESS:
        return isSetSuccess();
      case AUTHORIZATION_EXCEPTION:
        return isSetAuthorizationException();
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(getTrip_result other) {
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
          case 0: // SUCCESS
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              // A fresh TripData reads the nested struct. recv_getTrip returns this instance when
              // it is present, before checking for the exception.
              this.success = new TripData();
              this.success.read(iprot);
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 1: // AUTHORIZATION_EXCEPTION
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              this.authorizationException = new AuthorizationException();
              this.authorizationException.read(iprot);
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
      oprot.writeStructBegin(STRUCT_DESC);
      // Field 0 is written before field 1 when both are set.
      if (this.success != null) {
        oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
        this.success.write(oprot);
        oprot.writeFieldEnd();
      }
      if (this.authorizationException != null) {
        oprot.writeFieldBegin(AUTHORIZATION_EXCEPTION_FIELD_DESC);
        this.authorizationException.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * The arguments of updateTask, written as the body of its call message.
   */
  public static class updateTask_args implements org.apache.thrift.TBase<updateTask_args, updateTask_args._Fields>, java.io.Serializable, Cloneable, Comparable<updateTask_args> {
    private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("updateTask_args");

    private static final org.apache.thrift.protocol.TField AUTHENTICATION_TOKEN_FIELD_DESC = new org.apache.thrift.protocol.TField("authenticationToken", org.apache.thrift.protocol.TType.STRING, (short)1);
    private static final org.apache.thrift.protocol.TField PLAN_ID_FIELD_DESC = new org.apache.thrift.protocol.TField("planId", org.apache.thrift.protocol.TType.STRING, (short)2);
    private static final org.apache.thrift.protocol.TField DESTINATION_ID_FIELD_DESC = new org.apache.thrift.protocol.TField("destinationId", org.apache.thrift.protocol.TType.STRING, (short)3);
    /**
     * Field 4 is a nested STRUCT holding the Task, and fields 1 to 3 are strings.
     */
    private static final org.apache.thrift.protocol.TField TASK_FIELD_DESC = new org.apache.thrift.protocol.TField("task", org.apache.thrift.protocol.TType.STRUCT, (short)4);

    public String authenticationToken;
    public String planId;
    public String destinationId;
    public Task task;

    public enum _Fields implements org.apache.thrift.TFieldIdEnum {
      AUTHENTICATION_TOKEN((short)1, "authenticationToken"),
      PLAN_ID((short)2, "planId"),
      DESTINATION_ID((short)3, "destinationId"),
      TASK((short)4, "task");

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

    public updateTask_args() {
    }

    public updateTask_args(updateTask_args other) {
      if (other.isSetAuthenticationToken()) {
        this.authenticationToken = other.authenticationToken;
      }
      if (other.isSetPlanId()) {
        this.planId = other.planId;
      }
      if (other.isSetDestinationId()) {
        this.destinationId = other.destinationId;
      }
      if (other.isSetTask()) {
        // The Task is rebuilt through its copy constructor, and the three strings are shared.
        this.task = new Task(other.task);
      }
    }

    public updateTask_args deepCopy() {
      return new updateTask_args(this);
    }

    @Override
    public void clear() {
      this.authenticationToken = null;
      this.planId = null;
      this.destinationId = null;
      this.task = null;
    }

    public updateTask_args setAuthenticationToken(String authenticationToken) {
      this.authenticationToken = authenticationToken;
      return this;
    }

    public boolean isSetAuthenticationToken() {
      return this.authenticationToken != null;
    }

    public updateTask_args setPlanId(String planId) {
      this.planId = planId;
      return this;
    }

    public boolean isSetPlanId() {
      return this.planId != null;
    }

    public updateTask_args setDestinationId(String destinationId) {
      this.destinationId = destinationId;
      return this;
    }

    public boolean isSetDestinationId() {
      return this.destinationId != null;
    }

    public updateTask_args setTask(Task task) {
      this.task = task;
      return this;
    }

    public boolean isSetTask() {
      return this.task != null;
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case AUTHENTICATION_TOKEN:
        this.authenticationToken = (String)value;
        break;
      case PLAN_ID:
        this.planId = (String)value;
        break;
      case DESTINATION_ID:
        this.destinationId = (String)value;
        break;
      case TASK:
        this.task = (Task)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case AUTHENTICATION_TOKEN:
        return this.authenticationToken;
      case PLAN_ID:
        return this.planId;
      case DESTINATION_ID:
        return this.destinationId;
      case TASK:
        return this.task;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }

      switch (field) {
      case AUTHENTICATION_TOKEN:
        return isSetAuthenticationToken();
      case PLAN_ID:
        return isSetPlanId();
      case DESTINATION_ID:
        return isSetDestinationId();
      case TASK:
        return isSetTask();
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(updateTask_args other) {
      for (_Fields field : _Fields.values()) {
        // Fields are compared in id order from 1 to 4, and the first field that differs in set
        // state or value decides. Example: with equal tokens, plan "A" against "B" gives a
        // negative result without looking at destinationId or task.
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
        // Each field is placed by id, so a peer writing task before planId still decodes
        // correctly. A field whose type does not match its case is skipped.
        switch (schemeField.id) {
          case 1: // AUTHENTICATION_TOKEN
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              this.authenticationToken = iprot.readString();
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // PLAN_ID
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              this.planId = iprot.readString();
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // DESTINATION_ID
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              this.destinationId = iprot.readString();
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // TASK
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              // A fresh Task reads the nested struct up to its own stop marker.
              this.task = new Task();
              this.task.read(iprot);
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
      oprot.writeStructBegin(STRUCT_DESC);
      // Fields are written in id order 1 to 4, each only if non-null, so a call with a null task
      // sends no field 4.
      if (this.authenticationToken != null) {
        oprot.writeFieldBegin(AUTHENTICATION_TOKEN_FIELD_DESC);
        oprot.writeString(this.authenticationToken);
        oprot.writeFieldEnd();
      }
      if (this.planId != null) {
        oprot.writeFieldBegin(PLAN_ID_FIELD_DESC);
        oprot.writeString(this.planId);
        oprot.writeFieldEnd();
      }
      if (this.destinationId != null) {
        oprot.writeFieldBegin(DESTINATION_ID_FIELD_DESC);
        oprot.writeString(this.destinationId);
        oprot.writeFieldEnd();
      }
      if (this.task != null) {
        oprot.writeFieldBegin(TASK_FIELD_DESC);
        this.task.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * The reply to updateTask: empty, or the declared exception.
   */
  public static class updateTask_result implements org.apache.thrift.TBase<updateTask_result, updateTask_result._Fields>, java.io.Serializable, Cloneable, Comparable<updateTask_result> {
    private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("updateTask_result");

    /**
     * Only field 1 exists, because updateTask returns nothing. An empty reply counts as success in
     * recv_updateTask.
     */
    private static final org.apache.thrift.protocol.TField AUTHORIZATION_EXCEPTION_FIELD_DESC = new org.apache.thrift.protocol.TField("authorizationException", org.apache.thrift.protocol.TType.STRUCT, (short)1);

    public AuthorizationException authorizationException;

    public enum _Fields implements org.apache.thrift.TFieldIdEnum {
      AUTHORIZATION_EXCEPTION((short)1, "authorizationException");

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

    public updateTask_result() {
    }

    public updateTask_result(updateTask_result other) {
      if (other.isSetAuthorizationException()) {
        // A new AuthorizationException is built from other's, so the two results do not share it.
        this.authorizationException = new AuthorizationException(other.authorizationException);
      }
    }

    public updateTask_result deepCopy() {
      return new updateTask_result(this);
    }

    @Override
    public void clear() {
      this.authorizationException = null;
    }

    public updateTask_result setAuthorizationException(AuthorizationException authorizationException) {
      this.authorizationException = authorizationException;
      return this;
    }

    public boolean isSetAuthorizationException() {
      return this.authorizationException != null;
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case AUTHORIZATION_EXCEPTION:
        this.authorizationException = (AuthorizationException)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case AUTHORIZATION_EXCEPTION:
        return this.authorizationException;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }

      switch (field) {
      case AUTHORIZATION_EXCEPTION:
        return isSetAuthorizationException();
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(updateTask_result other) {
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
          case 1: // AUTHORIZATION_EXCEPTION
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              // Any other type in field 1 is skipped. The reply then looks like a success to
              // recv_updateTask.
              this.authorizationException = new AuthorizationException();
              this.authorizationException.read(iprot);
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
      oprot.writeStructBegin(STRUCT_DESC);
      if (this.authorizationException != null) {
        oprot.writeFieldBegin(AUTHORIZATION_EXCEPTION_FIELD_DESC);
        this.authorizationException.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * The arguments of getConfiguration, written as the body of its call message.
   */
  public static class getConfiguration_args implements org.apache.thrift.TBase<getConfiguration_args, getConfiguration_args._Fields>, java.io.Serializable, Cloneable, Comparable<getConfiguration_args> {
    private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("getConfiguration_args");

    /**
     * A single STRING token in field 1, like the other single-token calls.
     */
    private static final org.apache.thrift.protocol.TField AUTHENTICATION_TOKEN_FIELD_DESC = new org.apache.thrift.protocol.TField("authenticationToken", org.apache.thrift.protocol.TType.STRING, (short)1);

    public String authenticationToken;

    public enum _Fields implements org.apache.thrift.TFieldIdEnum {
      AUTHENTICATION_TOKEN((short)1, "authenticationToken");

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

    public getConfiguration_args() {
    }

    public getConfiguration_args(getConfiguration_args other) {
      if (other.isSetAuthenticationToken()) {
        this.authenticationToken = other.authenticationToken;
      }
    }

    public getConfiguration_args deepCopy() {
      return new getConfiguration_args(this);
    }

    @Override
    public void clear() {
      this.authenticationToken = null;
    }

    public getConfiguration_args setAuthenticationToken(String authenticationToken) {
      this.authenticationToken = authenticationToken;
      return this;
    }

    public boolean isSetAuthenticationToken() {
      return this.authenticationToken != null;
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case AUTHENTICATION_TOKEN:
        this.authenticationToken = (String)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case AUTHENTICATION_TOKEN:
        return this.authenticationToken;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }

      switch (field) {
      case AUTHENTICATION_TOKEN:
        return isSetAuthenticationToken();
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(getConfiguration_args other) {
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
          case 1: // AUTHENTICATION_TOKEN
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              this.authenticationToken = iprot.readString();
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
      oprot.writeStructBegin(STRUCT_DESC);
      // A null token is left out, so the call body is just the stop marker.
      if (this.authenticationToken != null) {
        oprot.writeFieldBegin(AUTHENTICATION_TOKEN_FIELD_DESC);
        oprot.writeString(this.authenticationToken);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * The reply to getConfiguration: the return value in field 0, or the declared exception.
   */
  public static class getConfiguration_result implements org.apache.thrift.TBase<getConfiguration_result, getConfiguration_result._Fields>, java.io.Serializable, Cloneable, Comparable<getConfiguration_result> {
    private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("getConfiguration_result");

    /**
     * Field 0 is a MAP with STRING keys and STRING values, and the exception is in field 1.
     */
    private static final org.apache.thrift.protocol.TField SUCCESS_FIELD_DESC = new org.apache.thrift.protocol.TField("success", org.apache.thrift.protocol.TType.MAP, (short)0);
    private static final org.apache.thrift.protocol.TField AUTHORIZATION_EXCEPTION_FIELD_DESC = new org.apache.thrift.protocol.TField("authorizationException", org.apache.thrift.protocol.TType.STRUCT, (short)1);

    public java.util.Map<String,String> success;
    public AuthorizationException authorizationException;

    public enum _Fields implements org.apache.thrift.TFieldIdEnum {
      SUCCESS((short)0, "success"),
      AUTHORIZATION_EXCEPTION((short)1, "authorizationException");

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

    public getConfiguration_result() {
    }

    public getConfiguration_result(getConfiguration_result other) {
      if (other.isSetSuccess()) {
        // new HashMap copies every entry. Keys and values are strings, so the copy is fully
        // independent of other's map.
        this.success = new java.util.HashMap<String,String>(other.success);
      }
      if (other.isSetAuthorizationException()) {
        this.authorizationException = new AuthorizationException(other.authorizationException);
      }
    }

    public getConfiguration_result deepCopy() {
      return new getConfiguration_result(this);
    }

    @Override
    public void clear() {
      this.success = null;
      this.authorizationException = null;
    }

    public getConfiguration_result setSuccess(java.util.Map<String,String> success) {
      this.success = success;
      return this;
    }

    public boolean isSetSuccess() {
      return this.success != null;
    }

    public getConfiguration_result setAuthorizationException(AuthorizationException authorizationException) {
      this.authorizationException = authorizationException;
      return this;
    }

    public boolean isSetAuthorizationException() {
      return this.authorizationException != null;
    }

    @SuppressWarnings("unchecked")
    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case SUCCESS:
        this.success = (java.util.Map<String,String>)value;
        break;
      case AUTHORIZATION_EXCEPTION:
        this.authorizationException = (AuthorizationException)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case SUCCESS:
        return this.success;
      case AUTHORIZATION_EXCEPTION:
        return this.authorizationException;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }

      switch (field) {
      case SUCCESS:
        return isSetSuccess();
      case AUTHORIZATION_EXCEPTION:
        return isSetAuthorizationException();
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(getConfiguration_result other) {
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
          case 0: // SUCCESS
            if (schemeField.type == org.apache.thrift.protocol.TType.MAP) {
              {
                org.apache.thrift.protocol.TMap _map0 = iprot.readMapBegin();
                // Sized at twice the header count so that filling it under the default 0.75 load
                // factor never resizes the table.
                this.success = new java.util.HashMap<String,String>(2*_map0.size);
                String _key1;
                String _val2;
                for (int _i3 = 0; _i3 < _map0.size; ++_i3)
                {
                  // Key and value strings alternate on the wire, key first. A repeated key keeps
                  // the last value read.
                  _key1 = iprot.readString();
                  _val2 = iprot.readString();
                  this.success.put(_key1, _val2);
                }
                iprot.readMapEnd();
              }
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 1: // AUTHORIZATION_EXCEPTION
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              this.authorizationException = new AuthorizationException();
              this.authorizationException.read(iprot);
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
      oprot.writeStructBegin(STRUCT_DESC);
      if (this.success != null) {
        oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
        {
          // The header records STRING for both keys and values, with the map's size. Entries
          // follow in HashMap iteration order, each written as a key then a value.
          oprot.writeMapBegin(new org.apache.thrift.protocol.TMap(org.apache.thrift.protocol.TType.STRING, org.apache.thrift.protocol.TType.STRING, this.success.size()));
          for (java.util.Map.Entry<String, String> _iter0 : this.success.entrySet())
          {
            oprot.writeString(_iter0.getKey());
            oprot.writeString(_iter0.getValue());
          }
          oprot.writeMapEnd();
        }
        oprot.writeFieldEnd();
      }
      // The exception is written after the map when both are set. recv_getConfiguration would then
      // return the map.
      if (this.authorizationException != null) {
        oprot.writeFieldBegin(AUTHORIZATION_EXCEPTION_FIELD_DESC);
        this.authorizationException.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

}
