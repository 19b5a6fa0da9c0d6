// Stand-in for the ad server that ToolboxCacheManager asks for native ads, offer walls, the online
// wall and trigger ads. Ad services are not rebuilt: this plain local server on 127.0.0.1 has no
// ads to give, so it answers every request with "204 No Content", which the client treats as an
// empty answer. It keeps each request line it got, so a caller can see what was asked.
package com.duapps.ad.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Point the client at it with ToolboxCacheManager.setServerUrl(server.getUrl()).
 */
public class LocalAdServer {
    private final ServerSocket serverSocket;
    private final List<String> requests = new ArrayList<String>();

    /**
     * Listens on 127.0.0.1 at the given port (0 picks a free one) and starts answering at once.
     */
    public LocalAdServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "local-ad-server");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The base URL to give the client, e.g. "http://127.0.0.1:40123".
     */
    public String getUrl() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    /**
     * The path and query of each request received so far, oldest first.
     */
    public synchronized List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    public void stop() throws IOException {
        serverSocket.close();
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
        synchronized (this) {
            requests.add(parts.length > 1 ? parts[1] : requestLine);
        }
        OutputStream out = socket.getOutputStream();
        out.write("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
        out.flush();
    }
}
