package ru.lornelix.client.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Shows a captured JPEG on an ImageView.
 */
public class PhotoUtils {

    /**
     * Decodes the JPEG bytes at the power-of-two scale that still covers width x height (full size
     * when the view has no size yet) and sets the result as the view's bitmap.
     */
    public static void byteArrayToBitmap(ImageView imageView, int width, int height, byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        int sampleSize = 1;
        if (width > 0 && height > 0) {
            while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        imageView.setImageBitmap(bitmap);
    }
}
