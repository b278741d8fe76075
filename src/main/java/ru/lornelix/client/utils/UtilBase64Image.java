package ru.lornelix.client.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The car photo: the server's base64 text written to a file, and that file read back.
 */
public class UtilBase64Image {
    private static final String TAG = "TI24_BASE64_IMAGE";

    public static void decode(String base64, String path) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(bytes);
        } catch (IOException e) {
            Log.e(TAG, "error writing " + path, e);
        }
    }

    public static Bitmap base64ToBitmap(File file) {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}
