/*
 * Records video through a MediaRecorder whose input surface joins the camera session while
 * recording. setUpOutput only reports the video size, so the first preview session has no extra
 * surface. action() toggles between startRecording, which prepares the recorder and rebuilds the
 * session with record requests, and stopRecording, which closes that session, stops and frees the
 * recorder and notifies the listener. When the maximum duration is reached, the recorder calls
 * action() again, which takes the stop branch.
 */
package ru.lornelix.android.camera2.impl;

import android.app.Activity;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.util.Log;
import android.util.Size;

import java.io.File;
import java.io.IOException;

import ru.lornelix.android.camera2.Camera2Service;
import ru.lornelix.android.camera2.VideoSettings;
import ru.lornelix.android.camera2.view.AutoFitTextureView;

/**
 * Video service: action() starts an MP4 recording with sound to the file; the next action() or
 * the maximum duration stops it and tells the listener (with null data).
 */
public class Camera2VideoService extends Camera2Service {
    private static final String TAG = "TI24_CAMERA2_VIDEO";

    private final VideoSettings settings;
    private MediaRecorder recorder;
    /**
     * In seconds. It is converted to milliseconds when a recording starts, so a change applies
     * from the next recording.
     */
    private int maxDuration;

    public Camera2VideoService(Activity activity, AutoFitTextureView textureView, File file, VideoSettings settings) {
        super(activity, textureView, file);
        this.settings = settings;
    }

    /** Recording stops by itself after this many seconds (0: no limit). */
    public void setMaxDuration(int seconds) {
        maxDuration = seconds;
    }

    @Override
    protected Size setUpOutput(StreamConfigurationMap map) {
        // The preview size is chosen to match this size's ratio; output stays null.
        return new Size(settings.getWidth(), settings.getHeight());
    }

    @Override
    public synchronized void action() {
        if (recorder != null) {
            stopRecording();
        } else if (session != null) {
            startRecording();
        }
    }

    private void startRecording() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        // MediaRecorder needs the sources set before the output format, and the format before the
        // encoders and encoding parameters.
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(file.getAbsolutePath());
        recorder.setVideoEncodingBitRate(settings.getBitRate());
        recorder.setVideoFrameRate(settings.getFrameRate());
        recorder.setVideoSize(settings.getWidth(), settings.getHeight());
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Stored as a rotation hint in the MP4, so players show the video upright.
        recorder.setOrientationHint(orientation);
        // For example, 30 seconds becomes 30000 ms; MediaRecorder treats 0 as no limit.
        recorder.setMaxDuration(maxDuration * 1000);
        // The stop goes through action(), so it runs under the same lock as a stop the user asks
        // for.
        recorder.setOnInfoListener((mr, what, extra) -> {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                action();
            }
        });
        try {
            recorder.prepare();
        } catch (IOException e) {
            Log.w(TAG, "prepare: ", e);
            // Frees the recorder so the next action() starts over; the preview session keeps
            // running.
            release();
            return;
        }
        // recorder.start runs only after the recording session is configured and its repeating
        // request has been submitted.
        startSession(recorder.getSurface(), true, recorder::start);
    }

    private void stopRecording() {
        // Closing the session first stops the camera writing into the recorder's surface before
        // the recorder itself stops.
        if (session != null) {
            session.close();
            session = null;
        }
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid data was recorded; the
            // error is logged and cleanup continues.
            recorder.stop();
        } catch (RuntimeException e) {
            Log.w(TAG, "stop: ", e);
        }
        release();
        cameraListener.onMediaSave(null);
    }

    @Override
    protected void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}
