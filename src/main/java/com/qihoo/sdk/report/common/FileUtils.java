/*
 * Static file helpers for the reporting code: they measure free space, find or create a cache
 * directory on external or internal storage, and copy, append, delete, read and write whole files.
 * getCachePath picks its directory on the first call and keeps it in a static field that later
 * calls reuse, re-creating the directory if it has gone. writeStringToFile goes through
 * writeBytesToFile, which creates the file and its parent directories and writes only while free
 * space on that file system exceeds ReportConfig's minimum. readFileAsString goes through
 * readFileBytes, which returns an empty array when the file is absent or unreadable. The copy,
 * append, read and write helpers catch exceptions and report failure as false or empty data
 * instead of throwing.
 */
package com.qihoo.sdk.report.common;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.qihoo.sdk.report.StatAgent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;

public final class FileUtils {
	/**
	 * Result of getCachePath: null until the first call, then reused. Nothing in this class clears
	 * it, so a later change in storage state does not move the directory.
	 */
	private static String cacheDir = null;
    /**
     * To get available bytes on the file system of the given path.
     *
     * @param path
     * @return available bytes, -1 on failure.
     */
    public static long getAvailableBytes(String path) {
        // Stays -1 when path is null or when StatFs throws.
        long value = -1;
        try {
            if (null != path) {
                StatFs stat = new StatFs(path);
                @SuppressWarnings("deprecation")
                long blockSize = stat.getBlockSize();
                @SuppressWarnings("deprecation")
                long availableBlocks = stat.getAvailableBlocks();
                // Block size is widened to long before the multiply, so the product is 64-bit. For
                // example, 1000 free blocks of 4096 bytes give 4,096,000.
                value = availableBlocks * blockSize;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * 使用getExternalStorageDirectory获取外存目录
     *
     * @return 当存在外存且外存可写的时候，返回外存目录，否则返回null.
     */
    public static String getExternalStorageDir() {
        String rete = null;
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so storage mounted read-only gives null.
        if (!TextUtils.isEmpty(state) && state.equals(Environment.MEDIA_MOUNTED)) {
            File path = Environment.getExternalStorageDirectory();
            rete = path.toString();
        }
        return rete;
    }
    
    /**
     * Copies in chunks of at most 1 MiB through file channels, checks that the lengths match, then
     * copies the modification time. Opening the output stream truncates any existing destination.
     * Failures throw IOException, so callers must catch it.
     */
    private static void copyFile(File fromFile, File toFile) throws IOException {
        if (toFile.exists() && toFile.isDirectory()) {
            throw new IOException("Destination '" + toFile + "' exists but is a directory");
        }
        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel input = null;
        FileChannel output = null;
        try {
            fis = new FileInputStream(fromFile);
            fos = new FileOutputStream(toFile);
            input = fis.getChannel();
            output = fos.getChannel();
            long size = input.size();
            long pos = 0;
            long count = 0;
            // transferFrom may move fewer bytes than asked, so pos advances by the count actually
            // moved and the loop repeats. A 2.5 MiB file goes in chunks of 1 MiB, 1 MiB and 0.5
            // MiB.
            while (pos < size) {
                count = size - pos > 1024 * 1024 ? 1024 * 1024 : size - pos;
                pos += output.transferFrom(input, pos, count);
            }
        } finally {
            // Channels are closed before the streams that own them, inside finally, so a failed
            // transfer still frees its descriptors.
            DeviceInfoUtils.closeQuietly(output);
            DeviceInfoUtils.closeQuietly(fos);
            DeviceInfoUtils.closeQuietly(input);
            DeviceInfoUtils.closeQuietly(fis);
        }
        // Runs after closing, so it catches a copy that came up short without throwing.
        if (fromFile.length() != toFile.length()) {
            throw new IOException(
                    "Failed to copy full contents from '" + fromFile + "' to '" + toFile + "'");
        }

        toFile.setLastModified(fromFile.lastModified());
    }

    /**
     * 将文件安全地复制到目标目录。目标文件如果存在，则不更新
     *
     * @param fromFileName 源文件路径
     * @param toFileName   目标文件路径。 目标文件名允许和源文件不一致。
     *                     如果目标文件存在; 或者源文件是个文件夹，则不进行复制操作。
     *
     */
    public static boolean copyFileSafely(String fromFileName, String toFileName) {
        // True only when copyFile finished. A missing source, an existing destination, a directory
        // source, or any exception (a null name included) gives false.
        boolean copied = false;
        try {
            File fromFile = new File(fromFileName);
            File toFile = new File(toFileName);
            if (fromFile.exists() && !toFile.exists() && !fromFile.isDirectory()) {
                copyFile(fromFile, toFile);
                copied = true;
            }
        } catch (Exception e) {
            if (StatAgent.isDebugModeFlag()) {
                // do nothing
            }
        }
        return copied;
    }

    /**
     * To write byte-array into file.
     *
     * @param filePath file path.
     * @param bs       byte-array need to write.
     *
     */
    private static boolean writeBytesToFile(String filePath, byte[] bs) {
        boolean ret = false;
        // A null or empty path returns false and touches nothing.
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            // Parent directories are made first so that createNewFile and the output stream can
            // open the path.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                String createFileMsg = "开始创建文件" + filePath;
                DeviceInfoUtils.logDebug("ReportEnv");
                File file2 = new File(filePath);
                try {
                    // A creation failure is only printed. The write below still runs, and its own
                    // exception turns into a false result.
                    file2.createNewFile();
                    createFileMsg = "文件" + filePath + "创建成功";
                    DeviceInfoUtils.logDebug("ReportEnv");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // With null data the file may still be created above, but the result stays false.
            if (null != bs) {
                // Space is measured on the file system that holds the target file. If that cannot
                // be read, available is -1 and the write is skipped unless the minimum is below -1.
                long available = FileUtils.getAvailableBytes(file.getParentFile().getAbsolutePath());
                long minStorageSize = ReportConfig.getMinStorageSize();
                if (available > minStorageSize) {
                    FileOutputStream fos = null;
                    try {
                        // append is false, so the file is truncated and afterwards holds exactly
                        // bs.
                        fos = new FileOutputStream(filePath, false);
                        fos.write(bs);
                        fos.flush();
                        ret = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        String exceptionToString = e.toString();
                        DeviceInfoUtils.logDebug("ReportEnv");
                        ret = false;
                    } finally {
                        DeviceInfoUtils.closeQuietly(fos);
                    }
                }
            }
        }
        return ret;
    }

    private static String getDefaultCachePath(Context context) {
        // Joins the app's internal cache directory with ReportConfig.persistenceDir. The result of
        // ensureDirectory is ignored, so the path is returned even if mkdirs failed.
        String path = joinPath(context.getCacheDir().getAbsolutePath(), ReportConfig.persistenceDir);
        ensureDirectory(path);
        return path;
    }

    /**
     * To ensure directory is exist, if dir isn't exist, the new one will be created.
     *
     * @param dir directory path
     *
     * @return true, exist of new directory has been created; false, failed to create directory
     */
    private static boolean ensureDirectory(String dir) {
        File f = new File(dir);
        // True for an existing directory. mkdirs, which also makes parents, runs only when nothing
        // exists at the path. False when a regular file already sits there.
        return f.isDirectory() ? true : !f.exists() ? f.mkdirs() : false;

    }

    /**
     * To delete file.
     *
     * @param filePath file path.
     *
     * @return success return true.
     */
    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        // Absent files give false, so true means this call removed the file.
        return file.exists() ? file.delete() : false;
    }

    /**
     * Null parts count as empty, and a single slash is added unless root already ends with one.
     * ("/a","b") and ("/a/","b") both give "/a/b"; (null,"b") gives "/b".
     */
    private static String joinPath(String root, String path) {
        if (root == null)
            root = "";
        if (path == null)
            path = "";
        StringBuffer sb = new StringBuffer(root);
        if (!root.endsWith("/")) {
            sb.append('/');
        }
        sb.append(path);
        return sb.toString();
    }

    /**
     * To get cache-dir path.
     */
    public static String getCachePath(Context context) {
        // The first call chooses external storage when it is mounted and getExternalStorageDir
        // returns a path; otherwise it uses the internal cache directory. Later calls only make
        // sure that choice still exists.
        if (cacheDir == null) {
            boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (sdCardExist) {
                String exDir = getExternalStorageDir();
                if (exDir != null) {
                    cacheDir = joinPath(exDir, ReportConfig.persistenceDir);
                    ensureDirectory(cacheDir);
                } else {
                    cacheDir = getDefaultCachePath(context);
                }
            } else {
                cacheDir = getDefaultCachePath(context);
            }
        } else {
            ensureDirectory(cacheDir);
        }
        return cacheDir;
    }

    /**
     * To read file-content by path of file.
     *
     * @param filePath file path
     *
     * @return If file-content is null, a zero-length array is returned.
     */
    private static byte[] readFileBytes(String filePath) {
        byte[] ret;
        // A null or empty path and a missing file both yield an empty array, so callers cannot
        // tell an absent file from an empty one.
        if (TextUtils.isEmpty(filePath)) {
            ret = new byte[0];
        } else {
            File file = new File(filePath);
            if (!file.exists()) {
                ret = new byte[0];
            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    byte[] buffer = new byte[1024];
                    int len;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((len = fis.read(buffer)) > 0) {
                        baos.write(buffer, 0, len);
                    }
                    ret = baos.toByteArray();
                } catch (Exception e) {
                    e.printStackTrace();
                    String exceptionToString = e.toString();
                    DeviceInfoUtils.logDebug("ReportEnv");
                    // A file that fails to read is deleted, so the next read treats it as absent.
                    file.delete();
                    ret = new byte[0];
                } finally {
                    DeviceInfoUtils.closeQuietly(fis);
                    DeviceInfoUtils.closeQuietly(baos);
                }
            }
        }
        return ret;
    }

    /**
     * Appends the lines of the file at fileContent to the end of the file at onFile.
     */
    public static boolean appendFileContent(String fileContent, String onFile) {
        // Both paths must exist and neither may be a directory; otherwise the result is false and
        // nothing is written. Reading and writing both use the platform default charset.
        boolean ret = false;
        BufferedWriter bw = null;
        BufferedReader br = null;
        OutputStreamWriter osw = null;
        FileOutputStream fos = null;
        InputStreamReader isr = null;
        FileInputStream fis = null;
        try {
            File f2 = new File(onFile);
            File f1 = new File(fileContent);
            if (f1.exists() && f2.exists()) {
                if (!f1.isDirectory() && !f2.isDirectory()) {
                    fos = new FileOutputStream(onFile, true); //第二个参数true表示在原来的内容基础上追加而不创建新文件
                    osw = new OutputStreamWriter(fos);
                    bw = new BufferedWriter(osw);
                    fis = new FileInputStream(fileContent);
                    isr = new InputStreamReader(fis);
                    br = new BufferedReader(isr);
                    String line;
                    // Length is taken before writing. A target of 10 bytes or more gets a line
                    // separator first so its last line is not joined to the first appended one;
                    // shorter targets, such as an empty file, get none.
                    long onFileLen = f2.length();
                    if (onFileLen >= 10) { //添加换行符.
                        bw.newLine();
                    }
                    // Each source line is rewritten with the platform separator, so "\r\n" endings
                    // are normalised and a last line without a newline gains one.
                    while ((line = br.readLine()) != null) {
                        bw.append(line);
                        bw.newLine();
                    }
                    bw.flush();
                    ret = true;
                }
            }
        } catch (Exception e) {
            if (StatAgent.isDebugModeFlag()) {
                // do nothing
            }
            ret = false;
        } finally {
            // The reader chain is closed first, then the writer chain, outermost wrapper before
            // the stream it wraps.
            DeviceInfoUtils.closeQuietly(br);
            DeviceInfoUtils.closeQuietly(isr);
            DeviceInfoUtils.closeQuietly(fis);

            DeviceInfoUtils.closeQuietly(bw);
            DeviceInfoUtils.closeQuietly(osw);
            DeviceInfoUtils.closeQuietly(fos);

        }
        return ret;
    }

    /**
     * To read file-content by path of file.
     *
     * @param path file path
     *
     */
    public static String readFileAsString(String path) {
        byte[] bytes = readFileBytes(path);
        // Decodes with the platform default charset, and an empty array gives "", so a missing
        // file reads as "".
        return new String(bytes);
    }


    /**
     * To write string into file.
     *
     * @param path   file's path.
     * @param result string need to write.
     *
     */
    public static boolean writeStringToFile(String path, String result) {
        boolean ret = false;
        try {
            // A null result makes getBytes throw, which is caught here and returns false. Text is
            // encoded with the default charset.
            ret = writeBytesToFile(path, result.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            String exceptionToString = e.toString();
            DeviceInfoUtils.logDebug("ReportEnv");
            ret = false;
        }
        return ret;
    }
}
