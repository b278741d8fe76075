/*
 * Finds, removes, shares and writes media files in the app's external files directories. Step
 * media live in the "steps" subdirectory, which is resolved either from a passed Context or from
 * GlobalApplication's app context. Other files go under a type directory that the caller names.
 * Bitmaps are written as JPEG through writeJpeg: full size at quality 100, or as a thumbnail whose
 * longer side is at most SMALL_SIZE at quality 80. Shareable Uris come from FileProvider under
 * AUTHORITY, which has to match the provider the app declares.
 */
package ru.lornelix.client.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.lornelix.client.GlobalApplication;

/**
 * Files of the app's external storage: the plate photo under Pictures, step media under "steps".
 */
public class MediaUtils {
    private static final String TAG = "TI24_MEDIA_UTILS";
    private static final String STEPS_DIR = "steps";
    private static final String AUTHORITY = "ru.lornelix.client.fileprovider";
    /**
     * Longest side of a step thumbnail, in pixels.
     */
    private static final int SMALL_SIZE = 320;

    /**
     * The named file in getExternalFilesDir(type); the file itself is neither made nor cleared.
     */
    public static File createMediaFile(Context context, String name, String type) {
        return new File(context.getExternalFilesDir(type), name);
    }

    public static void deleteFiles(File directory, String... names) {
        for (String name : names) {
            File file = new File(directory, name);
            // A file that is absent is skipped. A file that exists but cannot be deleted is only
            // logged, so neither case throws.
            if (file.exists() && !file.delete()) {
                Log.w(TAG, "not deleted: " + file);
            }
        }
    }

    public static boolean stepExists(Context context, String fileName) {
        return new File(context.getExternalFilesDir(STEPS_DIR), fileName).exists();
    }

    public static String getFullPathStepMedia(String fileName) {
        return new File(GlobalApplication.getAppContext().getExternalFilesDir(STEPS_DIR), fileName).getAbsolutePath();
    }

    public static Uri getUri(Fragment fragment, File file) {
        return FileProvider.getUriForFile(fragment.requireContext(), AUTHORITY, file);
    }

    public static Bitmap getBitmapFromUri(Uri uri) throws IOException {
        try (InputStream inputStream = GlobalApplication.getAppContext().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(inputStream);
        }
    }

    public static void bitmapToFile(Bitmap bitmap, String path) {
        writeJpeg(bitmap, path, 100);
    }

    /**
     * A reduced copy for the step thumbnails.
     */
    public static void bitmapToSmallFile(Bitmap bitmap, String path) {
        // The scale is capped at 1 so that small images are never enlarged. A 1280x960 bitmap
        // gives 320/1280 = 0.25 and becomes 320x240, while a 200x100 one keeps scale 1.
        float scale = Math.min(1f, (float) SMALL_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // Math.max(1, ...) keeps each side at least one pixel for very thin images, because
        // createScaledBitmap rejects a zero size.
        Bitmap small = Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        writeJpeg(small, path, 80);
    }

    private static void writeJpeg(Bitmap bitmap, String path, int quality) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            Log.e(TAG, "error writing " + path, e);
        }
    }
}
