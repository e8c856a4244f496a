/*
 * Checks a picture path before decoding it with BitmapFactory and the caller's options.
 */
package com.mitenia.voice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Decodes a picture file.
 */
public final class BitmapDecoder {

    public static Bitmap decode(String path, BitmapFactory.Options options) throws FileNotFoundException {
        // A null, missing or directory path throws; a file that is not an image still returns
        // BitmapFactory's null.
        if (path == null || !new File(path).isFile()) {
            throw new FileNotFoundException(path);
        }
        return BitmapFactory.decodeFile(path, options);
    }
}
