/*
 * Holds the per-request metadata of the messaging protocol and moves it to and from HTTP headers
 * under two-letter field names. readFrom builds an instance from a connection's header fields and
 * leaves each absent field at its assumed default. getFields does the reverse, and writeTo copies
 * that map onto a connection as request properties. Several fields are written only when they
 * differ from their assumed defaults, so a reader that applies the same defaults gets back the
 * same values. Booleans travel as T or F, keys and counts as decimal text, and driver ids as one
 * comma-joined string.
 */
package com.zenverix.mobile.base.messaging;

import android.text.TextUtils;

import com.zenverix.mobile.base.entities.PrimaryKey;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Represents the transport headers used by the messaging protocol.
 */
public class MessagingTransportHeader {
    /**
     * Compact boolean encoding written by getFields; readFrom also accepts any text that
     * Boolean.valueOf treats as true.
     */
    private static final String TrueString = "T";
    private static final String FalseString = "F";

    /**
     * Header names; each must stay distinct, since getFields keys its map by them and a clash
     * would overwrite one field with another.
     */
    private static final String ProtocolVersionString = "PV";
    private final static String ApplicationTypeString = "AT";
    private final static String MessageCountString = "MC";
    private final static String ServerKeyString = "SK";
    private final static String AsyncProcessingString = "AS";
    private final static String SoftwareVersionString = "SV";
    private final static String ClientIdString = "ID";
    private final static String DriverIdsString = "DI";
    private final static String IsProcessingOnlyString = "PO";
    private final static String CompressionTypeString = "CT";
    private final static String CurrentRegionKeyString = "CR";
    private final static String LastCorrespondenceUpdateTimeString = "LC";

    private static final String DRIVER_LIST_SEPARATOR = ",";

    /**
     * Defaults shared by the field initialisers, readFrom and getFields: getFields omits a header
     * whose value equals its default, relying on the reader to assume the same value.
     */
    private static final MessagingApplicationType AssumedApplicationType = MessagingApplicationType.WMX;
    private static final boolean AssumedIsProcessedAsynchronously = true;
    /**
     * Also the raw value of an unset key: both the server key and the region key start as a key of
     * -1.
     */
    private static final int AssumedServerPkey = -1;
    private static final int AssumedMessageCount = 1;
    private static final boolean AssumedIsProcessingOnly = false;
    private static final MessagingCompressionType AssumedCompressionType = MessagingCompressionType.HammerDeflate;

    /**
     * Starts at HammerDeflate, the assumed type, so a new instance writes no CT header until
     * another type is set.
     */
    private MessagingCompressionType _compressionType = AssumedCompressionType;
    /**
     * Stays -1 until set or read; unlike most fields, getFields always emits the protocol version,
     * even at -1.
     */
    private int _protocolVersion = -1;
    private MessagingApplicationType _applicationType = AssumedApplicationType;
    private boolean _isProcessedAsynchronously = AssumedIsProcessedAsynchronously;
    private String _softwareVersion = "";
    private String _clientId = "";
    private PrimaryKey _serverKey = new PrimaryKey(AssumedServerPkey);
    private PrimaryKey _currentRegionKey = new PrimaryKey(AssumedServerPkey);
    /**
     * Starts false, matching AssumedIsProcessingOnly, though it is not initialised from that
     * constant.
     */
    private boolean _isProcessingOnly;
    /**
     * Null until set or read; readFrom fills it from the DI header as a fixed-size list backed by
     * the split array, so add or remove on that list throws UnsupportedOperationException.
     */
    private List<String> _driverIds;
    /**
     * Only readFrom and getFields touch this; the MC header is written only when the count is not
     * 1.
     */
    private int _messageCount = AssumedMessageCount;
    /**
     * Optional; getFields writes the LC header only when this is non-null.
     */
    private Date _lastCorrespondenceUpdateTime = null;

    /**
     * Specifies the compression algorithm used when compressing and decompressing
     * messages.
     */
    public MessagingCompressionType getCompressionType() {
        return _compressionType;
    }

    public void setCompressionType(MessagingCompressionType compressionType) {
        _compressionType = compressionType;
    }

    public int getProtocolVersion() {
        return _protocolVersion;
    }

    public void setProtocolVersion(int protocolVersion) {
        _protocolVersion = protocolVersion;
    }

