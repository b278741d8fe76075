/*
 * Drives the back camera for a preview on an AutoFitTextureView. start() makes a background
 * HandlerThread, and once the view's surface exists openCamera() picks the back camera, asks the
 * subclass for its output size through setUpOutput, sizes and turns the preview, and opens the
 * device. The device callbacks then build a preview session through startSession, which subclasses
 * also call to swap in a recording session. The started and opening flags, the device and the
 * session are shared between the caller's thread and the camera thread, so they change only under
 * the object's lock. A stop() that comes while the camera is opening is finished by the open
 * callback.
 */
package ru.lornelix.android.camera2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.lornelix.android.camera2.view.AutoFitTextureView;

/**
 * Opens the back camera and shows its preview on the texture view once its surface is there.
 * Subclasses add their output and what action() does. Camera callbacks run on a background thread.
 */
public abstract class Camera2Service {
    /**
     * Log tag for warnings raised in the base class; each subclass logs under its own tag.
     */
    private static final String TAG = "TI24_CAMERA2";

    protected final Activity activity;
    protected final AutoFitTextureView textureView;
    protected final File file;
    /**
     * Null until set; the subclasses call onMediaSave on it after each saved capture.
     */
    protected CameraListener cameraListener;
    /**
     * Non-null from onOpened until stop() or a disconnect; isOpen() and the session callback test
     * it.
     */
    protected CameraDevice cameraDevice;
    /**
     * The current session, set in onConfigured; stop() and the subclasses close it and clear it.
     */
    protected CameraCaptureSession session;
    /**
     * Runs the device, session and image callbacks. start() makes it before any open, so
     * setUpOutput can already register listeners on it.
     */
    protected Handler handler;
    /** Extra surface of the preview session (the photo's ImageReader), or null. */
    protected Surface output;
    /** Clockwise rotation that makes the sensor's image upright on this display. */
    protected int orientation;
    /**
     * Lives from the first start() to stop(); quitSafely lets callbacks already queued finish.
     */
    private HandlerThread thread;
    /**
     * Null until openCamera() chooses it, which is why the size-change callback skips the
     * transform before then.
     */
    private Size previewSize;
    /**
     * Whether the caller wants the camera open; callbacks that arrive after stop() read it and
     * close instead of previewing.
     */
    private boolean started;
    /**
     * True between manager.openCamera and its onOpened or onDisconnected, so a second start() does
     * not open twice and stop() leaves the work to the callback.
     */
    private boolean opening;

