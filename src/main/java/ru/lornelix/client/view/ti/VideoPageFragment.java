/*
 * Records one step's video with the camera, lets the user confirm or retake it, and then saves a
 * thumbnail. onCreateView sets up a Camera2VideoService that writes to a per-step file, with this
 * fragment as its listener. The UI moves through the State values via togglePrevew: the take
 * button shows PREVIEW, the shoot button starts RECORD, onMediaSave shows CONFIRM, and done runs
 * SavePhotoAsyncTask, which shows VIDEO and notifies the dispatcher. Cancel deletes the files and
 * returns to HINT. The ExoPlayer is rebuilt in onStart/onResume and released in onPause/onStop.
 */
package ru.lornelix.client.view.ti;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.Locale;

import ru.lornelix.android.camera2.VideoSettings;
import ru.lornelix.android.camera2.impl.Camera2VideoService;
import ru.lornelix.android.camera2.view.AutoFitTextureView;
import ru.lornelix.client.GlobalApplication;
import ru.lornelix.client.R;
import ru.lornelix.client.utils.MediaUtils;
import ru.lornelix.client.utils.PrefsUtils;

/**
 * Фрагмент шага с записью видео.
 *
 */
public class VideoPageFragment extends PageFragment {

    private static final String TAG = "TI24_PAGE_VIDEO_FRAG";

    /**
     * Target video file, set in onCreateView inside the app's external "steps" directory; the
     * camera writes it, and the player and the thumbnail task read it.
     */
    private File file;

    private AutoFitTextureView mTextureView;
    private Camera2VideoService camera2VideoService;

    private AudioManager audioManager;

    private ExoPlayer player;

    private ImageButton doneIb;
    private ImageButton cancelIb;
    private ImageButton shootIb;

    private PlayerView playerView;

    private ConstraintLayout ttsCl;

    private TextView ttsTv;
    private ConstraintLayout hintCl;

    /**
     * Flipped on each shoot press, so the same button both starts and stops recording.
     */
    private boolean rec = false;          // Режим записи видео
    /**
     * Set on shoot, cleared on done, and kept across recreation through onSaveInstanceState and
     * onCreateView.
     */
    private boolean cameraAction = false;
    private TextView timerTv;
    /**
     * Wall-clock time in ms when the step's time limit ends; the countdown reads it.
     */
    private long deadline;

    /**
     * Index of the next command to speak; ttsAction wraps it to 0 past the end.
     */
    private int currentCommand;             // Текущая команда

