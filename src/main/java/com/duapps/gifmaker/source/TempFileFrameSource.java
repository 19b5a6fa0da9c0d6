/*
 * A VideoFrameSource over an encoded temporary MP4, whose file is deleted when the source is
 * released.
 */
package com.duapps.gifmaker.source;

import com.duapps.screen.recorder.utils.ExifHelper;

import java.io.File;

//don't save to other place
public class TempFileFrameSource extends VideoFrameSource {

    public TempFileFrameSource(String path) {
        super(path);
    }

    private void deleteFile() {
        String path = getUri().getPath();
        new File(path).delete();
        ExifHelper.onFileDeleted(path);
    }

    @Override
    public void release() {
        // The extractor and grabber are freed first, then the file is deleted and ExifHelper
        // notified.
        super.release();
        deleteFile();
    }
}
