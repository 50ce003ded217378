// Stand-in for the Homebase configuration and licence server, which can't be had here. Bound to
// 127.0.0.1 only. It always refuses: its Config answer gives no messaging options (no AccessUri,
// no RegionId), so the app stays unlicensed; its Upgrade answer gives no URL.
package com.zenverix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers GET {url}/{protocolVersion}/{clientId}/Android/{Config|Upgrade} as HTTPHomebaseClient
 * asks it. Everything else gets 404.
 */
public class HomebaseStandIn {

    /**
     * A valid document with no AccessUri and no RegionId: the options it gives are not valid, so
     * RefreshClientOptionsTask reports the client unlicensed. No text outside the root element.
     */
    private static final String CONFIG_REFUSAL =
            "<HomebaseConfigResponse><Header><EventType>ConfigurationResponse</EventType><Id>0</Id></Header></HomebaseConfigResponse>";
    private static final String UPGRADE_NONE =
            "<HomebaseMobileUpgradeResponse><Header><EventType>MobileUpgradeResponse</EventType><Id>0</Id></Header></HomebaseMobileUpgradeResponse>";

    private final HttpServer _server;
    private final List<String> _requests = new ArrayList<>();

    /**
     * @param port the port to bind on 127.0.0.1; 0 picks a free one
     */
    public HomebaseStandIn(int port) throws IOException {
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
     * The URL to give the app as its custom Homebase, e.g. http://127.0.0.1:PORT.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /**
     * Requests received so far, each as "METHOD path", e.g. "GET /51/5550000000/Android/Config".
     */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(_requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        synchronized (this) {
            _requests.add(exchange.getRequestMethod() + " " + path);
        }

        String[] parts = path.split("/");
        String body = null;
        // The last four parts are {protocolVersion}/{clientId}/Android/{action}.
        if ("GET".equals(exchange.getRequestMethod()) && parts.length >= 5 && "Android".equals(parts[parts.length - 2])) {
            String action = parts[parts.length - 1];
            if ("Config".equals(action)) {
                body = CONFIG_REFUSAL;
            } else if ("Upgrade".equals(action)) {
                body = UPGRADE_NONE;
            }
        }

        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