    /**
     * Stores the position as a fragment argument under ARGUMENT_STEP.
     */
    static PageFragment newInstance(int position) {
        Log.d(TAG, "newInstance " + position);
        PageFragment pageStepFragment = new VideoPageFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_STEP, position);
        pageStepFragment.setArguments(args);
        return pageStepFragment;
    }

    /**
     * Раздуваем описание шага
     */
    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Inflated with no parent, so nothing is attached here; the view is returned at the end.
        View view = inflater.inflate(R.layout.fragment_page_video, null);

        mTextureView = view.findViewById(R.id.texture);

        // Доступ к звуку
        audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);

        File wd = requireActivity().getExternalFilesDir("steps");

        file = new File(wd, getStep().getFileName());

        VideoSettings videoSettings = new VideoSettings(20, 640, 480);
        videoSettings.setBitRate(1_000_000);

        camera2VideoService = new Camera2VideoService(getActivity(), mTextureView, file, videoSettings);
        camera2VideoService.setCameraListener(this);
        // The same step time, in seconds, also sets the countdown deadline when recording starts.
        camera2VideoService.setMaxDuration(getStep().getTime());

        // Обработчик для открытия камеры
        Button takePhotoBtn = view.findViewById(R.id.takeVidBtn);
        takePhotoBtn.setOnClickListener(v -> {
            togglePrevew(State.PREVIEW);
        });

        // Подсказки к съемке
        TextView hintTv = view.findViewById(R.id.hintTv);
        // Trims the hint, turns literal backslash-n pairs into line breaks and strips braces, e.g.
        // "{Hold}\\nstill" becomes "Hold" and "still" on two lines.
        hintTv.setText(getStep().getHint()
                .trim()
                .replaceAll("\\\\n", "\n")
                .replaceAll("\\{", "")
                .replaceAll("\\}", ""));
        // Lets a long hint scroll inside its TextView.
        hintTv.setMovementMethod(new ScrollingMovementMethod());
        hintCl = view.findViewById(R.id.hintCl);

        shootIb = view.findViewById(R.id.shootIb);
        shootIb.setOnClickListener(v -> {
            cameraAction = true;
            // The first press starts recording and the countdown and shows RECORD. The second
            // press stops recording and the timer; the switch to CONFIRM comes later through
            // onMediaSave.
            if (rec) {
                camera2VideoService.action(); // FIXME выполняем в потоке???
                rec = false;
                timerHandler.removeCallbacks(timerRunnable);
            } else {
                camera2VideoService.action(); // FIXME выполняем в потоке???
                rec = true;
                // The 1000L multiply is done in long; e.g. a step time of 30 puts the deadline
                // 30000 ms from now.
                deadline = System.currentTimeMillis() + getStep().getTime() * 1000L;
                // A zero delay makes the timer show its first value right away.
                timerHandler.postDelayed(timerRunnable, 0);
                togglePrevew(State.RECORD);
            }
        });

        playerView = view.findViewById(R.id.videoView);
        timerTv = view.findViewById(R.id.timerTv);

        cancelIb = view.findViewById(R.id.cancelIb);
        // Retake: reopens the camera, deletes the video and its thumbnail, tells the dispatcher to
        // update, and shows the hint again.
        cancelIb.setOnClickListener(view1 -> {
            openCamera();
            deleteFile(getStep().getFileName());
            deleteFile(getStep().getSmallFileName());
            getDispatcher().update();
            togglePrevew(State.HINT);
        });

        doneIb = view.findViewById(R.id.doneIb);
        doneIb.setOnClickListener(view1 -> {
            cameraAction = false;
            // The thumbnail is made off the UI thread from the absolute path of the recorded file.
            new SavePhotoAsyncTask(this).execute(file.getAbsolutePath());
        });

        // Текст для прочтения
        ttsTv = view.findViewById(R.id.ttsTv);
        // Shows "1/N" before any command has been spoken.
        ttsTv.setText(String.format(GlobalApplication.getLocale(),"%d/%d", 1, getStep().getCommands().size()));
        ttsCl = view.findViewById(R.id.ttsCl);
        ttsCl.setOnClickListener(v -> {
            ttsAction();
        });

        if (savedInstanceState != null) {
            cameraAction = savedInstanceState.getBoolean("cameraAction");
        }

        // The saved video is shown only if its file exists and this step's order was marked
        // confirmed; otherwise clearFiles runs and the hint is shown.
        boolean confirmVideo = PrefsUtils.getConfirmRecord(getStep().getOrder());
        if (MediaUtils.stepExists(requireActivity(), getStep().getFileName()) && confirmVideo) {
            togglePrevew(State.VIDEO);
        } else {
            // Чистим файлы
            clearFiles();
            // Показываем инструкцию
            togglePrevew(State.HINT);
        }
        return view;
    }

    /**
     * Speaks the next step command. It does nothing without a TextToSpeech or commands. If music
     * volume is zero it only toasts, and the index does not advance. With 3 commands and
     * currentCommand at 3, the index resets to 0, the first command is spoken and the label reads
     * "1/3". QUEUE_FLUSH drops any speech still playing.
     */
    private void ttsAction() {
        if (getTextToSpeech() != null) {
            if (!getStep().getCommands().isEmpty()) {
                if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                    toast("Звук выключен!");
                    return;
                }
                if (currentCommand >= getStep().getCommands().size()) {
                    currentCommand = 0;
                }
                String command = getStep().getCommands().get(currentCommand++);
                getTextToSpeech().speak(command, TextToSpeech.QUEUE_FLUSH, null, "ru.lornelix.client.tts");
                // currentCommand has already been incremented, so the label shows the 1-based
                // number of the command just spoken.
                ttsTv.setText(MessageFormat.format("{0}/{1}",
                        currentCommand, getStep().getCommands().size()));
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean("cameraAction", cameraAction);
        super.onSaveInstanceState(outState);
    }

    /**
     * Состояния UI
     */
    private enum State {
        HINT, PREVIEW, RECORD, CONFIRM, VIDEO
    }

    /**
     * Управление видимостью компонентов
     */
    private void togglePrevew(State state) {
        // Every view is hidden first, so each state's layout does not depend on the previous
        // state.
        mTextureView.setVisibility(View.GONE);
        playerView.setVisibility(View.GONE);
        shootIb.setVisibility(View.GONE);
        timerTv.setVisibility(View.GONE);
        doneIb.setVisibility(View.GONE);
        cancelIb.setVisibility(View.GONE);
        ttsCl.setVisibility(View.GONE);
        hintCl.setVisibility(View.GONE);
        switch (state) {
            case HINT:
                hintCl.setVisibility(View.VISIBLE);
                break;
            case PREVIEW:
                mTextureView.setVisibility(View.VISIBLE);
                shootIb.setVisibility(View.VISIBLE);
                ttsCl.setVisibility(View.VISIBLE);
                shootIb.setImageResource(R.drawable.icl_record_grey_24dp);
                // Entering preview speaks the next command without a tap.
                ttsAction();
                break;
            case RECORD:
                mTextureView.setVisibility(View.VISIBLE);
                shootIb.setVisibility(View.VISIBLE);
                // Shoot stays disabled for 3000 ms after recording starts, so a quick second tap
                // cannot stop a recording just begun.
                shootIb.setEnabled(false);
                ttsCl.setVisibility(View.VISIBLE);
                shootIb.setImageResource(R.drawable.ic_stop_red_24dp);
                // Таймер
                timerTv.setVisibility(View.VISIBLE);
                // Created on the UI thread from a click, so the re-enable runs on that thread's
                // looper.
                new Handler().postDelayed(() -> shootIb.setEnabled(true), 3000);
                break;
            case CONFIRM:
                doneIb.setVisibility(View.VISIBLE);
                cancelIb.setVisibility(View.VISIBLE);
                playerView.setVisibility(View.VISIBLE);
                // Speech is stopped so it does not play over the recorded video.
                if (getTextToSpeech() != null && getTextToSpeech().isSpeaking()) {
                    getTextToSpeech().stop();
                }
                break;
            case VIDEO:
                playerView.setVisibility(View.VISIBLE);
                cancelIb.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Видео было записано.
     */
    @Override
    public void onMediaSave(final byte[] data) {
        // Views may only be changed on the UI thread, so all the work is posted there.
        requireActivity().runOnUiThread(() -> {
            Log.d(TAG, "Run on UI thread");
            // Recording may also have stopped at the step's maximum duration.
            rec = false;
            // The camera is closed before the player is prepared on the recorded file.
            closeCamera();
            initializePlayer();
            togglePrevew(State.CONFIRM);
        });
    }

    @Override
    public void openCamera() {
        Log.d(TAG, ">> openCamera ");
        super.openCamera();
        // The step is marked current only while the camera is open; closeCamera clears it.
        getStep().setCurrent(true);
        camera2VideoService.start();
        Log.d(TAG, "<< openCamera ");
    }

    @Override
    public boolean isCameraOpen() {
        return camera2VideoService.isOpen();
    }

    @Override
    public void closeCamera() {
        Log.d(TAG, ">> closeCamera ");
        getStep().setCurrent(false);
        camera2VideoService.stop();
        Log.d(TAG, "<< closeCamera ");
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player object is reused if it exists, but the media source is prepared again on each
        // call.
        initializePlayer();
        if (playerView != null) {
            playerView.onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initializePlayer();
        if (playerView != null) {
            playerView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (playerView != null) {
            playerView.onPause();
        }
        // Called from both onPause and onStop; the second call does nothing because player is
        // already null.
        releasePlayer();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playerView != null) {
            playerView.onPause();
        }
        releasePlayer();
    }

    /**
     * Обработчик времени записи видео
     */
    Handler timerHandler = new Handler();
    /**
     * Redraws the countdown every 500 ms. For example, 75400 ms left gives 75 s, which is shown as
     * "1:15". It stops once 1000 ms or less remain, so the last value shown is usually "0:01".
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            long remainingMs = deadline - System.currentTimeMillis();
            if (remainingMs <= 1000) {
                timerHandler.removeCallbacks(this);
                return;
            }
            int seconds = (int) (remainingMs / 1_000);
            int minutes = seconds / 60;
            seconds = seconds % 60;
            timerTv.setText(String.format(Locale.getDefault(), "%d:%02d", minutes, seconds));
            timerHandler.postDelayed(this, 500);
        }
    };

    /**
     * Asyntask сохранения превью видео
     */
    private static class SavePhotoAsyncTask extends AsyncTask<String, Void, Void> {

        /**
         * A weak reference lets the fragment be collected while the task runs; onPostExecute
         * returns early if it is gone.
         */
        private final WeakReference<VideoPageFragment> ref;

        SavePhotoAsyncTask(VideoPageFragment videoPageFragment) {
            ref = new WeakReference<>(videoPageFragment);
        }

        @Override
        protected Void doInBackground(final String... params) {
            Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(params[0], MediaStore.Images.Thumbnails.MINI_KIND);
            // The thumbnail is saved next to the video with ".mp4" replaced, e.g. "a.mp4" becomes
            // "asmall.jpg".
            MediaUtils.bitmapToFile(videoThumbnail, params[0].replace(".mp4", "small.jpg"));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            VideoPageFragment fragment = ref.get();
            if (fragment == null) {
                return;
            }
            // Once the thumbnail is written, this shows the video view, saves the confirmed flag
            // that onCreateView checks for this step's order, and reports the step done if a
            // dispatcher is present.
            fragment.togglePrevew(State.VIDEO);
            PrefsUtils.saveConfirmRecord(fragment.getStep().getOrder(), true);
            if (fragment.getDispatcher() != null) {
                fragment.getDispatcher().done(fragment);
            }
        }
    }

    /**
     * Player api
     */
    private void initializePlayer() {
        // Built once and attached to the view, then reused until releasePlayer sets it to null.
        if (player == null) {
            player = new ExoPlayer.Builder(requireContext()).build();
            playerView.setPlayer(player);
        }

        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(requireContext(),
                        Util.getUserAgent(requireContext(), "Ti24"));

        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(MediaUtils.getUri(this, file)));
        // Prepares playback of the recorded file through its URI from MediaUtils.getUri.
        player.prepare(mediaSource);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

}
