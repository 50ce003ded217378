// Stand-in for the customer messaging server that dispatches routes to the drivers' devices, which
// can't be had here. Bound to 127.0.0.1 only. It speaks the app's own protocol (POST of raw-deflated
// <Messages> XML with the short transport headers, replies with CT: 1) and answers log on, the
// route list, route load and queued batches from the data file messaging-data.xml beside it;
// everything else gets an ErrorMessage. It runs inside the app's test JVM, because it reads and
// writes messages with the app's own MessageReader and MessageWriter.
package com.zenverix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenverix.mobile.base.messaging.MessageReader;
import com.zenverix.mobile.base.messaging.MessageReaderOptions;
import com.zenverix.mobile.base.messaging.MessageWriter;
import com.zenverix.mobile.base.messaging.MessageWriterOptions;
import com.zenverix.mobile.base.messaging.MessagingCompressionType;
import com.zenverix.mobile.base.messaging.entities.BundleResponseMessage;
import com.zenverix.mobile.base.messaging.entities.ErrorCode;
import com.zenverix.mobile.base.messaging.entities.ErrorMessage;
import com.zenverix.mobile.base.messaging.entities.LogonMessage;
import com.zenverix.mobile.base.messaging.entities.LogonResponseMessage;
import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.entities.MessageType;
import com.zenverix.mobile.base.messaging.entities.RetrieveRoutesRequestMessage;
import com.zenverix.mobile.base.messaging.entities.RetrieveRoutesType;
import com.zenverix.mobile.base.messaging.entities.RouteLoadMessage;
import com.zenverix.mobile.base.messaging.entities.RouteLoadRequestMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * The data file is a &lt;Messages&gt; document read with the app's MessagingEntityReader:
 * LogonMessage elements name the drivers whose password it checks (UserId, HashedUser = the
 * password as the app sends it), one LogonResponseMessage is the pattern of the log-on answer,
 * RetrieveRoutesResponse is the route list and each RouteLoadMessage is a loadable route, found by
 * its Route Id. Those two are sent as written: the app's writer can't write RetrieveRoutesResponse,
 * and it leaves out the MaintenanceItems of RouteLoadMessage, which the app's route load needs.
 */
public class MessagingStandIn {

    /**
     * The transport headers of MessagingTransportHeader, recorded with every request.
     */
    private static final String[] HEADER_NAMES = { "PV", "AT", "CT", "AS", "PO", "SK", "CR", "DI", "SV", "ID", "LC", "MC" };
    private static final String DATA_FILE = "messaging-data.xml";

    /**
     * One message the stand-in received, with the transport headers of its request.
     */
    public static class Received {
        private final Message _message;
        private final Map<String, String> _headers;

        Received(Message message, Map<String, String> headers) {
            _message = message;
            _headers = headers;
        }

        public MessageType getType() {
            return _message.getType();
        }

        public long getId() {
            return _message.getId();
        }

        public Message getMessage() {
            return _message;
        }

        public Map<String, String> getHeaders() {
            return _headers;
        }

        @Override
        public String toString() {
            return getType() + "#" + getId() + " " + _headers;
        }
    }

    private final HttpServer _server;
    private final List<Received> _received = new ArrayList<>();
    private final Map<String, String> _passwords = new HashMap<>();
    private final Map<String, String> _routeLoads = new HashMap<>();
    private LogonResponseMessage _logonPattern = new LogonResponseMessage();
    private final String _routesXml;

    /**
     * Reads the data file, so it needs the app's Application (a Robolectric test).
     *
     * @param port the port to bind on 127.0.0.1; 0 picks a free one
     */
    public MessagingStandIn(int port) throws Exception {
        byte[] data;
        try (InputStream stream = MessagingStandIn.class.getResourceAsStream(DATA_FILE)) {
            if (stream == null) {
                throw new IOException(DATA_FILE + " is not on the class path");
            }
            data = stream.readAllBytes();
        }

        String text = new String(data, StandardCharsets.UTF_8);
        _routesXml = elements(text, "RetrieveRoutesResponse").get(0);
        List<String> routeLoads = elements(text, "RouteLoadMessage");

        for (Message message : readMessages(new ByteArrayInputStream(data), MessagingCompressionType.None)) {
            if (message instanceof LogonMessage) {
                _passwords.put(((LogonMessage) message).getUserId(), ((LogonMessage) message).getHashedUser());
            } else if (message instanceof LogonResponseMessage) {
                _logonPattern = (LogonResponseMessage) message;
            } else if (message instanceof RouteLoadMessage) {
                _routeLoads.put(((RouteLoadMessage) message).getManifest().getRoute().getId(), routeLoads.get(_routeLoads.size()));
            }
        }

        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/", this::handle);
    }

