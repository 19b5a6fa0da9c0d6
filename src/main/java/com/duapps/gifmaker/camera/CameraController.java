/*
 * Runs one android.hardware.Camera on its own handler thread: open, switch and close are posted as
 * messages and executed there, and results come back through a CameraCallback whose default does
 * nothing. Opening picks the first device that matches a facing index and chooses the largest
 * preview size left after an optional SizeFilter. It also enables continuous focus when offered
 * and records facing, preview size and a suggested rotation for the getters. Preview and torch
 * control run on the caller's thread, synchronized with close and release. A texture set while a
 * preview is requested restarts the preview with that texture.
 */
package com.duapps.gifmaker.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.briromex.base.log.Logger;
import com.duapps.screen.recorder.utils.Size;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraController {
    private final HandlerThread cameraThread;
    private final Handler handler;
    private Camera camera;
    private int facing;
    private Size previewSize;
    private int previewRotation;
    private SurfaceTexture surfaceTexture;
    private int cameraId;
    /**
     * Means a preview was requested, not that one is running: startPreview sets it even when
     * camera or texture is still null, and setSurfaceTexture uses it to decide whether to restart.
     */
    private volatile boolean previewing;
    // filter for returned camera size
    private SizeFilter sizeFilter;
    /**
     * Filled from the last opened device; getFacing reads it, so it keeps describing that camera
     * after close.
     */
    private Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

    /**
     * No-op default so the handler and flash code can call back without null checks before
     * setCallback.
     */
    private CameraCallback callback = new CameraCallback() {
        @Override
        public void onCameraClosed() {

        }

        @Override
        public void onCameraSwitched(int fromId, int toId, boolean result) {

        }

        @Override
        public void onCameraOpened(boolean result) {
        }

        @Override
        public void onFlashStateChanged(boolean ok, boolean turnOn) {

        }
    };

    public CameraController() {
        cameraThread = new HandlerThread("camera_thread");
        cameraThread.start();
        handler = new Handler(cameraThread.getLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                // message codes: 0 open, 1 switch, 2 close
                switch (message.what) {
                    case 1:
                        if (camera == null) {
                            Logger.warn("switch not opened camera!");
                        } else {
                            int targetId = message.arg1;
                            // Saved before closeCamera so a failed open can fall back to the
                            // camera that was running.
                            final int previousFacing = facing;
                            camera.stopPreview();
                            closeCamera();
                            try {
                                openCamera(targetId);
                                callback.onCameraSwitched(previousFacing, targetId, true);
                            } catch (Exception e) {
                                // releaseDevice is used instead of closeCamera because the failed
                                // open may have left a half-configured device, and it swallows
                                // release errors.
                                try {
                                    releaseDevice();
                                    openCamera(previousFacing);
                                    callback.onCameraSwitched(targetId, previousFacing, false);
                                } catch (Exception e1) {
                                    releaseDevice();
                                    // Both opens failed, so no camera is open now; the callback
                                    // reports failure with the requested id as the from value.
                                    callback.onCameraSwitched(targetId, 2, false);
                                }
                            }
                        }
                        break;
                    case 0:
                        Logger.debug("BaseCamera", "open process");
                        if (camera == null) {
                            try {
                                int facing = message.arg1;
                                openCamera(facing);
                                if (getFacing() != facing) {
                                    callback.onCameraOpened(false);
                                } else {
                                    callback.onCameraOpened(true);
                                }
                            } catch (Exception e) {
                                releaseDevice();
                                Logger.logException("BaseCamera", e);
                                callback.onCameraOpened(false);
                            }
                        } else {
                            Logger.warn("cant open camera twice!");
                        }
                        break;
                    case 2:
                        Logger.debug("BaseCamera", "close process");
                        closeCamera();
                        callback.onCameraClosed();
                        break;
                }

                // Returning false also lets Handler.handleMessage run, which does nothing for this
                // handler.
                return false;
            }
        });
    }

    /**
     * close camera in work thread, so you can open again immediately
     */
    public void close() {
        // Dropping queued opens and switches keeps a stale open from running after this close; a
        // message already executing still finishes.
        removePendingMessages();
        handler.sendMessage(handler.obtainMessage(2));
    }

    /**
     * Ends the camera thread once the messages already sent, such as a close, have run. The
     * controller takes no requests after this.
     */
    public void release() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                cameraThread.quit();
            }
        });
    }

    /**
     * open camera.
     * Don't call twice before camera closed.
     */
    public void open(int facing) {
        // Removing queued opens and switches makes rapid calls collapse to the latest request.
        removePendingMessages();
        handler.sendMessage(handler.obtainMessage(0, facing, 0));
    }

    /**
     * set surface texture for camera preview,
     * should call this method after just {@link #startPreview} successful,
     * or before that.
     */
    public synchronized void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        // A texture cannot be swapped under a running preview, so the preview is stopped, the
        // texture replaced, and startPreview applies it.
        if (previewing) {
            stopPreview();
            this.surfaceTexture = surfaceTexture;
            startPreview();
        } else {
            this.surfaceTexture = surfaceTexture;
        }
    }

    public void setCallback(CameraCallback callback) {
        this.callback = callback;
    }

    public void setSizeFilter(SizeFilter filter) {
        sizeFilter = filter;
    }

    /**
     * toggle flash state
     */
    public synchronized void toggleFlash() {
        if (!isFlashSupported()) {
            callback.onFlashStateChanged(false, false);
            return;
        }
        // Reads the live mode instead of a stored flag; a null mode counts as not torch, so the
        // toggle turns the torch on.
        String preFlashMode = camera.getParameters().getFlashMode();
        if (!TextUtils.equals(preFlashMode, Camera.Parameters.FLASH_MODE_TORCH)) {
            applyTorch(true);
        } else {
            applyTorch(false);
        }
    }

    /**
     * switch camera in work thread
     */
    public void switchCamera() {
        // facing holds the index of the last opened camera, so this targets the other of the two.
        if (facing == 0) {
            setFacingDelayed(1);
        } else {
            setFacingDelayed(0);
        }
    }

    /**
     * start camera preview
     */
    public synchronized void startPreview() {
        try {
            // Set before the null checks so a texture arriving later restarts the preview; an
            // IOException also leaves it true.
            previewing = true;
            if (camera != null && surfaceTexture != null) {
                camera.setPreviewTexture(surfaceTexture);
                camera.startPreview();
            }
        } catch (IOException e) {
            Logger.warn("cant start preview");
        }
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public int getFacing() {
        return toFacingIndex(cameraInfo.facing);
    }

    /**
     * get recommend preview rotation
     */
    public int getPreviewRotation() {
        return previewRotation;
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    private void setFlashMode(String mode) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(mode)) {
                parameters.setFlashMode(mode);
                camera.setParameters(parameters);
            }
        }
    }

    private void applyTorch(boolean on) {
        if (on && !isFlashSupported()) {
            callback.onFlashStateChanged(false, false);
            return;
        }
        String appliedMode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        try {
            // setFlashMode silently skips modes the device does not list, so success is judged by
            // reading the mode back below, not by the absence of an exception.
            setFlashMode(appliedMode);
        } catch (Exception e) {
            Logger.error("set flash state failed", e);
            callback.onFlashStateChanged(false, false);
            return;
        }
        String flashMode = camera.getParameters().getFlashMode();
        // Off counts as applied when the device reports no flash mode at all; the callback gets
        // the requested state and whether the device now reports it.
        if (!appliedMode.equals(flashMode) &&
                !(appliedMode == Camera.Parameters.FLASH_MODE_OFF
                        && flashMode == null)) {
            callback.onFlashStateChanged(on, false);
        } else {
            callback.onFlashStateChanged(on, true);
        }
    }

    private List<Size> wrapSizes(List<Camera.Size> sizes) {
        List<Size> result = new ArrayList<>(sizes.size());
        for (Camera.Size s : sizes) {
            result.add(new Size(s.width, s.height));
        }
        return result;
    }

    private void setFacingDelayed(int nFacing) {
        // Nothing is queued when the target equals the current facing; otherwise only this latest
        // switch stays pending.
        if (facing != nFacing) {
            removePendingMessages();
            handler.sendMessage(handler.obtainMessage(1, nFacing, 0));
        }
    }

    private Camera.Size chooseOptimalSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.size() == 0) {
            return null;
        }
        List<Size> candidateSizes = wrapSizes(sizes);
        if (sizeFilter != null) {
            candidateSizes = sizeFilter.filterSizes(candidateSizes);
        }

        // If the filter returns an empty list, Collections.max throws NoSuchElementException,
        // which the open or switch handler catches as a failed open.
        return pickLargestSize(candidateSizes);
    }

    private Camera.Size pickLargestSize(List<Size> sizes) {
        Camera.Size optimal = null;

        Size maxSize = Collections.max(sizes, new Comparator<Size>() {
            public int compareAreas(Size size1, Size size2) {
                // Area by subtraction: 1920x1080 against 1280x720 gives 2073600 - 921600 =
                // 1152000, so the first size wins.
                return size1.getWidth() * size1.getHeight() - size2.getWidth() * size2.getHeight();
            }

            @Override
            public int compare(Size o1, Size o2) {
                return compareAreas(o1, o2);
            }
        });
        // Camera.Size is an inner class, so building one needs the opened camera instance.
        optimal = camera.new Size(maxSize.getWidth(), maxSize.getHeight());

        return optimal;
    }

    private void openCamera(int facing) {
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();

        for (int i = 0; i < cameraCount; ++i) {
            Camera.getCameraInfo(i, info);
            // The first device whose facing constant matches wins; with no match camera stays null
            // after a close, the getParameters call below throws, and the handler takes its
            // failure path.
            if (info.facing == toCameraId(facing)) {
                camera = Camera.open(i);
                cameraId = i;
                break;
            }
        }

        // do some init work
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = chooseOptimalSize(parameters.getSupportedPreviewSizes());
        if (size == null) {
            throw new RuntimeException("camera have no prefer preview size for this screen");
        }
        parameters.setPreviewSize(size.width, size.height);
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        // The display orientation stays at 0; callers apply getPreviewRotation themselves.
        camera.setDisplayOrientation(0);
        Camera.getCameraInfo(cameraId, cameraInfo);
        this.facing = toFacingIndex(cameraInfo.facing);
        // 相机的真实安装方向和显示的旋转是不一致的，需要进行调整
        Logger.debug("BaseCamera", cameraInfo.orientation + " to orientation");
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Not reduced modulo 360: a front camera mounted at 270 yields 450, and a back camera
            // at 90 yields 90.
            previewRotation = cameraInfo.orientation + 180;
        } else {
            previewRotation = cameraInfo.orientation;
        }
        previewSize = new Size(size.width, size.height);
    }

    // facing index: 0 is the front camera, 1 the back camera
    private int toCameraId(int facing) {
        // Maps the index to the CameraInfo constants, where CAMERA_FACING_BACK is 0 and
        // CAMERA_FACING_FRONT is 1, and toFacingIndex inverts it; an unknown value is logged as
        // fatal and falls back.
        switch (facing) {
            case 1:
                return 0;
            case 0:
                return 1;
            default:
                Logger.fatal("facing cant be" + facing);
                return 0;
        }
    }

    private int toFacingIndex(int cameraId) {
        switch (cameraId) {
            case 0:
                return 1;
            case 1:
                return 0;
            default:
                Logger.fatal("facing cant be" + cameraId);
                return 1;
        }
    }

    private synchronized void releaseDevice() {
        if (camera != null) {
            try {
                camera.release();
            } catch (Exception e) {
                Logger.logException("BaseCamera", e);
            }
            camera = null;
        }
    }

    private void removePendingMessages() {
        handler.removeMessages(0);
        handler.removeMessages(1);
    }

    private synchronized void closeCamera() {
        if (camera != null) {
            // The torch goes off before release; applyTorch also fires onFlashStateChanged, so
            // closing reports a flash change too.
            applyTorch(false);
            stopPreview();
            camera.release();
            camera = null;
            cameraId = -1;
        }
    }

    private boolean isFlashSupported() {
        boolean flashSupported = false;
        if (camera != null) {
            try {
                Camera.Parameters cameraParameters = camera.getParameters();
                List<String> flashList = cameraParameters.getSupportedFlashModes();
                // Only torch mode counts; a device that offers just on or auto flash is treated as
                // having no flash.
                if (flashList != null && flashList.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    flashSupported = true;
                }
            } catch (Exception e) {
                // may occur runtime exception
                Logger.debug("BaseCamera", "get param failed");
            }
        }
        return flashSupported;
    }

    private synchronized void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
        // Cleared even without a camera, so after a close a later texture change does not restart
        // the preview.
        previewing = false;
    }

    public interface CameraCallback {
        void onCameraOpened(boolean result);

        void onCameraClosed();

        void onCameraSwitched(int from, int to, boolean result);

        /**
         * Receives the requested torch state, or false when the torch is unsupported, and whether
         * the device reports that state; it is called on the camera thread during close and on the
         * caller's thread from toggleFlash.
         */
        void onFlashStateChanged(boolean flashSupport, boolean flashOn);
    }

    public interface SizeFilter {
        /**
         * Gets every supported preview size wrapped as Size; the entry with the largest area in
         * the returned list is used, so the list must not be empty.
         */
        List<Size> filterSizes(List<Size> sizes);
    }
}
