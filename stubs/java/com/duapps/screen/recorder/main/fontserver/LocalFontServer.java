// Stand-in for the server that hosted the caption font files listed in the remote config (slot 1
// of ConfigManager). That server can't be had, so this small HTTP server on 127.0.0.1 serves the
// font files it is given, so FontDownloadManager downloads them over HTTP as it would from the
// real host. Put its URLs into the font list JSON of ConfigManager.setConfig(1, ...).
package com.duapps.screen.recorder.main.fontserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves each added file at /fonts/&lt;name&gt; with GET; any other path answers 404.
 */
public class LocalFontServer implements HttpHandler {
    private final HttpServer server;
    private final Map<String, File> files = new HashMap<String, File>();

    /**
     * Listens on 127.0.0.1 at the given port (0 picks a free one) and starts answering at once.
     */
    public LocalFontServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /**
     * The base URL of the server, e.g. "http://127.0.0.1:40123".
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Serves the file under the name (such as "Lobster.ttf") and returns its URL.
     */
    public synchronized String addFont(String name, File file) {
        files.put(name, file);
        return getUrl() + "/fonts/" + name;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized File findFile(String path) {
        if (!path.startsWith("/fonts/")) {
            return null;
        }
        return files.get(path.substring("/fonts/".length()));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        File file = "GET".equals(exchange.getRequestMethod()) ? findFile(path) : null;
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        OutputStream out = exchange.getResponseBody();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        out.close();
    }
}
