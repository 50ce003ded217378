/*
 * Builds and parses the text form of a command: key=value pairs joined by semicolons, with the
 * command name stored under the cmd key. parse splits text into a command name plus parameters;
 * param adds pairs fluently and build writes them back out.
 */
package com.zenverix.mobile.xrs;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

class XRSCommand {
    private static final String KEY_VALUE_SEPARATOR = "=";
    private static final String PARAM_SEPARATOR = ";";

    private static final String CMD_KEY = "cmd";

    private final Hashtable<String, String> _params;
    private final String _command;

    public static XRSCommand parse(final String data) {
        Hashtable<String, String> paramHash = new Hashtable<>();

        // Example: cmd=login;user=7; yields command login and the single parameter user=7.
        String[] params = data.split(PARAM_SEPARATOR);

        for (String paramStr : params) {
            String[] keyValue = paramStr.split(KEY_VALUE_SEPARATOR);

            // Segments without exactly one equals sign, such as an empty segment, a bare key or a
            // value containing =, are dropped; a repeated key keeps its last value.
            if (keyValue.length != 2) {
                continue;
            }

            String key = keyValue[0];
            String value = keyValue[1];

            paramHash.put(key, value);
        }

        // Removing cmd keeps it out of the parameters; when it is absent the command is null.
        String cmd = paramHash.remove(CMD_KEY);

        return new XRSCommand(cmd, paramHash);
    }

    public XRSCommand(final String cmd) {
        this(cmd, new Hashtable<>());
    }

    private XRSCommand(final String cmd,
                       final Hashtable<String, String> params) {

        _command = cmd;
        _params = params;
    }

    public XRSCommand param(final String key, final String value) {
        // Hashtable rejects null keys and values, and a repeated key replaces the earlier value.
        _params.put(key, value);
        return this;
    }

    public String build() {
        StringBuilder sb = new StringBuilder();

        // The command always comes first and every pair, the last included, ends with a semicolon;
        // parameter order follows the Hashtable, not insertion order.
        sb.append(CMD_KEY).append(KEY_VALUE_SEPARATOR).append(_command).append(PARAM_SEPARATOR);

        Set<Map.Entry<String, String>> entries = _params.entrySet();

        for (Map.Entry<String, String> entry : entries) {
            sb.append(entry.getKey())
                    .append(KEY_VALUE_SEPARATOR)
                    .append(entry.getValue())
                    .append(PARAM_SEPARATOR);
        }

        return sb.toString();
    }

    public String getCommand() {
        return _command;
    }

    @Override
    public String toString() {
        return "XRSCommand{" +
                "_command='" + _command + '\'' +
                ", _params=" + _params +
                '}';
    }
}
