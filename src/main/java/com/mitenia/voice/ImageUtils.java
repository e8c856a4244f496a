package com.mitenia.voice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shrinks pictures before they are uploaded.
 */
public final class ImageUtils {
    /** The longest side a sent picture keeps. */
    private static final int MAX_SIDE = 1024;

    /** The power of two that brings the picture's longest side down to MAX_SIDE at most. */
    public static int calculateInSampleSize(BitmapFactory.Options options) {
        int side = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        while (side / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /** Saves the picture as a JPEG under xnlocalstorage/ and gives its path, or null. */
    public static String saveBitmap(Bitmap bitmap, String name) {
        File file = new File(Environment.getExternalStorageDirectory() + "/xnlocalstorage/" + name + ".jpg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }
}
