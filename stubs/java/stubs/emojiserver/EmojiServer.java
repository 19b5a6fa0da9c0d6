package stubs.emojiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the emoji GIF server that NetworkEmojiProvider talks to, which can't be had: a
 * small HTTP server on 127.0.0.1 that answers from the GIF files it is given, per tag.
 * <ul>
 * <li>GET /&lt;language&gt; lists the tags: [{"id":1,"name":"happy"}, ...]</li>
 * <li>GET /&lt;tag id&gt; lists the tag's GIF sets: {"success":true,"rows":[{"id":n,
 * "smallStillPic":{..},"smallPic":{..},"bigPic":{..}}, ...]}; each picture is
 * {"id","width","height","path"}, its size read from the GIF header and its path the file's
 * address on this server</li>
 * <li>GET /files/&lt;set id&gt;.gif serves the GIF file itself</li>
 * </ul>
 * Point NetworkEmojiProvider at it with NetworkEmojiProvider.setServerUrl(server.getBaseUrl()).
 */
public class EmojiServer implements HttpHandler {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final String language;
    private final List<String> tagNames = new ArrayList<>();
    /**
     * GIF files by set id; set ids run on across tags, so each file has its own.
     */
    private final Map<Integer, File> files = new LinkedHashMap<>();
    /**
     * Set ids of each tag, by tag id (1 for the first tag given).
     */
    private final Map<Integer, List<Integer>> setsByTag = new LinkedHashMap<>();
    private HttpServer server;
    private volatile int requestCount;

    /**
     * @param language     the language code whose tag list is served
     * @param gifsByTag    the GIF files of each tag, tags in the order they are listed
     */
    public EmojiServer(String language, Map<String, List<File>> gifsByTag) {
        this.language = language;
        int setId = 100;
        for (Map.Entry<String, List<File>> entry : gifsByTag.entrySet()) {
            tagNames.add(entry.getKey());
            List<Integer> ids = new ArrayList<>();
            for (File file : entry.getValue()) {
                setId++;
                files.put(setId, file);
                ids.add(setId);
            }
            setsByTag.put(tagNames.size(), ids);
        }
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * @return the address to hand to NetworkEmojiProvider.setServerUrl, ending in a slash.
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * @return how many requests were answered so far.
     */
    public int getRequestCount() {
        return requestCount;
    }

    /**
     * Counts and answers one request; its path and query together choose the answer.
     */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        requestCount++;
        try {
            respond(exchange, exchange.getRequestURI().toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void respond(HttpExchange exchange, String path) throws IOException, JSONException {
        String name = path.substring(1);
        if (name.equals(language)) {
            JSONArray tags = new JSONArray();
            for (int i = 0; i < tagNames.size(); i++) {
                JSONObject tag = new JSONObject();
                tag.put("id", i + 1);
                tag.put("name", tagNames.get(i));
                tags.put(tag);
            }
            send(exchange, 200, "application/json", tags.toString().getBytes(UTF8));
        } else if (name.matches("\\d+") && setsByTag.containsKey(Integer.valueOf(name))) {
            JSONArray rows = new JSONArray();
            for (int setId : setsByTag.get(Integer.valueOf(name))) {
                rows.put(describeSet(setId));
            }
            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("rows", rows);
            send(exchange, 200, "application/json", result.toString().getBytes(UTF8));
        } else if (name.matches("files/\\d+\\.gif")
                && files.containsKey(Integer.valueOf(name.substring(6, name.length() - 4)))) {
            File file = files.get(Integer.valueOf(name.substring(6, name.length() - 4)));
            send(exchange, 200, "image/gif", readFile(file));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(UTF8));
        }
    }

    /**
     * One set: all three pictures are the same GIF file, described with its own size.
     */
    private JSONObject describeSet(int setId) throws IOException, JSONException {
        File file = files.get(setId);
        byte[] header = new byte[10];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < header.length) {
                int n = in.read(header, read, header.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } finally {
            in.close();
        }
        // The GIF logical screen size: two little-endian 16-bit values after "GIF89a".
        int width = (header[6] & 0xff) | ((header[7] & 0xff) << 8);
        int height = (header[8] & 0xff) | ((header[9] & 0xff) << 8);
        JSONObject picture = new JSONObject();
        picture.put("id", setId);
        picture.put("width", width);
        picture.put("height", height);
        picture.put("path", getBaseUrl() + "files/" + setId + ".gif");
        JSONObject set = new JSONObject();
        set.put("id", setId);
        set.put("smallStillPic", picture);
        set.put("smallPic", new JSONObject(picture.toString()));
        set.put("bigPic", new JSONObject(picture.toString()));
        return set;
    }

    private static byte[] readFile(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