    public MessagingApplicationType getApplicationType() {
        return _applicationType;
    }

    public void setApplicationType(MessagingApplicationType applicationType) {
        _applicationType = applicationType;
    }

    public boolean isIsProcessedAsynchronously() {
        return _isProcessedAsynchronously;
    }

    public void setIsProcessedAsynchronously(boolean isProcessedAsynchronously) {
        _isProcessedAsynchronously = isProcessedAsynchronously;
    }

    public String getSoftwareVersion() {
        return _softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        _softwareVersion = softwareVersion;
    }

    public String getClientId() {
        return _clientId;
    }

    public void setClientId(String clientId) {
        _clientId = clientId;
    }

    public PrimaryKey getServerKey() {
        return _serverKey;
    }

    public void setServerKey(PrimaryKey serverKey) {
        _serverKey = serverKey;
    }

    public PrimaryKey getCurrentRegionKey() {
        return _currentRegionKey;
    }

    public void setCurrentRegionKey(PrimaryKey currentRegionKey) {
        _currentRegionKey = currentRegionKey;
    }

    public boolean isProcessingOnly() {
        return _isProcessingOnly;
    }

    public void setProcessingOnly(boolean isProcessingOnly) {
        _isProcessingOnly = isProcessingOnly;
    }

    public List<String> getDriverIds() {
        return _driverIds;
    }

    public void setDriverIds(List<String> driverIds) {
        this._driverIds = driverIds;
    }

    public Date getLastCorrespondenceUpdateTime() {
        return _lastCorrespondenceUpdateTime;
    }

    public void setLastCorrespondenceUpdateTime(Date lastCorrespondenceUpdateTime) {
        this._lastCorrespondenceUpdateTime = lastCorrespondenceUpdateTime;
    }

    /**
     * Create a new instance populated with the header field values from the given connection.
     *
     * @param connection HTTP or HTTPs connection from which to read header field values
     * @return A populated {@link MessagingTransportHeader} instance
     */
    public static MessagingTransportHeader readFrom(HttpURLConnection connection) {
        // Starts from the defaults, so each header missing from the connection leaves its field
        // unchanged.
        MessagingTransportHeader instance = new MessagingTransportHeader();

        String protocolVersionField = connection.getHeaderField(ProtocolVersionString);
        if (protocolVersionField != null) {
            // Integer.valueOf throws NumberFormatException on non-numeric text, so a malformed
            // numeric header aborts the whole read; the same holds for the other numeric fields
            // below.
            instance._protocolVersion = Integer.valueOf(protocolVersionField);
        }

        String applicationTypeField = connection.getHeaderField(ApplicationTypeString);
        if (applicationTypeField != null) {
            instance._applicationType = MessagingApplicationType.fromInteger(Integer.valueOf(applicationTypeField));
        }

        String messageCountField = connection.getHeaderField(MessageCountString);
        if (messageCountField != null) {
            instance._messageCount = Integer.valueOf(messageCountField);
        }

        String serverKeyField = connection.getHeaderField(ServerKeyString);
        if (serverKeyField != null) {
            instance._serverKey = new PrimaryKey(Long.valueOf(serverKeyField));
        }

        String asyncProcessingField = connection.getHeaderField(AsyncProcessingString);
        if (asyncProcessingField != null) {
            // Accepts T or true in any letter case; every other value, including F, gives false.
            instance._isProcessedAsynchronously = TrueString.equals(asyncProcessingField) || Boolean.valueOf(asyncProcessingField);
        }

        String compressionTypeField = connection.getHeaderField(CompressionTypeString);
        if (compressionTypeField != null) {
            // A numeric code with no matching type becomes Invalid; for example, CT: 9 yields
            // Invalid rather than an error.
            instance._compressionType = MessagingCompressionType.fromInteger(Integer.valueOf(compressionTypeField));
        }

        String softwareVersionField = connection.getHeaderField(SoftwareVersionString);
        if (softwareVersionField != null) {
            instance._softwareVersion = softwareVersionField;
        }

        String clientIdField = connection.getHeaderField(ClientIdString);
        if (clientIdField != null) {
            instance._clientId = clientIdField;
        }

        String isProcessingOnlyField = connection.getHeaderField(IsProcessingOnlyString);
        if (isProcessingOnlyField != null) {
            instance._isProcessingOnly = TrueString.equals(isProcessingOnlyField) || Boolean.valueOf(isProcessingOnlyField);
        }

        String currentRegionKeyField = connection.getHeaderField(CurrentRegionKeyString);
        if (currentRegionKeyField != null) {
            instance._currentRegionKey = new PrimaryKey(Long.valueOf(currentRegionKeyField));
        }

        String driverIdsField = connection.getHeaderField(DriverIdsString);
        if (driverIdsField != null) {
            // Splits on commas, so "a,b" gives the two ids a and b.
            instance._driverIds = Arrays.asList(TextUtils.split(driverIdsField, DRIVER_LIST_SEPARATOR));
        }

        // TODO - Does not read last correspondence time

        return instance;
    }

