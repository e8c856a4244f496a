/*
 * Writes bitmaps and raw streams to files, first creating the parent folders and an empty target
 * file when they are missing. Both save methods go through createFile. They return false instead
 * of throwing when an input is null, the file can't be created or writing fails.
 */
package com.qihoo.mall.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ImageFileUtil {
    
    /**
     * Returns the file at folderPath/fileName, creating missing folders and the file itself.
     * Returns null if either argument is null or file creation fails. An existing file is returned
     * unchanged and is then overwritten by the caller's stream.
     */
    private static File createFile(String folderPath, String fileName) {
        File destDir = null;
        if (folderPath != null && fileName != null) {
            destDir = new File(folderPath);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            
            File file = new File(folderPath, fileName);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            
            destDir = file;
        }
        
        return destDir;
    }
    
    /**
     * Always encodes as JPEG at quality 100, whatever the target's extension. A target with no
     * parent folder makes createFile return null, the stream constructor then throws, and the
     * method returns false.
     */
    public static boolean saveBitmap(Bitmap bitmap, File targetFile) {
        boolean success = false;
        if (bitmap != null && targetFile != null) {
            File imageDiskFile = createFile(targetFile.getParent(), targetFile.getName());
            OutputStream fos = null;
            
            try {
                fos = new FileOutputStream(imageDiskFile);
                success = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
        }
        return success;
    }
    
    /**
     * Copies in 1 KB chunks until read returns 0 or -1. Only the output is closed here; the input
     * stream remains the caller's to close.
     */
    public static boolean saveStream(InputStream inputStream, File targetFile) {
        boolean success = false;
        if (inputStream != null && targetFile != null) {
            File imageDiskFile = createFile(targetFile.getParent(), targetFile.getName());
            OutputStream fos = null;
            
            try {
                fos = new FileOutputStream(imageDiskFile);
                byte[] buff = new byte[1024];
                int rc = 0;
                while ((rc = inputStream.read(buff)) > 0) {
                    fos.write(buff, 0, rc);
                }
                // Set only after the whole copy, so a failure mid-copy returns false and may leave
                // a partial file behind.
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
        }
        return success;
    }

}
