/*
 * Runs a full-screen capture screen for a single registration plate photo kept in one picture
 * file. On create, an empty file starts the camera preview through a Camera2BasicService bound to
 * the texture view and that file, while a non-empty file is loaded and shown for review. A shutter
 * press triggers the service, whose onMediaSave callback scales the captured bytes into the image
 * view, stops the camera and switches to the review controls. Cancel deletes the file and returns
 * to preview, and done rewrites the shown bitmap to the file in the background before finishing
 * with RESULT_OK. The cameraAction flag, kept across recreation, decides whether done is offered.
 */
package ru.lornelix.client.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import ru.lornelix.android.camera2.Camera2Service;
import ru.lornelix.android.camera2.CameraListener;
import ru.lornelix.android.camera2.impl.Camera2BasicService;
import ru.lornelix.android.camera2.view.AutoFitTextureView;
import ru.lornelix.client.GlobalApplication;
import ru.lornelix.client.R;
import ru.lornelix.client.utils.MediaUtils;
import ru.lornelix.android.camera2.util.PermissionUtils;
import ru.lornelix.client.utils.PhotoUtils;

/**
 * Registers itself as the service's CameraListener, so capture results arrive through onMediaSave.
 */
public class PhotoRegistrationPlateActivity extends AppCompatActivity implements CameraListener {
    /**
     * Serves both as the name of the media file created on start and as the value returned to the
     * caller under the "file_name" extra; deleteResultFile matches on it too.
     */
    public static final String FILE_NAME = "registration_plate.jpg";
    private final static String TAG = "TI24_ACT_REG_PLATE";

    private ImageButton shootIb;
    private ImageButton cancelIb;
    private ImageButton doneIb;
    private ImageView photoIv;
    private AutoFitTextureView mTextureView;
    private Camera2Service camera2PhotoService;

    private Uri photoURI;

    private File file;

