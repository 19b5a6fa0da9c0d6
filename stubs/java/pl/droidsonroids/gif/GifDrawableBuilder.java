package pl.droidsonroids.gif;

import java.io.IOException;

/**
 * Stand-in for android-gif-drawable's GifDrawableBuilder (its native library runs only on a
 * device): makes a GifDrawable from a file path.
 */
public class GifDrawableBuilder {

    private String path;

    public GifDrawableBuilder from(String filePath) {
        path = filePath;
        return this;
    }

    public GifDrawable build() throws IOException {
        if (path == null) {
            throw new IOException("no source given");
        }
        return new GifDrawable(path);
    }
}
