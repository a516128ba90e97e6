/*
 * Wraps the legacy Camera API for preview and still capture, and the camera2 CameraManager for the
 * torch. Calls go open, then configure once a SurfaceTexture exists, then startPreview;
 * takePicture needs capture to have been enabled by open, and resume restarts the preview after a
 * shot. The torch strobe runs on a main-thread Handler. release cancels the strobe, turns the
 * torch off if a strobe ran, and frees the camera. cameraInfo is filled by open and read by both
 * the rotation math and takePicture.
 */
package com.selrodor.live.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.util.List;

/**
 * The app's wrapper of the device camera: a preview on a texture, pictures, and the torch.
 */
@SuppressWarnings("deprecation")
public final class CameraController {
    private static final String TAG = "CUECameraController";

    public interface CameraListener {
        void onShutter();

        void onPictureTaken(byte[] imageData, int imageRotation);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private Camera camera;
    /**
     * Holds the info of the last camera that open checked; when a camera opened, this is its info.
     */
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    private boolean captureEnabled;
    /**
     * True from startStrobe until a tick ends the strobe; release reads it to decide whether the
     * torch must be switched off.
     */
    private boolean strobing;

    /**
     * Opens the camera that faces the given way (Camera.CameraInfo.CAMERA_FACING_*); -1 opens
     * none. A camera that is already open stays.
     */
    public void open(Context context, int type, boolean captureEnabled, boolean hasRecorder) {
        // The context and capture flag are updated even when the camera is already open or type is
        // -1, so a later open call can change whether takePicture works.
        this.context = context.getApplicationContext();
        this.captureEnabled = captureEnabled;
        if (type == -1 || camera != null) {
            return;
        }
        // The first camera whose facing matches is opened; if none matches, the camera stays null
        // and every other method does nothing.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, cameraInfo);
            if (cameraInfo.facing == type) {
                camera = Camera.open(id);
                return;
            }
        }
        Log.w(TAG, "No camera faces " + type);
    }

    /**
     * Shows the preview on the texture, turned for the display's rotation (a Surface.ROTATION_*).
     */
    public void configure(SurfaceTexture surfaceTexture, int width, int height, int displayRotation, boolean autoFocus) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewTexture(surfaceTexture);
        } catch (IOException e) {
            Log.e(TAG, "Preview texture refused", e);
            return;
        }
        camera.setDisplayOrientation(previewRotation(displayRotation));
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous picture focus is set only when it is both requested and supported; otherwise
        // the parameters are left untouched.
        if (autoFocus && focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
    }

    private int previewRotation(int displayRotation) {
        // displayRotation indexes this table, so it must be one of the Surface.ROTATION_* values 0
        // to 3.
        int degrees = new int[] {0, 90, 180, 270}[displayRotation];
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (cameraInfo.orientation + degrees) % 360) % 360;
        }
        return (cameraInfo.orientation - degrees + 360) % 360;
    }

    public void startPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    /**
     * Restarts the preview, which stops once a picture is taken.
     */
    public void resume() {
        startPreview();
    }

    /**
     * The picture comes with the sensor's rotation in degrees.
     */
    public void takePicture(CameraListener listener) {
        if (camera == null || !captureEnabled) {
            return;
        }
        // The sensor orientation is read now and passed with the JPEG, which arrives in the third
        // callback of takePicture.
        final int rotation = cameraInfo.orientation;
        camera.takePicture(listener::onShutter, null, (data, camera) -> listener.onPictureTaken(data, rotation));
    }

    /**
     * After delay ms, flashes the torch on and off every periodMs for durationMs.
     */
    public void startStrobe(long delay, long durationMs, long periodMs) {
        // The end is measured on the uptime clock from the time of this call, so it includes the
        // delay.
        final long end = SystemClock.uptimeMillis() + delay + durationMs;
        strobing = true;
        handler.postDelayed(new Runnable() {
            private boolean on;

            @Override
            public void run() {
                // Each tick toggles the torch, but it is forced off once the end has passed. For
                // example, with delay 0, duration 1000 and period 250, the torch goes on at 0, off
                // at 250, on at 500 and off at 750, and the tick at 1000 stays off and stops.
                on = !on && SystemClock.uptimeMillis() < end;
                setTorch(on);
                // Ticks keep coming while the torch is on, so one more tick can turn it off, or
                // while time remains.
                strobing = on || SystemClock.uptimeMillis() < end;
                if (strobing) {
                    handler.postDelayed(this, periodMs);
                }
            }
        }, delay);
    }

    private void setTorch(boolean on) {
        // Uses the context saved by open.
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] ids = manager.getCameraIdList();
            if (ids.length > 0) {
                // The torch of the first listed camera is used, whichever camera is open for the
                // preview.
                manager.setTorchMode(ids[0], on);
            }
        } catch (CameraAccessException | IllegalArgumentException e) {
            Log.w(TAG, "Torch refused", e);
        }
    }

    /**
     * Frees the camera and stops the torch.
     */
    public void release() {
        // The torch is switched off only if a strobe was running.
        if (strobing) {
            strobing = false;
            setTorch(false);
        }
        // Pending strobe ticks are removed so that none can turn the torch on after release.
        handler.removeCallbacksAndMessages(null);
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
