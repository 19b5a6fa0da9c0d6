/*
 * Receives frames through the FrameListener calls and writes them to a GIF file with
 * MultiThreadGifEncoder. open creates the writer and any missing output folder and starts
 * encoding; onFrame adds a copy of each frame, and onStop finishes the file. open must run before
 * onFrame and onStop, because writer is null until then.
 */
package com.duapps.gifmaker.encoder;

import android.graphics.Bitmap;

import com.duapps.gif.encoder.MultiThreadGifEncoder;
import com.duapps.gifmaker.callback.FrameListener;
import com.briromex.base.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 将帧编码并写入 gif 文件
 */
public class FileGifEncoder implements FrameListener {
    private MultiThreadGifEncoder writer;
    private File file;

    public FileGifEncoder() {
    }

    @Override
    public void onStart() {

    }

    @Override
    public void open(int outWidth, int outHeight, String outputPath) {
        writer = new MultiThreadGifEncoder();
        try {
            // Repeat count 0 and quality 10 are set before encoding starts.
            writer.setRepeatCount(0);
            writer.setQuality(10);
            file = new File(outputPath);
            File parentFile = file.getParentFile();
            // Missing parent folders are created; if creation fails, the failure becomes a
            // FileNotFoundException.
            if (!parentFile.exists()) {
                boolean success = parentFile.mkdirs();
                if (!success) {
                    throw new FileNotFoundException(outputPath + " patent folder cant be created");
                }
            }
            writer.startEncoding(outWidth, outHeight, file.getAbsolutePath());
        } catch (Throwable e) {
            // Any failure, checked or not, leaves open as the original exception object even
            // though the method declares none.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void onFrame(Bitmap bitmap, long millisPerFrame) {

        try {
            // Each frame is copied as ARGB_8888 before it is handed to the writer; if the copy
            // runs out of memory, the error is logged and that frame is skipped.
            Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            writer.addFrame(copy, millisPerFrame);
        } catch (OutOfMemoryError oom) {
            Logger.logException("advance encode oom", oom);
        }
    }

    @Override
    public void onStop() {
        writer.finish();
    }

    // 不声明受检异常而原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
