/*
 * Resolves and creates the app's cache folders under a 360mall directory. The directory sits at
 * the external storage root when that storage is mounted, and in the app's internal cache
 * directory otherwise. Every getter recomputes the root and creates any missing folders on each
 * call, so the location follows the current storage state. init must run first when external
 * storage is not mounted, because init alone sets the context the fallback reads.
 */
package com.qihoo.mall.helper;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class CacheDirs {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built object.
     */
    private static volatile CacheDirs instance;

    private static final String ORIGINAL_IMAGE_DIR = "image" + File.separator + "original";
    private static final String COMPRESS_IMAGE_DIR = "image" + File.separator + "compress";

    private Context context;

    private CacheDirs() {}

    public static CacheDirs getInstance() {
        if (instance == null) {
            synchronized (CacheDirs.class) {
                if (instance == null) {
                    instance = new CacheDirs();
                }
            }
        }

        return instance;
    }

    /**
     * 优先SD卡，其次手机
     */
    private String getRootDir() {
        String cacheDir = "";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cacheDir = new File(Environment.getExternalStorageDirectory().getPath()).getPath();
        } else {
            File file = context.getCacheDir();
            cacheDir = file.getPath();
        }
        // 创建自己的文件目录
        File rootDir = new File(new File(cacheDir).getPath() + File.separator + "360mall");
        String rootDirMessage = "rootDir" + rootDir.getPath();
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }

        return rootDir.getPath();
    }

    /**
     * 初始化缓存目录
     * 
     * @param context
     */
    public final void init(Context context) {
        // Stores the context that getRootDir needs, then creates the root, imageCache and upgrade
        // folders up front.
        this.context = context;

        // 设置根目录
        getRootDir();

        getImageCacheDir();

        File file = new File(getRootDir() + File.separator + "upgrade");
        if (!file.exists()) {
            file.mkdirs();
        }
        file.getPath();
    }

    public final String getImageCacheDir() {
        File file = new File(getRootDir() + File.separator + "imageCache");

        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getPath();
    }

    /**
     * 获取原始图片存储目录<br>
     * rootDir/image/original
     */
    public final String getOriginalImageDir() {
        // For root R this gives R/360mall/image/original; mkdirs creates the image parent as well.
        File file = new File(getRootDir() + File.separator + ORIGINAL_IMAGE_DIR);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getPath();
    }

    /**
     * 获取压缩后图片存储目录<br>
     * rootDir/image/compress
     */
    public final String getCompressImageDir() {
        File file = new File(getRootDir() + File.separator + COMPRESS_IMAGE_DIR);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getPath();
    }
}
