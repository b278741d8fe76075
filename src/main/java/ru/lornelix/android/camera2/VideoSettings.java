/*
 * Holds the encoder values that Camera2VideoService passes to MediaRecorder. Frame rate and size
 * are fixed at construction; the bit rate is set afterwards and stays 0 until setBitRate is
 * called.
 */
package ru.lornelix.android.camera2;

/**
 * Frame rate, size and bit rate of a recorded video.
 */
public class VideoSettings {
    private final int frameRate;
    private final int width;
    private final int height;
    private int bitRate;

    public VideoSettings(int frameRate, int width, int height) {
        this.frameRate = frameRate;
        this.width = width;
        this.height = height;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBitRate() {
        return bitRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }
}