    /**
     * Set only by a shutter press and restored from saved state; while false, done stays hidden
     * even when a picture is shown, so a file left from an earlier run can only be retaken or
     * abandoned.
     */
    private boolean cameraAction = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_registration_plate);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Diagnostic only; it changes no state and its result is not used.
        logCameraJpegSizes();

        mTextureView = findViewById(R.id.texture);
        file = MediaUtils.createMediaFile(this, FILE_NAME, Environment.DIRECTORY_PICTURES);
        // The same file is handed to the camera service and later overwritten by
        // SavePhotoAsyncTask; the content URI is only used below to reload an existing picture.
        photoURI = FileProvider.getUriForFile(this, "ru.lornelix.client.fileprovider", file);

        Size pictureSize = new Size(1024,768);
        camera2PhotoService = new Camera2BasicService(this, mTextureView, file);
        camera2PhotoService.setCameraListener(this);

        shootIb = findViewById(R.id.shootIb);
        shootIb.setOnClickListener(v -> {
            // Set before action() so that the later togglePrevew(false) in onMediaSave shows the
            // done button.
            cameraAction = true;
            camera2PhotoService.action();
        });

        photoIv = findViewById(R.id.photoIv);

        cancelIb = findViewById(R.id.cancelIb);
        cancelIb.setOnClickListener(v -> {
            // Deletes by name in the external pictures directory, then restarts the preview; the
            // next capture writes the same file again.
            if (file.exists()) {
                deleteResultFile(FILE_NAME);
            }
            openCamera();
            togglePrevew(true);
        });
        doneIb = findViewById(R.id.doneIb);
        doneIb.setOnClickListener(v -> {
            new SavePhotoAsyncTask(PhotoRegistrationPlateActivity.this).execute(file.getAbsolutePath());
        });

        // Restored before the branch below because togglePrevew reads cameraAction when choosing
        // whether to show done.
        if (savedInstanceState != null) {
            cameraAction = savedInstanceState.getBoolean("cameraAction");
        }
        // File.length also gives zero for a missing file, so both cases open the preview instead
        // of the review.
        if (file.length() == 0) {
            openCamera();
            togglePrevew(true);
        } else {
            Bitmap b = null;
            try {
                b = MediaUtils.getBitmapFromUri(photoURI);
            } catch (IOException e) {
                // A failed read is only logged; b stays null and review mode is still entered.
                Log.w(TAG, "error: ", e);
            }
            photoIv.setImageBitmap(b);
            togglePrevew(false);
        }
    }

    /**
     * Logs the supported JPEG output sizes of each camera that is not front facing and has a
     * stream configuration map. A camera access failure is logged and ends the loop.
     */
    private void logCameraJpegSizes() {
        CameraManager manager = (CameraManager)getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String cameraId: manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                // Front facing cameras are skipped.
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    continue;
                }

                StreamConfigurationMap map = characteristics.get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) {
                    continue;
                }
                Log.d(TAG, "SIIIZES "+ Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)));
            }
        } catch (CameraAccessException e) {
            Log.w(TAG, "error ", e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("cameraAction", cameraAction);
        super.onSaveInstanceState(outState);
    }

    /**
     * Preview mode shows texture and shutter; review mode shows the image and cancel. For
     * isPreview false and cameraAction true, texture and shutter are gone while image, cancel and
     * done are visible; with cameraAction false, done stays gone.
     */
    private void togglePrevew(boolean isPreview) {
        mTextureView.setVisibility(isPreview ? View.VISIBLE : View.GONE);
        shootIb.setVisibility(isPreview ? View.VISIBLE : View.GONE);
        photoIv.setVisibility(isPreview ? View.GONE : View.VISIBLE);
        cancelIb.setVisibility(isPreview ? View.GONE : View.VISIBLE);
        if (isPreview || !cameraAction) {
            doneIb.setVisibility(View.GONE);
        } else {
            doneIb.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs the camera permission check, then starts the service preview on the texture view.
     */
    private void openCamera() {
        PermissionUtils.checkCameraPermission(this);
        camera2PhotoService.start();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is not held while the screen is away; onResume starts it again.
        camera2PhotoService.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only while the preview is shown; a shot on screen keeps the camera closed.
        if (mTextureView.getVisibility() == View.VISIBLE) {
            camera2PhotoService.start();
        }
    }

    /**
     * Static with a weak reference so that a pending save does not keep the activity reachable.
     */
    private static class SavePhotoAsyncTask extends AsyncTask<String, Void, Void> {
        private final WeakReference<PhotoRegistrationPlateActivity> ref;

        SavePhotoAsyncTask(PhotoRegistrationPlateActivity activity) {
            this.ref = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(final String... params) {
            // Writes the displayed bitmap, not the captured bytes, over the same path. photoIv
            // must hold a BitmapDrawable. A collected activity leaves nothing to write.
            PhotoRegistrationPlateActivity activity = ref.get();
            if (activity == null) {
                return null;
            }
            // The drawable is cast directly, so the image view is expected to hold a bitmap at
            // this point.
            Bitmap bitmap = ((BitmapDrawable) activity.photoIv.getDrawable()).getBitmap();
            MediaUtils.bitmapToFile(bitmap, params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            // Runs on the main thread after the write; the caller receives the file name, not a
            // path or URI.
            PhotoRegistrationPlateActivity activity = ref.get();
            if (activity == null) {
                return;
            }
            Intent i = new Intent();
            i.putExtra("file_name", FILE_NAME);
            activity.setResult(RESULT_OK, i);
            activity.finish();
        }
    }

    /**
     * A null or empty name deletes nothing; the directory comes from the application context
     * rather than this activity.
     */
    private void deleteResultFile(String fileName) {
        Log.d(TAG, ">> deleteFile filename: " + fileName);
        if (!TextUtils.isEmpty(fileName)) {
            MediaUtils.deleteFiles(GlobalApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
        }
    }

    @Override
    public void onMediaSave(final byte[] byteImage) {
        runOnUiThread(() -> {
            Log.d(TAG, "Run on UI thread");
            try {
                // The bitmap is fitted to the current texture view size, which is read here before
                // togglePrevew hides the view.
                PhotoUtils.byteArrayToBitmap(photoIv, mTextureView.getWidth(), mTextureView.getHeight(), byteImage);
                camera2PhotoService.stop();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.w(TAG, "error: ", e);
            }
            // Placed outside the try, so the screen leaves preview even when decoding or stopping
            // fails.
            togglePrevew(false);
        });
    }





    /**
     * Decodes the file and re-encodes it as JPEG at quality 100; a missing file is logged and
     * yields null.
     */
    public static byte[] read(File file) {

        ByteArrayOutputStream ous = null;
        byte[] bt = null;
        try {
            Bitmap b = BitmapFactory.decodeStream(new FileInputStream(file));

            ous = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 100, ous);
            bt = ous.toByteArray();
        } catch (FileNotFoundException e) {
            Log.w(TAG, "File not found: ", e);
        }
        return bt;
    }

    /**
     * Back cancels even after a shot; the file on disk is left as it is, so the next start opens
     * in review mode.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
