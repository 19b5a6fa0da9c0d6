package com.duapps.gifmaker.autoemoji.model;

public class EmojiKey {
    private String key;
    private int id;

    public int getId() {
        return id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Two keys are equal only when the ids match and the keys match, with two null keys
     * counted as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        EmojiKey emojiKey = (EmojiKey) o;

        return id == emojiKey.id && (key != null ? key.equals(emojiKey.key) : emojiKey.key == null);

    }

    @Override
    public int hashCode() {
        // Kept consistent with equals; for key "a" (hash 97) and id 2 the result is 31 * 97 +
        // 2 = 3009.
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + id;
        return result;
    }
}