    /**
     * Set the header field values on the given HTTP or HTTPs connection.
     *
     * @param connection HTTP or HTTPs connection on which to write header field values
     */
    public void writeTo(HttpURLConnection connection) {
        // addRequestProperty adds to any existing value instead of replacing it, so calling
        // writeTo twice on one connection sends each field twice; it throws IllegalStateException
        // once the connection is connected.
        Map<String, String> fields = getFields();
        for (String key : fields.keySet()) {
            connection.addRequestProperty(key, fields.get(key));
        }
    }

    /**
     * Build a suitable map of field names and values from this instance.
     *
     * @return A suitable set of field names and values that represent this instance
     */
    public Map<String, String> getFields() {
        // A HashMap keeps no fixed order, so headers go out in no particular sequence.
        HashMap<String, String> fields = new HashMap<>();

        // Written every time, even at its -1 default.
        fields.put(ProtocolVersionString, String.valueOf(_protocolVersion));
        if (AssumedApplicationType != _applicationType) {
            // Encoded as the enum constant's ordinal position.
            fields.put(ApplicationTypeString, String.valueOf(_applicationType.ordinal()));
        }

        if (AssumedMessageCount != _messageCount) {
            fields.put(MessageCountString, String.valueOf(_messageCount));
        }

        // Compares the raw key value with -1, so a key holding -1 counts as unset; for example,
        // key 42 writes SK: 42.
        if (AssumedServerPkey != _serverKey.getValue()) {
            fields.put(ServerKeyString, String.valueOf(_serverKey.getValue()));
        }

        if (AssumedIsProcessedAsynchronously != _isProcessedAsynchronously) {
            // Reached only when the value is false, because true is the default, so in practice
            // this writes F.
            fields.put(AsyncProcessingString, _isProcessedAsynchronously ? TrueString : FalseString);
        }

        if (AssumedIsProcessingOnly != _isProcessingOnly) {
            // Reached only when the value is true, because false is the default, so in practice
            // this writes T.
            fields.put(IsProcessingOnlyString, _isProcessingOnly ? TrueString : FalseString);
        }

        if (AssumedCompressionType != _compressionType) {
            // Written as the type's integer code, so Deflate gives CT: 1; HammerDeflate, the
            // default, is never written.
            fields.put(CompressionTypeString, String.valueOf(_compressionType.toInteger()));
        }

        // Unlike the server key, the region key is gated by a null check and its own hasValue
        // check, so a key cleared to null through the setter writes nothing.
        if (_currentRegionKey != null && _currentRegionKey.hasValue()) {
            fields.put(CurrentRegionKeyString, String.valueOf(_currentRegionKey.getValue()));
        }

        // Driver ids, software version and client id are always written, even when empty; the ids
        // are joined with commas, so a and b become "a,b".
        fields.put(DriverIdsString, TextUtils.join(DRIVER_LIST_SEPARATOR, _driverIds));
        fields.put(SoftwareVersionString, _softwareVersion);
        fields.put(ClientIdString, _clientId);

        if (_lastCorrespondenceUpdateTime != null) {
            // A new formatter is built per call, with millisecond precision; fixing it to GMT
            // keeps the text independent of the device time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            String lastCorrespondenceUpdateTimeStr = dateFormat.format(_lastCorrespondenceUpdateTime);
            fields.put(LastCorrespondenceUpdateTimeString, lastCorrespondenceUpdateTimeStr);
        }

        return fields;
    }
}