    protected Camera2Service(Activity activity, AutoFitTextureView textureView, File file) {
        this.activity = activity;
        this.textureView = textureView;
        this.file = file;
        // The surface may appear after start() was called, so the listener repeats start() at that
        // point, but only if start() was called.
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                if (started) {
                    start();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                // configureTransform reads previewSize, which stays null until openCamera() has
                // chosen it.
                if (previewSize != null) {
                    configureTransform(width, height);
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the view release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    /** Prepares the output for the camera's sizes and returns the size it captures at. */
    protected abstract Size setUpOutput(StreamConfigurationMap map);

    /** Frees the output. */
    protected abstract void release();

    /** Takes a photo, or starts or stops recording. */
    public abstract void action();

    public void setCameraListener(CameraListener cameraListener) {
        this.cameraListener = cameraListener;
    }

    /**
     * Synchronized because cameraDevice is written on the camera thread.
     */
    public synchronized boolean isOpen() {
        return cameraDevice != null;
    }

    /** Opens the camera now, or when the texture view's surface becomes available. */
    public synchronized void start() {
        started = true;
        // Only the first start() after a stop() makes the thread; repeated calls reuse it.
        if (thread == null) {
            thread = new HandlerThread("CameraBackground");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        // Without a surface, opening waits for onSurfaceTextureAvailable; a camera that is already
        // open or opening is left alone.
        if (textureView.isAvailable() && cameraDevice == null && !opening) {
            openCamera();
        }
    }

    /** Closes the session and the camera (once it has opened, if it is opening). */
    public synchronized void stop() {
        started = false;
        // The device does not exist yet. onOpened sees started is false and calls stop() again,
        // which then closes everything and quits the thread.
        if (opening) {
            return;
        }
        if (session != null) {
            session.close();
            session = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        // The subclass frees its output only after the camera has stopped using it.
        release();
        if (thread != null) {
            thread.quitSafely();
            thread = null;
        }
    }

    private void openCamera() {
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // Other cameras, and cameras without a stream map, are skipped; if none is left,
                // the warning below is logged and nothing opens.
                if (map == null || facing == null || facing != CameraCharacteristics.LENS_FACING_BACK) {
                    continue;
                }
                int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                // Worked example: a sensor orientation of 90 on a display at ROTATION_90 (value 1)
                // gives (90 - 90 + 360) % 360 = 0. At ROTATION_0 it gives 90, and at ROTATION_270
                // (value 3) it gives 180. The +360 keeps the value non-negative before the modulo.
                orientation = (characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) - rotation * 90 + 360) % 360;
                // setUpOutput runs before the device opens, so output is ready when onOpened
                // builds the first session. The preview then takes the widest texture size up to
                // 1920 with the same aspect ratio as that output.
                previewSize = chooseSize(map.getOutputSizes(SurfaceTexture.class), setUpOutput(map), 1920);
                // The sizes are in the sensor's landscape frame, so in portrait the ratio is
                // passed as height by width.
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
                } else {
                    textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
                }
                configureTransform(textureView.getWidth(), textureView.getHeight());
                // Set before the call so that a stop() made in the meantime is deferred; the catch
                // clears it when the open throws.
                opening = true;
                manager.openCamera(id, stateCallback, handler);
                return;
            }
            Log.w(TAG, "no back camera");
        } catch (CameraAccessException | SecurityException e) {
            opening = false;
            Log.w(TAG, "openCamera: ", e);
        }
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // Takes the same lock as start() and stop(), because this runs on the camera thread.
            synchronized (Camera2Service.this) {
                opening = false;
                cameraDevice = camera;
                if (started) {
                    // output is the subclass's extra surface, so the first session is the preview
                    // plus, for photos, the JPEG reader.
                    startSession(output, false, null);
                } else {
                    // stop() was called while the camera was opening and returned early; this
                    // finishes it now that there is a device to close.
                    stop();
                }
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            synchronized (Camera2Service.this) {
                opening = false;
                // A disconnected device cannot be reused, so it is closed and dropped; a later
                // start() opens it again.
                camera.close();
                cameraDevice = null;
                // Completes a stop() that was deferred while opening: it frees the output and
                // quits the thread.
                if (!started) {
                    stop();
                }
            }
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.w(TAG, "camera error " + error);
            // After logging the code, an error is handled exactly like a disconnect.
            onDisconnected(camera);
        }
    };

    /**
     * Starts a session on the preview and extra (if not null) and repeats a preview request, or,
     * with record, a record request to both; then runs onReady (if not null).
     */
    protected void startSession(Surface extra, boolean record, Runnable onReady) {
        SurfaceTexture texture = textureView.getSurfaceTexture();
        // The camera writes frames of the chosen preview size into the view's texture.
        texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        Surface preview = new Surface(texture);
        // extra joins the session so later requests may target it, but a request without record
        // targets only the preview.
        List<Surface> surfaces = extra == null ? Collections.singletonList(preview) : Arrays.asList(preview, extra);
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(
                    record ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(preview);
            // When recording, the same frames go to the recorder's surface and to the preview.
            if (record) {
                builder.addTarget(extra);
            }
            // Creating a new session on the device closes any earlier session; the session field
            // keeps the old object until onConfigured replaces it.
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession configured) {
                    synchronized (Camera2Service.this) {
                        // stop() may have closed the device while the session was being
                        // configured; in that case the session is not kept.
                        if (cameraDevice == null) {
                            return;
                        }
                        session = configured;
                        try {
                            configured.setRepeatingRequest(builder.build(), null, handler);
                        } catch (CameraAccessException e) {
                            Log.w(TAG, "setRepeatingRequest: ", e);
                        }
                        // Runs only after the repeating request has been submitted, and still
                        // under the lock.
                        if (onReady != null) {
                            onReady.run();
                        }
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession failed) {
                    Log.w(TAG, "session configuration failed");
                }
            }, handler);
        } catch (CameraAccessException e) {
            Log.w(TAG, "startSession: ", e);
        }
    }

    /** The widest of sizes up to maxWidth with the aspect ratio of ratio, else the first. */
    protected static Size chooseSize(Size[] sizes, Size ratio, int maxWidth) {
        Size best = null;
        for (Size size : sizes) {
            // The ratio test cross-multiplies to stay in integers. For ratio 4x3 and maxWidth
            // 1920, 1920x1440 passes (1920*3 == 1440*4 == 5760), 1920x1080 fails, and 4032x3024 is
            // too wide.
            if (size.getWidth() <= maxWidth
                    && size.getWidth() * ratio.getHeight() == size.getHeight() * ratio.getWidth()
                    && (best == null || size.getWidth() > best.getWidth())) {
                best = size;
            }
        }
        // When no size matches, the first size the camera lists is used.
        return best != null ? best : sizes[0];
    }

    /** Turns the preview upright when the display is rotated. */
    private void configureTransform(int viewWidth, int viewHeight) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF view = new RectF(0, 0, viewWidth, viewHeight);
        // On a sideways display, the landscape buffer is mapped onto the view and then turned a
        // quarter.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            // The buffer rectangle swaps width and height and is centred on the view before the
            // mapping.
            RectF buffer = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
            buffer.offset(view.centerX() - buffer.centerX(), view.centerY() - buffer.centerY());
            matrix.setRectToRect(view, buffer, Matrix.ScaleToFit.FILL);
            // Scales up so the buffer covers the whole view. For example, a 1920x1080 view with a
            // 1920x1080 preview gives max(1080/1080, 1920/1920) = 1.
            float scale = Math.max((float) viewHeight / previewSize.getHeight(), (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, view.centerX(), view.centerY());
            // ROTATION_90 (1) gives -90 degrees and ROTATION_270 (3) gives 90.
            matrix.postRotate(90 * (rotation - 2), view.centerX(), view.centerY());
        } else if (rotation == Surface.ROTATION_180) {
            // An upside-down display needs only a half turn, with no scaling.
            matrix.postRotate(180, view.centerX(), view.centerY());
        }
        textureView.setTransform(matrix);
    }
}
