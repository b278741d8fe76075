/*
 * Adds a JPEG ImageReader to the preview session and takes still photos on request. setUpOutput,
 * which the base class calls while opening the camera, makes the reader and publishes its surface
 * as output. action() sends a single still capture to that surface. The reader's listener, save(),
 * runs on the camera thread, writes the file and notifies the listener.
 */
package ru.lornelix.android.camera2.impl;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.util.Log;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import ru.lornelix.android.camera2.Camera2Service;
import ru.lornelix.android.camera2.view.AutoFitTextureView;

/**
 * Photo service: action() takes a JPEG, writes it to the file and hands its bytes to the listener.
 */
public class Camera2BasicService extends Camera2Service {
    private static final String TAG = "TI24_CAMERA2_PHOTO";

    private ImageReader imageReader;

    public Camera2BasicService(Activity activity, AutoFitTextureView textureView, File file) {
        super(activity, textureView, file);
    }

    @Override
    protected Size setUpOutput(StreamConfigurationMap map) {
        // Picks the largest 4:3 JPEG size with no width limit; the base class then matches the
        // preview to this ratio.
        Size size = chooseSize(map.getOutputSizes(ImageFormat.JPEG), new Size(4, 3), Integer.MAX_VALUE);
        // The queue holds two images; save() closes each one right after copying it, so the queue
        // does not fill.
        imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 2);
        imageReader.setOnImageAvailableListener(this::save, handler);
        output = imageReader.getSurface();
        return size;
    }

    @Override
    public synchronized void action() {
        // With no session yet (the camera is opening or stopped), the request is ignored.
        if (session == null) {
            return;
        }
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(output);
            // Uses the rotation worked out in openCamera, so the JPEG is upright for the current
            // display.
            builder.set(CaptureRequest.JPEG_ORIENTATION, orientation);
            session.capture(builder.build(), null, handler);
        } catch (CameraAccessException e) {
            Log.w(TAG, "action: ", e);
        }
    }

    private void save(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        // A JPEG image has a single plane holding the whole compressed file.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        image.close();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            Log.w(TAG, "save: ", e);
        }
        // The listener gets the bytes whether or not the file write succeeded.
        cameraListener.onMediaSave(bytes);
    }

    @Override
    protected void release() {
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
            // output is cleared together with the reader; the next openCamera makes both again
            // through setUpOutput.
            output = null;
        }
    }
}
