/*
 * Abstract base for step pages. onCreate reads a step index from the arguments and looks up the
 * StepScheme in TiStorage. The dispatcher and TextToSpeech are set from outside and read by
 * subclasses through getters. Helpers delete a step's media from the external "steps" directory,
 * and onResume passes the resume on to the dispatcher when one is set. Subclasses supply camera
 * closing and the open check; openCamera is an empty hook that overrides call through super.
 */
package ru.lornelix.client.view.ti;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;

import ru.lornelix.android.camera2.CameraListener;
import ru.lornelix.client.GlobalApplication;
import ru.lornelix.client.storage.StepScheme;
import ru.lornelix.client.storage.TiStorage;
import ru.lornelix.client.utils.MediaUtils;
import ru.lornelix.android.camera2.util.PermissionUtils;

public abstract class PageFragment extends Fragment implements CameraListener {
    private static final String TAG = "TI24_PAGE_FRAGMENT";
    /**
     * PhotoPageFragment.newInstance stores an Integer under this key, and onCreate reads it back
     * with getInt.
     */
    static final String ARGUMENT_STEP = "arg_page_step";
    private StepScheme step;
    private PageDispatcher dispatcher;
    public static final String FILE_PREFIX = "step_";
    private TextToSpeech textToSpeech;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set, or this throws. A missing key reads as 0, and an index outside
        // TiStorage.getSteps() throws.
        int id = getArguments().getInt(ARGUMENT_STEP);
        step = TiStorage.getSteps().get(id);
    }

    public PageDispatcher getDispatcher() {
        return dispatcher;
    }

    public void setDispatcher(PageDispatcher dispatcher) {
        Log.d(TAG, " >>> setDispatcher dispatcher: " + dispatcher);
        this.dispatcher = dispatcher;
    }

    public void setTextToSpeech(TextToSpeech textToSpeech) {
        this.textToSpeech = textToSpeech;
    }

    public void openCamera() {
    }

    public abstract void closeCamera();

    public abstract boolean isCameraOpen();

    public TextToSpeech getTextToSpeech() {
        return textToSpeech;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // PermissionUtils handles the camera permission result; only results it does not consume
        // go to the superclass.
        if (!PermissionUtils.onRequestCameraPermissionsResult(requestCode, permissions, grantResults, getActivity())) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public StepScheme getStep() {
        return step;
    }

    public void setStep(StepScheme step) {
        this.step = step;
    }

    protected void deleteFile(String filename) {
        Log.d(TAG, ">> deleteFile filename: " + filename);
        // A null or empty name deletes nothing.
        if (!TextUtils.isEmpty(filename)) {
            File directory = GlobalApplication.getAppContext().getExternalFilesDir("steps");
            MediaUtils.deleteFiles(directory, filename);
        }
    }

    /**
     * Deletes both the full-size and the small file of the current step, so the step must already
     * be set.
     */
    protected void clearFiles() {
        File directory = GlobalApplication.getAppContext().getExternalFilesDir("steps");
        MediaUtils.deleteFiles(directory, getStep().getFileName());
        MediaUtils.deleteFiles(directory, getStep().getSmallFileName());
    }

    @Override
    public String toString() {
        return "PageFragment{" +
                "step=" + getStep() +
                '}';
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume " + getStep());
        // The dispatcher is null until setDispatcher runs, so resuming earlier notifies nobody.
        if (getDispatcher() != null) {
            getDispatcher().onResume(this);
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause " + getStep());
        super.onPause();
    }

    /**
     * Send a toast message. This method may be called from other thread.
     *
     * @param text A message.
     */
    protected void toast(final String text) {
        // requireActivity throws if the fragment is no longer attached when this is called.
        requireActivity().runOnUiThread(() -> Toast.makeText(requireContext(), text, Toast.LENGTH_LONG).show());
    }
}
