// Stand-in for the server that hosted the caption font files listed in the remote config (slot 1
// of ConfigManager). That server can't be had, so this small HTTP server on 127.0.0.1 serves the
// font files it is given, so FontDownloadManager downloads them over HTTP as it would from the
// real host. Put its URLs into the font list JSON of ConfigManager.setConfig(1, ...).
package com.duapps.screen.recorder.main.fontserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves each added file at /fonts/&lt;name&gt; with GET; any other path answers 404.
 */
public class LocalFontServer {
    private final ServerSocket serverSocket;
    private final Map<String, File> files = new HashMap<String, File>();

    /**
     * Listens on 127.0.0.1 at the given port (0 picks a free one) and starts answering at once.
     */
    public LocalFontServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "local-font-server");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The base URL of the server, e.g. "http://127.0.0.1:40123".
     */
    public String getUrl() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    /**
     * Serves the file under the name (such as "Lobster.ttf") and returns its URL.
     */
    public synchronized String addFont(String name, File file) {
        files.put(name, file);
        return getUrl() + "/fonts/" + name;
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private synchronized File findFile(String path) {
        if (!path.startsWith("/fonts/")) {
            return null;
        }
        return files.get(path.substring("/fonts/".length()));
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                try {
                    answer(socket);
                } finally {
                    socket.close();
                }
            } catch (IOException e) {
                // The socket was closed by stop, or one client went away: keep serving the others.
            }
        }
    }

    private void answer(Socket socket) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        String requestLine = reader.readLine();
        if (requestLine == null) {
            return;
        }
        // Reads the headers up to the empty line; a GET has no body.
        String header = reader.readLine();
        while (header != null && header.length() > 0) {
            header = reader.readLine();
        }
        String[] parts = requestLine.split(" ");
        String path = parts.length > 1 ? parts[1] : "/";
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        File file = "GET".equals(parts[0]) ? findFile(path) : null;
        OutputStream out = socket.getOutputStream();
        if (file == null || !file.isFile()) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
            out.flush();
            return;
        }
        String head = "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                + file.length() + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes("UTF-8"));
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
        out.flush();
    }
}
