/*
 * Parses a command response of semicolon-separated key=value pairs into a map and answers typed
 * lookups on it. A resp value of ack counts as success; otherwise err and text give the code and
 * message, with defaults when missing. One fixed refusal message is recognized and rewritten as a
 * nack carrying the NotConnected code.
 */
package com.zenverix.mobile.xrs;

import java.util.HashMap;

public class XRSCommandResult {

    private static final String KEY_VALUE_SEPARATOR = "=";

    private static final String PARAM_SEPARATOR = ";";

    private static final String DEFAULT_ERROR_TEXT = "Unspecified";
    private static final String ERR_KEY = "err";
    private static final String HOST_APPLICATION_NOT_RUNNING_RESULT_STRING = "Nobody's listening... No connection could be made because the target machine actively refused it.";
    private static final String RESPONSE_KEY = "resp";
    private static final String RESP_ACK = "ack";
    private static final String RESP_NACK = "nack";
    private static final String TEXT_KEY = "text";
    private final HashMap<String, String> _values;


    public static XRSCommandResult parse(final String data) {
        HashMap<String, String> valuesHash = new HashMap<>();

        // The refusal text has no key=value pairs, so without this branch it would parse to an
        // empty map; here it becomes resp=nack, err=21 and the text itself.
        if (HOST_APPLICATION_NOT_RUNNING_RESULT_STRING.equals(data)) {
            valuesHash.put(RESPONSE_KEY, RESP_NACK);
            // Ordinal serves here because it equals getValue for every constant.
            valuesHash.put(ERR_KEY, String.valueOf(XRSCommandErrorCode.NotConnected.ordinal()));
            valuesHash.put(TEXT_KEY, data);
        } else {
            String[] params = data.split(PARAM_SEPARATOR);

            for (String paramStr : params) {
                String[] keyValue = paramStr.split(KEY_VALUE_SEPARATOR);

                // Same rule as command parsing: segments without exactly one equals sign are
                // skipped, and a repeated key keeps its last value.
                if (keyValue.length != 2) {
                    continue;
                }

                String key = keyValue[0];
                String value = keyValue[1];

                valuesHash.put(key, value);
            }
        }

        return new XRSCommandResult(valuesHash);
    }

    boolean isSuccess() {
        // A missing resp key counts as failure.
        return RESP_ACK.equals(getValue(RESPONSE_KEY, null));
    }

    XRSCommandErrorCode getErrorCode() {
        // A missing err key falls back to 0, Unknown; a non-numeric err value throws
        // NumberFormatException.
        return XRSCommandErrorCode.fromInt(getValue(ERR_KEY, XRSCommandErrorCode.Unknown.getValue()));
    }

    String getErrorText() {
        return getValue(TEXT_KEY, DEFAULT_ERROR_TEXT);
    }

    public String getValue(final String key, final String defaultValue) {
        String result = _values.get(key);

        if (result == null) {
            result = defaultValue;
        }

        return result;
    }

    public int getValue(final String key, final int defaultValue) {
        // Both numeric overloads go through the string form, so a default of 5 is looked up as the
        // text 5 and parsed back.
        return Integer.valueOf(getValue(key, String.valueOf(defaultValue)));
    }

    public double getValue(final String key, final double defaultValue) {
        return Double.valueOf(getValue(key, String.valueOf(defaultValue)));
    }

    @Override
    public String toString() {
        return "XRSCommandResult{" +
                "_values=" + _values +
                '}';
    }

    private XRSCommandResult(final HashMap<String, String> values) {
        _values = values;
    }
}
