// Stand-in for the ad server that ToolboxCacheManager asks for native ads, offer walls, the online
// wall and trigger ads. Ad services are not rebuilt: this plain local server on 127.0.0.1 answers a
// path with the offers it was given for it, in the reply the client reads ({"datas": {"list": [...]}}),
// and every other request with "204 No Content", which the client treats as an empty answer. It
// keeps each request line it got, so a caller can see what was asked.
package com.duapps.ad.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Point the client at it with ToolboxCacheManager.setServerUrl(server.getUrl()).
 */
public class LocalAdServer {
    private final HttpServer server;
    private final List<String> requests = new ArrayList<String>();
    private final Map<String, JSONArray> offers = new HashMap<String, JSONArray>();

    /**
     * Listens on 127.0.0.1 at the given port (0 picks a free one) and starts answering at once.
     */
    public LocalAdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    /**
     * The base URL to give the client, e.g. "http://127.0.0.1:40123".
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The path and query of each request received so far, oldest first.
     */
    public synchronized List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    /**
     * Answers requests to the path (such as "/wall") with these offers, each a JSON object with
     * the fields the client reads (title, shortDesc, pkg, icon, image, adUrl, ...).
     */
    public synchronized void setOffers(String path, JSONArray pathOffers) {
        offers.put(path, pathOffers);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        JSONArray pathOffers;
        synchronized (this) {
            requests.add(exchange.getRequestURI().toString());
            pathOffers = offers.get(exchange.getRequestURI().getPath());
        }
        if (pathOffers == null) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        byte[] body = ("{\"datas\":{\"list\":" + pathOffers + "}}").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
