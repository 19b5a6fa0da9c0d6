package com.duapps.giffeed.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the online GIF feed server, which cannot be had here. A small HTTP server on
 * 127.0.0.1 that answers the six feed requests exactly as ApiUrlBuilder builds them
 * (/portal/gif/listCategories.do, listByCategory.do, listTrendingPics.do, listByTag.do,
 * getPicDetail.do, listSimilars.do), with JSON computed from the categories, tags and GIF files it
 * is given, and serves those GIFs (/gif/ID.gif) and a PNG of each one's first frame
 * (/still/ID.png). Pages of pageSize count from 1, as GifFeedFragment reads them: it asks for
 * page 0 first (the first page too), then for the answered pageNumber plus one, and stops once
 * pageNumber * pageSize passes totalCount. Point the app at it with
 * ApiUrlBuilder.setBaseUrl(server.getBaseUrl()) or -Dgiffeed.api.base=that URL.
 */
public class FeedServer implements HttpHandler {

    private static final String API_PREFIX = "/portal/gif";

    /**
     * Where in each page of pictures the server suggests an ad ("adblocks"); the app shows one
     * there only when the host app provides an ad.
     */
    private static final int AD_POSITION = 4;

    private final Map<Integer, String> categories = new LinkedHashMap<>();
    private final Map<Integer, Tag> tags = new LinkedHashMap<>();
    private final Map<Integer, Picture> pictures = new LinkedHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private HttpServer server;

    private static class Tag {
        int id;
        String name;
        int categoryId;
    }

    private static class Picture {
        int id;
        int width;
        int height;
        byte[] gif;
        byte[] still;
        int[] tagIds;
    }

    public synchronized void addCategory(int id, String name) {
        categories.put(id, name);
    }

    public synchronized void addTag(int id, String name, int categoryId) {
        Tag tag = new Tag();
        tag.id = id;
        tag.name = name;
        tag.categoryId = categoryId;
        tags.put(id, tag);
    }

    /**
     * Adds a GIF file as picture id with the given tags. Its size comes from the file, and the
     * still image is its first frame as a PNG. Trending lists pictures in the order added.
     */
    public synchronized void addGif(int id, File gifFile, int... tagIds) throws IOException {
        Picture picture = new Picture();
        picture.id = id;
        picture.gif = readFile(gifFile);
        BufferedImage firstFrame = ImageIO.read(gifFile);
        if (firstFrame == null) {
            throw new IOException("not an image: " + gifFile);
        }
        picture.width = firstFrame.getWidth();
        picture.height = firstFrame.getHeight();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(firstFrame, "png", png);
        picture.still = png.toByteArray();
        picture.tagIds = tagIds;
        pictures.put(id, picture);
    }

