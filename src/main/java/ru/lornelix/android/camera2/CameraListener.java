package ru.lornelix.android.camera2;

/**
 * Told when a capture is saved; may be called on the camera thread.
 */
public interface CameraListener {

    /**
     * @param data the photo's JPEG bytes, or null after a video (the recording is in the file)
     */
    void onMediaSave(byte[] data);
}
