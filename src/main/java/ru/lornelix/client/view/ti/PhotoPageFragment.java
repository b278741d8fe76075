/*
 * Runs one photo step: a camera preview on a texture view, a capture, a confirm screen, and a save
 * of a full and a small copy into the "steps" directory. togglePrevew moves the screen through the
 * HINT, PREVIEW, CONFIRM and PHOTO states. The capture comes back in onMediaSave, which draws it
 * into photoIv. doneAction then writes that drawn bitmap in the background, stores a confirm flag
 * and tells the dispatcher the step is done. When the view is rebuilt, an existing file plus the
 * confirm flag shows the saved small image; otherwise the files are cleared and the hint is shown.
 */
package ru.lornelix.client.view.ti;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;

import ru.lornelix.android.camera2.Camera2Service;
import ru.lornelix.android.camera2.impl.Camera2BasicService;
import ru.lornelix.android.camera2.view.AutoFitTextureView;
import ru.lornelix.client.GlobalApplication;
import ru.lornelix.client.R;
import ru.lornelix.client.utils.MediaUtils;
import ru.lornelix.client.utils.PhotoUtils;
import ru.lornelix.client.utils.PrefsUtils;

public class PhotoPageFragment extends PageFragment {
    private static final String TAG = "TI24_PAGE_PHOTO_FRAG";

    /**
     * The service writes its capture to file and reports it to this fragment through onMediaSave.
     */
    private Camera2Service camera2PhotoService;

    private AutoFitTextureView mTextureView;
    private ImageButton shootIb, doneIb, cancelIb;
    private ImageView photoIv;
    private ConstraintLayout hintCl, ttsCl;
    private TextView ttsTv;

    private File file;

    /**
     * Set by shootAction, cleared by doneAction, and kept across recreation through
     * onSaveInstanceState.
     */
    private boolean cameraAction = false;

    /**
     * Index of the next command to speak. It starts at 0 and wraps in ttsAction.
     */
    private int currentCommand;
    private AudioManager audioManager;