    /**
     * Listens on 127.0.0.1 at port, or at a free port for 0, and answers on the JDK server's
     * own thread.
     */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The base of the feed API for ApiUrlBuilder.setBaseUrl.
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + API_PREFIX;
    }

    /**
     * Path and query of every request answered so far, in order.
     */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /**
     * Answers one request; only GET is served.
     */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String target = exchange.getRequestURI().toString();
        Response response;
        if (!"GET".equals(exchange.getRequestMethod())) {
            response = new Response(405, "text/plain", "only GET".getBytes("UTF-8"));
        } else {
            requests.add(target);
            response = answer(target);
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(response.body);
        out.close();
    }

    private static class Response {
        int status;
        String contentType;
        byte[] body;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private synchronized Response answer(String target) throws IOException {
        int queryStart = target.indexOf('?');
        String path = queryStart < 0 ? target : target.substring(0, queryStart);
        Map<String, String> query = parseQuery(queryStart < 0 ? "" : target.substring(queryStart + 1));
        try {
            if (path.startsWith("/gif/") || path.startsWith("/still/")) {
                Picture picture = pictures.get(parseInt(path.substring(path.lastIndexOf('/') + 1,
                        path.lastIndexOf('.'))));
                if (picture == null) {
                    return notFound();
                }
                return path.startsWith("/gif/") ? new Response(200, "image/gif", picture.gif)
                        : new Response(200, "image/png", picture.still);
            }
            if (!path.startsWith(API_PREFIX)) {
                return notFound();
            }
            String call = path.substring(API_PREFIX.length());
            Object json;
            if ("/listCategories.do".equals(call)) {
                json = listCategories();
            } else if ("/listByCategory.do".equals(call)) {
                json = listByCategory(parseInt(query.get("categoryId")), pageNumber(query), pageSize(query));
            } else if ("/listTrendingPics.do".equals(call)) {
                json = picturePage(new ArrayList<>(pictures.values()), pageNumber(query), pageSize(query));
            } else if ("/listByTag.do".equals(call)) {
                json = picturePage(picturesOfTag(parseInt(query.get("tagId"))), pageNumber(query), pageSize(query));
            } else if ("/getPicDetail.do".equals(call)) {
                Picture picture = pictures.get(parseInt(query.get("picId")));
                if (picture == null) {
                    return notFound();
                }
                json = pictureJson(picture);
            } else if ("/listSimilars.do".equals(call)) {
                json = picturePage(similarPictures(parseInt(query.get("picId"))), pageNumber(query), pageSize(query));
            } else {
                return notFound();
            }
            return new Response(200, "application/json; charset=utf-8", json.toString().getBytes("UTF-8"));
        } catch (NumberFormatException e) {
            return new Response(400, "text/plain", ("bad number: " + e.getMessage()).getBytes("UTF-8"));
        } catch (JSONException e) {
            return new Response(500, "text/plain", e.getMessage().getBytes("UTF-8"));
        }
    }

    private static Response notFound() throws IOException {
        return new Response(404, "text/plain", "not found".getBytes("UTF-8"));
    }

    private JSONArray listCategories() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<Integer, String> category : categories.entrySet()) {
            array.put(new JSONObject().put("id", category.getKey()).put("name", category.getValue()));
        }
        return array;
    }

    /**
     * One page of the category's tags, each with its first four pictures and its first picture's
     * GIF as the row's media URL. Tags without pictures are left out.
     */
    private JSONArray listByCategory(int categoryId, int pageNumber, int pageSize) throws JSONException {
        List<Tag> rows = new ArrayList<>();
        for (Tag tag : tags.values()) {
            if (tag.categoryId == categoryId && !picturesOfTag(tag.id).isEmpty()) {
                rows.add(tag);
            }
        }
        JSONArray array = new JSONArray();
        for (Tag tag : page(rows, pageNumber, pageSize)) {
            List<Picture> tagPictures = picturesOfTag(tag.id);
            JSONArray pics = new JSONArray();
            for (Picture picture : tagPictures.subList(0, Math.min(4, tagPictures.size()))) {
                pics.put(pictureJson(picture));
            }
            array.put(new JSONObject().put("id", tag.id).put("name", tag.name)
                    .put("mediaUrl", gifUrl(tagPictures.get(0))).put("pics", pics));
        }
        return array;
    }

    private JSONObject picturePage(List<Picture> all, int pageNumber, int pageSize) throws JSONException {
        JSONArray pics = new JSONArray();
        for (Picture picture : page(all, pageNumber, pageSize)) {
            pics.put(pictureJson(picture));
        }
        return new JSONObject().put("pics", pics).put("adblocks", new JSONArray().put(AD_POSITION))
                .put("pageNumber", pageNumber).put("totalCount", all.size());
    }

    private JSONObject pictureJson(Picture picture) throws JSONException {
        JSONArray tagArray = new JSONArray();
        for (int tagId : picture.tagIds) {
            Tag tag = tags.get(tagId);
            if (tag != null) {
                tagArray.put(new JSONObject().put("id", tag.id).put("name", tag.name));
            }
        }
        return new JSONObject().put("id", picture.id).put("width", picture.width).put("height", picture.height)
                .put("path", gifUrl(picture)).put("stillPath", "http://127.0.0.1:" + getPort() + "/still/" + picture.id + ".png")
                .put("tags", tagArray);
    }

    private String gifUrl(Picture picture) {
        return "http://127.0.0.1:" + getPort() + "/gif/" + picture.id + ".gif";
    }

    private List<Picture> picturesOfTag(int tagId) {
        List<Picture> result = new ArrayList<>();
        for (Picture picture : pictures.values()) {
            for (int id : picture.tagIds) {
                if (id == tagId) {
                    result.add(picture);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Pictures that share a tag with picture picId, without that picture itself.
     */
    private List<Picture> similarPictures(int picId) {
        Picture source = pictures.get(picId);
        List<Picture> result = new ArrayList<>();
        if (source == null) {
            return result;
        }
        for (Picture picture : pictures.values()) {
            if (picture.id == picId) {
                continue;
            }
            for (int id : picture.tagIds) {
                if (contains(source.tagIds, id)) {
                    result.add(picture);
                    break;
                }
            }
        }
        return result;
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Page pageNumber, counted from 1; past the end gives an empty page.
     */
    private static <T> List<T> page(List<T> all, int pageNumber, int pageSize) {
        int from = Math.min(all.size(), (pageNumber - 1) * pageSize);
        int to = Math.min(all.size(), from + pageSize);
        return all.subList(from, to);
    }

    /**
     * The page asked for, from 1; a missing pageNumber or 0 (the client's first request) is page 1.
     */
    private static int pageNumber(Map<String, String> query) {
        String value = query.get("pageNumber");
        return value == null ? 1 : Math.max(1, parseInt(value));
    }

    private static int pageSize(Map<String, String> query) {
        String value = query.get("pageSize");
        return value == null ? 20 : Math.max(1, parseInt(value));
    }

    private static int parseInt(String value) {
        if (value == null) {
            throw new NumberFormatException("missing");
        }
        return Integer.parseInt(value);
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
