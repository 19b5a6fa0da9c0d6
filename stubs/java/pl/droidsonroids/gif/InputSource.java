package pl.droidsonroids.gif;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for android-gif-drawable's InputSource (its native library runs only on a device):
 * where the GIF bytes come from. Only the file source the app uses is here.
 */
public abstract class InputSource {

    InputSource() {
    }

    /**
     * Reads the whole GIF into memory.
     */
    abstract byte[] readBytes() throws IOException;

    /**
     * A GIF file on disk, named by its path.
     */
    public static class FileSource extends InputSource {
        private final String path;

        public FileSource(String path) {
            this.path = path;
        }

        public FileSource(File file) {
            this.path = file.getPath();
        }

        @Override
        byte[] readBytes() throws IOException {
            File file = new File(path);
            long length = file.length();
            if (length <= 0 || length > Integer.MAX_VALUE) {
                throw new IOException("cannot read " + path);
            }
            byte[] data = new byte[(int) length];
            InputStream input = new FileInputStream(file);
            try {
                int offset = 0;
                while (offset < data.length) {
                    int read = input.read(data, offset, data.length - offset);
                    if (read < 0) {
                        throw new IOException("unexpected end of " + path);
                    }
                    offset += read;
                }
            } finally {
                input.close();
            }
            return data;
        }
    }
}