    static PageFragment newInstance(final int order) {
        Log.d(TAG, "newInstance " + order);
        PageFragment fragment = new PhotoPageFragment();
        Bundle args = new Bundle();
        args.putSerializable(PageFragment.ARGUMENT_STEP, order);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_page_photo, null);
        mTextureView = v.findViewById(R.id.texture);
        audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);

        final File directory = requireActivity().getExternalFilesDir("steps");
        // onCreate has already set the step by this point, so getStep is non-null here.
        file = new File(directory, getStep().getFileName());

        camera2PhotoService = new Camera2BasicService(getActivity(), mTextureView, file);
        camera2PhotoService.setCameraListener(this);

        shootIb = v.findViewById(R.id.shootIb);
        shootIb.setOnClickListener(v1 -> shootAction());

        photoIv = v.findViewById(R.id.photoIv);

        cancelIb = v.findViewById(R.id.cancelIb);
        cancelIb.setOnClickListener(v1 -> cancelAction());

        // Shows the preview layout and speaks the first command. The camera itself is started
        // through openCamera.
        v.findViewById(R.id.takeVidBtn).setOnClickListener(v1 -> togglePrevew(StepState.PREVIEW));

        TextView hintTv = v.findViewById(R.id.hintTv);
        // Removes the brace characters from the hint, so "Take {left} photo" is shown as "Take
        // left photo".
        hintTv.setText(getStep().getHint().replaceAll("\\{", "").replaceAll("\\}", ""));
        hintCl = v.findViewById(R.id.hintCl);

        doneIb = v.findViewById(R.id.doneIb);
        doneIb.setOnClickListener(v1 -> doneAction());

        ttsTv = v.findViewById(R.id.ttsTv);
        ttsTv.setText(String.format(GlobalApplication.getLocale(), "1/%d", getStep().getCommands().size()));

        ttsCl = v.findViewById(R.id.ttsCl);
        ttsCl.setOnClickListener(v1 -> ttsAction());

        if (savedInstanceState != null) {
            cameraAction = savedInstanceState.getBoolean("cameraAction");
        }

        // The confirm flag is stored per step order by SavePhotoAsyncTask.onPostExecute.
        boolean confirmRecord = PrefsUtils.getConfirmRecord(getStep().getOrder());

        // A file without the confirm flag counts as not taken. It goes to the else branch, where
        // it is deleted.
        if (MediaUtils.stepExists(requireActivity(), getStep().getFileName()) && confirmRecord) {
            // Shows the small copy, which SavePhotoAsyncTask writes next to the full file.
            Bitmap bitmap = BitmapFactory.decodeFile(MediaUtils.getFullPathStepMedia(getStep().getSmallFileName()));
            photoIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photoIv.setImageBitmap(bitmap);
            togglePrevew(StepState.PHOTO);
        } else {
            clearFiles();
            togglePrevew(StepState.HINT);
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putBoolean("cameraAction", cameraAction);
        super.onSaveInstanceState(outState);
    }

    private void shootAction() {
        // Starts a capture. The result arrives asynchronously in onMediaSave.
        cameraAction = true;
        camera2PhotoService.action();
    }

    private void cancelAction() {
        openCamera();
        togglePrevew(StepState.HINT);
        // Only when the step has a file name are its files deleted and the dispatcher asked to
        // refresh.
        if (!TextUtils.isEmpty(getStep().getFileName())) {
            clearFiles();
            getDispatcher().update();
        }
    }

    private void doneAction() {
        cameraAction = false;
        // Hiding the button stops a second save from starting while the task runs.
        doneIb.setVisibility(View.GONE);
        // The full path is passed in, and the task derives the small file's path from it.
        new SavePhotoAsyncTask(this).execute(file.getAbsolutePath());
    }

    private void ttsAction() {
        if (getTextToSpeech() != null &&
                !getStep().getCommands().isEmpty()) {
            // A muted music stream shows a toast and leaves the command counter unchanged.
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                toast("Звук выключен!");
                return;
            }
            // Wraps around. With 3 commands, once index 3 is reached it resets to 0.
            if (currentCommand >= getStep().getCommands().size()) {
                currentCommand = 0;
            }
            String command = getStep().getCommands().get(currentCommand++);
            getTextToSpeech().speak(command, TextToSpeech.QUEUE_FLUSH, null, "ru.lornelix.client.tts");
            // The counter is already incremented here, so speaking index 0 shows "1/3".
            ttsTv.setText(MessageFormat.format("{0}/{1}", currentCommand, getStep().getCommands().size()));
        }
    }

    private void togglePrevew(final StepState state) {
        // Every view is hidden first, so each state shows only its own set.
        photoIv.setVisibility(View.GONE);
        cancelIb.setVisibility(View.GONE);
        doneIb.setVisibility(View.GONE);
        shootIb.setVisibility(View.GONE);
        hintCl.setVisibility(View.GONE);
        ttsCl.setVisibility(View.GONE);
        mTextureView.setVisibility(View.GONE);
        switch (state) {
            case HINT:
                hintCl.setVisibility(View.VISIBLE);
                break;
            case PREVIEW:
                mTextureView.setVisibility(View.VISIBLE);
                shootIb.setVisibility(View.VISIBLE);
                ttsCl.setVisibility(View.VISIBLE);
                // Entering preview speaks the next command right away.
                ttsAction();
                break;
            case CONFIRM:
                photoIv.setVisibility(View.VISIBLE);
                cancelIb.setVisibility(View.VISIBLE);
                doneIb.setVisibility(View.VISIBLE);
                // Speech still running is cut off; without a TextToSpeech there is none.
                if (getTextToSpeech() != null && getTextToSpeech().isSpeaking()) {
                    getTextToSpeech().stop();
                }
                break;
            case PHOTO:
                photoIv.setVisibility(View.VISIBLE);
                cancelIb.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onMediaSave(final byte[] byteImage) {
        // The listener may be called off the UI thread, so the view work is posted to it.
        requireActivity().runOnUiThread(() -> {
            Log.d(TAG, "Run on UI thread");
            // Scales the image to the texture view's size. The later save reads this drawn bitmap,
            // not the camera's own file.
            PhotoUtils.byteArrayToBitmap(photoIv, mTextureView.getWidth(), mTextureView.getHeight(), byteImage);
            // The camera stops before the confirm screen; cancelAction reopens it.
            closeCamera();
            togglePrevew(StepState.CONFIRM);
        });
    }

    @Override
    public void openCamera() {
        super.openCamera();
        camera2PhotoService.start();
        // The step's current flag follows the camera's open state and is cleared in closeCamera.
        getStep().setCurrent(true);
    }

    @Override
    public boolean isCameraOpen() {
        return camera2PhotoService.isOpen();
    }

    @Override
    public void closeCamera() {
        camera2PhotoService.stop();
        getStep().setCurrent(false);
    }

    private enum StepState {
        HINT, PREVIEW, CONFIRM, PHOTO
    }

    private static class SavePhotoAsyncTask extends AsyncTask<String, Void, Void> {
        /**
         * A weak reference, so the running task does not keep the fragment alive.
         */
        private final WeakReference<PhotoPageFragment> ref;

        SavePhotoAsyncTask(final PhotoPageFragment pageFragment) {
            this.ref = new WeakReference<>(pageFragment);
        }

        @Override
        protected Void doInBackground(final String... params) {
            // A collected fragment leaves no shown photo to write.
            PhotoPageFragment fragment = ref.get();
            if (fragment == null) {
                return null;
            }
            // Expects photoIv to hold a BitmapDrawable; any other drawable fails the cast.
            Bitmap reduced = ((BitmapDrawable) fragment.photoIv.getDrawable()).getBitmap();
            MediaUtils.bitmapToFile(reduced, params[0]);
            // The small file's name comes from replacing ".jpg", so "a.jpg" becomes "asmall.jpg".
            MediaUtils.bitmapToSmallFile(reduced, params[0].replace(".jpg", "small.jpg"));
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // If the fragment is gone the confirm flag is not saved, and the next onCreateView
            // clears the files.
            PhotoPageFragment fragment = ref.get();
            if (fragment == null) {
                return;
            }
            // Switches to the saved-photo state only after both files are written.
            fragment.togglePrevew(StepState.PHOTO);
            // Saving the flag after the files exist lets onCreateView find both the file and the
            // flag.
            PrefsUtils.saveConfirmRecord(fragment.getStep().getOrder(), true);
            if (fragment.getDispatcher() != null) {
                fragment.getDispatcher().done(fragment);
            }
        }
    }
}