    public void start() {
        _server.start();
    }

    public void stop() {
        _server.stop(0);
    }

    public int getPort() {
        return _server.getAddress().getPort();
    }

    /**
     * The customer server URI to store in the app, e.g. http://127.0.0.1:PORT/mx.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/mx";
    }

    public synchronized List<Received> getReceived() {
        return new ArrayList<>(_received);
    }

    /**
     * The elements of the given name in the data file, as written.
     */
    private static List<String> elements(String text, String name) {
        List<String> elements = new ArrayList<>();
        String end = "</" + name + ">";
        for (int start = text.indexOf("<" + name + ">"); start >= 0; start = text.indexOf("<" + name + ">", start + 1)) {
            elements.add(text.substring(start, text.indexOf(end, start) + end.length()));
        }
        return elements;
    }

    private static List<Message> readMessages(InputStream stream, MessagingCompressionType compression) throws Exception {
        MessageReaderOptions options = new MessageReaderOptions();
        options.setCompressionType(compression);
        return new MessageReader(options).readFromStream(stream);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }

            Map<String, String> headers = new HashMap<>();
            for (String name : HEADER_NAMES) {
                String value = exchange.getRequestHeaders().getFirst(name);
                if (value != null) {
                    headers.put(name, value);
                }
            }

            MessagingCompressionType compression = "0".equals(headers.get("CT")) ? MessagingCompressionType.None : MessagingCompressionType.Deflate;
            List<Message> messages = readMessages(exchange.getRequestBody(), compression);
            synchronized (this) {
                for (Message message : messages) {
                    _received.add(new Received(message, Collections.unmodifiableMap(headers)));
                }
            }

            byte[] reply;
            // The client sends AS: F only for a synchronous request; a batch has no AS header.
            if ("F".equals(headers.get("AS")) && !messages.isEmpty()) {
                reply = answer(messages.get(0));
            } else {
                BundleResponseMessage bundle = new BundleResponseMessage();
                for (Message message : messages) {
                    bundle.getMessageIds().add(message.getId());
                }
                reply = write(bundle);
            }

            exchange.getResponseHeaders().set("CT", String.valueOf(MessagingCompressionType.Deflate.toInteger()));
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private byte[] answer(Message request) throws IOException {
        switch (request.getType()) {
            case Logon:
                return write(logOn((LogonMessage) request));
            case RetrieveRoutesRequest:
                return writeAsWritten(((RetrieveRoutesRequestMessage) request).getRetrieveType() == RetrieveRoutesType.LoadableRoutes
                        ? _routesXml : "<RetrieveRoutesResponse><Id>0</Id><Routes></Routes></RetrieveRoutesResponse>");
            case RouteLoadRequest:
                String load = _routeLoads.get(((RouteLoadRequestMessage) request).getRouteIdentity().getId());
                return load != null ? writeAsWritten(load) : write(new ErrorMessage(ErrorCode.NoRouteForCredentials, "No route for these credentials"));
            case MessageBundleResponse:
                // The client acknowledging server notices; this stand-in sends none.
                return write(new BundleResponseMessage());
            default:
                return write(new ErrorMessage(ErrorCode.UnsupportedMessage, "stand-in"));
        }
    }

    private Message logOn(LogonMessage request) {
        String password = _passwords.get(request.getUserId());
        if (password != null && !password.equals(request.getHashedUser())) {
            return new ErrorMessage(ErrorCode.InvalidLogonCredentials, "Invalid user ID or password");
        }

        LogonResponseMessage response = new LogonResponseMessage();
        response.setUserId(request.getUserId());
        response.setWorkerId(request.getUserId());
        response.setFirstName(_logonPattern.getFirstName());
        response.setLastName(_logonPattern.getLastName());
        response.setDriver(_logonPattern.isDriver());
        response.getOptions().putAll(_logonPattern.getOptions());
        return response;
    }

    private static byte[] write(Message reply) throws IOException {
        MessageWriterOptions options = new MessageWriterOptions();
        options.setCompressionTypeRequested(MessagingCompressionType.Deflate);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new MessageWriter(options).writeToStream(Collections.singletonList(reply), out);
        return out.toByteArray();
    }

    /**
     * A reply of one data file element, as written (tendered and child routes get no routes).
     */
    private static byte[] writeAsWritten(String element) throws IOException {
        String document = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><Messages>" + element + "</Messages>";

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        try (DeflaterOutputStream stream = new DeflaterOutputStream(out, deflater)) {
            stream.write(document.getBytes(StandardCharsets.UTF_8));
        } finally {
            deflater.end();
        }
        return out.toByteArray();
    }
}
