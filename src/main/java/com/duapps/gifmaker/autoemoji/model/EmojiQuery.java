package com.duapps.gifmaker.autoemoji.model;

/**
 * A tag-list query. Its path is appended to the emoji server's address and also keys the cached
 * tag list.
 */
public class EmojiQuery {
    private String queryPath;

    public String getQueryPath() {
        return queryPath;
    }

    public void setQueryPath(String queryPath) {
        this.queryPath = queryPath;
    }
}
