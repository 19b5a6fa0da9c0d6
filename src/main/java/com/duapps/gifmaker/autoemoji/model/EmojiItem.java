/*
 * Holds one emoji image's id, pixel size and path, read once from a JSON object; a missing or
 * mistyped field makes the constructor throw.
 */
package com.duapps.gifmaker.autoemoji.model;

import org.json.JSONException;
import org.json.JSONObject;

public class EmojiItem {
    private int id;
    private int width;
    private int height;
    private String path;

    public EmojiItem(JSONObject item) {
        try {
            id = item.getInt("id");
            width = item.getInt("width");
            height = item.getInt("height");
            path = item.getString("path");
        } catch (JSONException e) {
            // rethrown unchanged without declaring it on the constructor
            throw EmojiItem.<RuntimeException>sneakyThrow(e);
        }
    }

    public int getId() {
        return id;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getPath() {
        return path;
    }

    /**
     * Lets a checked exception escape undeclared: T is inferred as RuntimeException at the call
     * site, and the cast is erased at run time, so the original JSONException itself is thrown.
     * The return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
