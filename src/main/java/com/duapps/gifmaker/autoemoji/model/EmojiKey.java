package com.duapps.gifmaker.autoemoji.model;

public class EmojiKey {
    private String key;
    private int version;

    public int getVersion() {
        return version;
    }

    public void setVersion(final int version) {
        this.version = version;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Two keys are equal only when the versions match and the keys match, with two null keys
     * counted as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        EmojiKey emojiKey = (EmojiKey) o;

        return version == emojiKey.version && (key != null ? key.equals(emojiKey.key) : emojiKey.key == null);

    }

    @Override
    public int hashCode() {
        // Kept consistent with equals; for key "a" (hash 97) and version 2 the result is 31 * 97 +
        // 2 = 3009.
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + version;
        return result;
    }
}
