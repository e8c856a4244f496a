/*
 * Stores analytics records in per-app files under a cache root: new records collect in log files
 * (one per upload level, the L5 level unsuffixed), are moved into a report file, then merged into
 * a backup file whose lines are handed out for upload and removed one by one. Every file is a list
 * of newline-separated compressed JSON lines, and the last line is the open record that addRecord,
 * mergeRecord, saveHeader, removeKey and filterHeaders read with readJson and rewrite with
 * replaceLastRecord. Public operations hold the static one-permit semaphore fileLock around their
 * file work, and several are also synchronized. init must run before getInstance, because the
 * constructor sets the static paths. loadBackup first runs migrateFiles, which moves log files
 * whose upload interval has elapsed and merges compatible lines before the backup lines are read.
 */
package com.qihoo.sdk.report.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.qihoo.sdk.report.StatAgent;
import com.qihoo.sdk.report.common.DeviceInfoUtils;
import com.qihoo.sdk.report.common.EventJson;
import com.qihoo.sdk.report.common.FileUtils;
import com.qihoo.sdk.report.common.JsonUtils;
import com.qihoo.sdk.report.common.ReportConfig;
import com.qihoo.sdk.report.common.TimeCache;
import com.qihoo.sdk.report.config.EventFlags;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: 缓存文件操作辅助类，上报前扫描返回内容，上报成功清掉回传的内容
 */
public final class FileReportCache implements ReportCache {
    /**
     * 新上报的采集数据，写入该文件
     */
    private static String logPath;
    /**
     * 待上报的数据，被merge到该文件中
     */
    private static String backupPath;
    /**
     * Staging file: migrateFiles adds log files here, then merges this file into backupPath and
     * deletes it.
     */
    private static String reportPath;
    /**
     * Set once by init; getInstance throws until then.
     */
    private static FileReportCache instance = null;
    /**
     * Static, so every caller shares one permit. The semaphore is not reentrant: code that already
     * holds it may call only helpers that do not acquire it. Each public method releases it in
     * finally only when no permit is free.
     */
    private static Semaphore fileLock = new Semaphore(1);
    /**
     * 缓存数据的根路径
     */
    private final String rootDir;

    /**
     * 构造方法，初始化指定文件路径
     *
     * @param context 调用的Context
     */
    private FileReportCache(Context context) {
        // All three paths below are built from this root by string concatenation.
        rootDir = FileUtils.getCachePath(context);
        String pkg = context.getPackageName();
        // The package name is Base64-encoded with NO_WRAP, giving a one-line string used as the
        // shared file name in each subdirectory.
        String appPkg = new String(Base64.encode(pkg.getBytes(), Base64.NO_WRAP));
        // Because the paths are static fields set here, only the Context of the first init decides
        // them.
        reportPath = rootDir + "report" + "/" + appPkg;  //要上传的文件
        logPath = rootDir + "log" + "/" + appPkg;  //新存储的埋点数据
        backupPath = rootDir + "backup" + "/" + appPkg;  //未上传成功的缓存数据
    }

    /**
     * 返回静态实例
     *
     * @return 当前该函数必须先调用init进行初始化
     */
    public static ReportCache getInstance() {
        // ReportCacheProxy.init calls init just before this, so the proxy never reaches the throw.
        if (instance == null) {
            throw new IllegalArgumentException("must call init");
        }
        return instance;
    }

    /**
     * 组装缓存文件后缀
     *
     * @param uploadMode 上报模式
     * @return 完整文件路径
     */
    private static String pathFor(StatAgent.UploadLevel uploadMode) {
        // L5 uses the bare log path. Any other level appends "_" and its enum name, so a level
        // named X writes to logPath + "_X". listCacheTypes reverses this by splitting the file
        // name on "_".
        if (uploadMode == StatAgent.UploadLevel.L5) {
            return logPath;
        } else {
            return logPath + "_" + uploadMode.name();
        }
    }

    /**
     * 基于String的join函数
     *
     * @param collection list
     * @param conjunction '\n'
     * @return join的结果
     */
    private static String join(Collection collection, String conjunction) {
        // Puts the separator only between items: ["a","b","c"] with "\n" gives "a\nb\nc", and an
        // empty collection gives "".
        StringBuilder sb = new StringBuilder();
        int index = 0;
        for (Object o : collection) {
            sb.append(o);
            index++;
            if (index < collection.size()) {
                sb.append(conjunction);
            }
        }
        return sb.toString();
    }

    /**
     * 读取缓存文件
     *
     * @param file 文件路径
     * @return 日志对象
     * @throws JSONException json 转换错误
     */
    private static JSONObject readJson(String file) throws JSONException {
        // A missing or empty file yields an empty object. Only the last line, the open record, is
        // decompressed and parsed. If it decompresses to empty text it is read as "{}". Text that
        // is not JSON throws JSONException to the caller.
        JSONObject jsonData = new JSONObject();
        String text = FileUtils.readFileAsString(file);
        if (!TextUtils.isEmpty(text)) {
            // String.split drops trailing empty strings, so "A\nB\n" gives ["A","B"] and a
            // trailing newline never makes the last element empty.
            String[] data = text.split("\n");
            String jsonText = DeviceInfoUtils.decompress(data[data.length - 1]);
            if (TextUtils.isEmpty(jsonText)) {
                jsonText = "{}";
            }
            jsonData = new JSONObject(jsonText);
        }
        return jsonData;
    }

    /**
     * 增加新的行
     *
     * @param context 调用的Context
     * @param data 待存储到sdcard的数据
     * @param uploadMode 数据类型
     */
    private synchronized void writeRecord(final Context context, final JSONObject data, final StatAgent.UploadLevel uploadMode) {
        try {
            String path = pathFor(uploadMode);
            String jsonData = DeviceInfoUtils.compress(data.toString());
            String text = FileUtils.readFileAsString(path);
            // With an empty file the text begins with an empty line; mergeFiles and loadBackup
            // skip empty lines.
            text += "\n" + jsonData;
            writeIfSpace(path, text);
        } catch (final Exception ex) {
            StatAgent.recordEvent(context, DeviceInfoUtils.stackTraceToString(ex), "");
            ex.printStackTrace();
        }
    }

    /**
     * 存储空间充足时写入文件
     */
    private static boolean writeIfSpace(String path, String text) {
        String content = text + "";
        DeviceInfoUtils.logDebug("QHFile");
        long storageSize = FileUtils.getAvailableBytes(FileUtils.getExternalStorageDir());
        if (storageSize > ReportConfig.getMinStorageSize()) {
            return FileUtils.writeStringToFile(path, text);
        } else {
            content = "SD卡可用空间不足，放弃本次写入数据!" + storageSize;
            return false;
        }
    }

    /**
     * 替换最后一行数据
     *
     * @param file 文件路径
     * @param data 待缓存的数据
     * @return 是否写成功
     */
    private static boolean replaceLastRecord(String file, JSONObject data) {
        // Overwrites the open record in place. For an existing "A\nB", new data C gives "A\nC".
        // When an empty file splits to [""], the result is just C.
        String jsonData = DeviceInfoUtils.compress(data.toString());

        String text = FileUtils.readFileAsString(file);
        String[] textArray = text.split("\n");
        textArray[textArray.length - 1] = jsonData;

        String result = join(Arrays.asList(textArray), "\n");
        // When the compressed record has reached the package size limit, a compressed empty object
        // is appended as the new last line. The full line is then left as it is, and the next
        // readJson starts from "{}". So "A\nC" becomes "A\nC\n<compressed {}>".
        if (jsonData.length() >= ReportConfig.getPackageMaxSize()) {
            result = result + "\n" + DeviceInfoUtils.compress(new JSONObject().toString());
        }
        return writeIfSpace(file, result);
    }

    /**
     * 合并指定内容
     *
     * @param newRecord 新内容
     * @param oldRecord 老内容
     * @return 是否可以merge的标志
     * @throws JSONException json转换错误
     */
    private static boolean mergeRecordInto(JSONObject newRecord, JSONObject oldRecord) throws JSONException {
        //过滤不能合并的情况，或合并失败的情况。
        if (oldRecord.has("header")) {
            // Two headers cannot share one line; returning false before any change leaves both
            // records intact, and mergeFiles keeps them as separate lines.
            if (newRecord.has("header")) {
                return false;
            }
        }
        if (oldRecord.has("type")) {
            // A record with type 1 (a standalone header written by saveHeader) is never merged in
            // either direction.
            if (oldRecord.getLong("type") == 1) {
                return false;
            }
        }
        if (newRecord.has("type")) {
            if (newRecord.getLong("type") == 1) {
                return false;
            }
        }

        // Folds newRecord into oldRecord key by key. header and type overwrite. For array values,
        // each element is added through JsonUtils.putJsonObject. Object values are copied whole
        // when the key is absent. Otherwise only their nested arrays are added element by element,
        // and nested non-array values are not carried over.
        Iterator cur = newRecord.keys();
        while (cur.hasNext()) {
            String key = cur.next().toString();

            try {
                if (key.equalsIgnoreCase("header")) {
                    oldRecord.put(key, newRecord.getJSONObject(key));
                } else if (key.equalsIgnoreCase("type")) {
                    oldRecord.put(key, newRecord.get(key));
                } else {
                    if (JSONArray.class.isInstance(newRecord.get(key))) {
                        JSONArray arr = newRecord.getJSONArray(key);
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            JsonUtils.putJsonObject(oldRecord, key, obj);
                        }
                    } else {
                        // getJSONObject throws on a value that is neither array nor object. The
                        // catch below skips only that key, and the method still returns true after
                        // a partial merge.
                        JSONObject obj = newRecord.getJSONObject(key);
                        if (oldRecord.has(key)) {
                            JSONObject oldobj = oldRecord.getJSONObject(key);
                            Iterator cur2 = obj.keys();
                            while (cur2.hasNext()) {
                                String key2 = cur2.next().toString();
                                if (JSONArray.class.isInstance(obj.get(key2))) {
                                    JSONArray arr1 = obj.getJSONArray(key2);
                                    for (int i = 0; i < arr1.length(); i++) {
                                        JSONObject obj1 = arr1.getJSONObject(i);
                                        JsonUtils.putJsonObject(oldobj, key2, obj1);
                                    }
                                }
                            }
                        } else {
                            oldRecord.put(key, obj);
                        }
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return true;
    }

    /**
     * 合并模式，将源文件的各行合并追加到目标文件中
     *
     * @param from 源文件路径，合并后删除
     * @param to 目标文件路径
     */
    private static void mergeFiles(String from, String to) {
        // The target's lines are kept in order. Each non-empty source line is either folded into
        // the target's last line or appended after it. The result replaces the target, and the
        // source file is deleted.
        String toText = FileUtils.readFileAsString(to);
        String fromText = FileUtils.readFileAsString(from);
        String fileText = "";
        try {
            String[] toData = toText.split("\n");
            List<String> retData = new ArrayList<String>();
            if (toData.length > 0) {
                for (String line : toData) {
                    retData.add(line);
                }
            }
            String[] fromData = fromText.split("\n");
            JSONObject lastRecord = new JSONObject();
            String lastText = "";
            String mergeText = "开始合并数据，共" + fromData.length + "";
            DeviceInfoUtils.logDebug("QHFile");
            int mergeCount = 0;
            for (String line : fromData) {
                if (TextUtils.isEmpty(line)) {
                    continue;
                } else {
                    try {
                        // Lines at or above the package size limit are never merged, and a line
                        // that follows one of them is appended. This keeps the upload lines below
                        // that size where possible.
                        if (line.length() >= ReportConfig.getPackageMaxSize()) {
                            retData.add(line);
                        } else {
                            // Reached only when the target splits to no elements at all, for
                            // example text made only of newlines.
                            if (retData.size() == 0) {
                                retData.add(line);
                            } else {
                                String lastLine = retData.get(retData.size() - 1);
                                if (lastLine.length() >= ReportConfig.getPackageMaxSize()) {
                                    retData.add(line);
                                } else {
                                    //lastText为lastRecord对应的行，与最后一行不一致时重新解析
                                    if (!lastText.equals(lastLine)) {
                                        if (TextUtils.isEmpty(lastLine)) {
                                            lastRecord = new JSONObject();
                                        } else {
                                            String dataText = DeviceInfoUtils.decompress(lastLine);
                                            lastRecord = new JSONObject(dataText);
                                        }
                                    }
                                    String dataText = DeviceInfoUtils.decompress(line);
                                    // Skips the empty-object lines written by saveHeader and
                                    // replaceLastRecord; they carry nothing to merge.
                                    if (dataText.equals("{}")) {
                                        continue;
                                    }
                                    JSONObject currentRecord = new JSONObject(dataText);
                                    mergeCount++;
                                    String mergeCountText = "" + mergeCount + "";
                                    // On success, the mutated lastRecord is recompressed and
                                    // replaces the target's last line. On refusal, mergeRecordInto
                                    // has changed nothing, so the source line is appended as it is
                                    // and becomes the new merge base.
                                    if (mergeRecordInto(currentRecord, lastRecord)) {
                                        lastText = DeviceInfoUtils.compress(lastRecord.toString());
                                        retData.set(retData.size() - 1, lastText);
                                    } else {
                                        retData.add(line);
                                        lastRecord = currentRecord;
                                        lastText = line;
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        if (StatAgent.isDebugModeFlag()) {
                            ex.printStackTrace();
                        }
                        continue;
                    }
                }
            }
            DeviceInfoUtils.logDebug("QHFile");
            fileText = join(retData, "\n");
        } catch (Exception ex) {
            ex.printStackTrace();
            ex.toString();
            DeviceInfoUtils.logDebug("QHFile");
        }
        String result = "设置目标文件内容为:" + fileText;
        DeviceInfoUtils.logDebug("QHFile");
        // The write comes before the delete, so the source is removed only after the target file
        // has been written.
        FileUtils.writeStringToFile(to, fileText);
        FileUtils.deleteFile(from);
    }

    /**
     * 迁移底层缓存文件到backup下统一处理
     * @return 路径有效且存储空间充足时返回true
     */
    private static boolean migrateFiles() {
        // Returns false without touching any files if any of the three paths is empty. Otherwise
        // it makes sure the parent directories exist.
        StatAgent.isDebugModeFlag();

        String logFile = logPath;
        if (TextUtils.isEmpty(logFile)) {
            return false;
        }
        File mLogFile = new File(logFile);
        File parent = mLogFile.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        String bakupFile = backupPath;
        if (TextUtils.isEmpty(bakupFile)) {
            return false;
        }
        File mBackupFile = new File(bakupFile);
        File mBakupParent = mBackupFile.getParentFile();
        if (!mBakupParent.exists()) {
            mBakupParent.mkdirs();
        }

        String reportFile = reportPath;
        if (TextUtils.isEmpty(reportFile)) {
            return false;
        }
        File mReportFile = new File(reportFile);
        File mReportParent = mReportFile.getParentFile();
        if (!mReportParent.exists()) {
            mReportParent.mkdirs();
        }

        long storageSize = FileUtils.getAvailableBytes(FileUtils.getExternalStorageDir());
        // When storage is low, all log files, the backup file and the report file are deleted and
        // false is returned. This drops all unsent data.
        if (storageSize <= ReportConfig.getMinStorageSize()) {
            List<String> cacheFiles = listCacheFiles();
            for (String file : cacheFiles) {
                new File(file).delete(); //删除所有缓存项
            }
            mBackupFile.delete();
            mReportFile.delete();
        } else {
            // The backup file is created ahead of time, so the report file is later merged into
            // it.
            if (!mBackupFile.exists()) {
                try {
                    mBackupFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Files under 35 bytes are left in place. A qualifying L5 log is added to an existing
            // report file, or copied into place as the report file, and then deleted.
            if (mLogFile.exists() && mReportFile.exists() && mLogFile.length() >= 35) {
                StatAgent.isDebugModeFlag();
                FileUtils.appendFileContent(mLogFile.getAbsolutePath(), mReportFile.getAbsolutePath());
                FileUtils.deleteFile(mLogFile.getAbsolutePath());
            } else if (mLogFile.exists() && mLogFile.length() >= 35) {
                StatAgent.isDebugModeFlag();
                FileUtils.copyFileSafely(mLogFile.getAbsolutePath(), mReportFile.getAbsolutePath());
                FileUtils.deleteFile(mLogFile.getAbsolutePath());
            }
            try {
                List<StatAgent.UploadLevel> cacheTypes = listCacheTypes();
                for (StatAgent.UploadLevel type : cacheTypes) {
                    // L5 was moved above without an interval check, so only the suffixed levels
                    // wait for their interval.
                    if (type == StatAgent.UploadLevel.L5) {
                        continue;
                    }
                    long rptInterval = DeviceInfoUtils.getNetworkDelay(ReportConfig.getAppContextValue(), type);
                    // TimeCache compares the time last recorded under the level's name with the
                    // interval given by DeviceInfoUtils.getNetworkDelay for that level.
                    boolean isMergeTime = TimeCache.isIntervalElapsed(ReportConfig.getAppContextValue(), type.name(), rptInterval);
                    String _upInfo = "" + type.name() + ",Interval:" + rptInterval + ",IsMerge:" + isMergeTime;
                    DeviceInfoUtils.logDebug("QHFile");

                    if (isMergeTime) {
                        String file = pathFor(type);
                        File mFile = new File(file);
                        if (mFile.exists() && mReportFile.exists() && mFile.length() >= 35) {
                            if (StatAgent.isDebugModeFlag()) {
                                String pathName = "" + type.name();
                            }
                            FileUtils.appendFileContent(mFile.getAbsolutePath(), mReportFile.getAbsolutePath()); //追加到当前文件
                            FileUtils.deleteFile(mFile.getAbsolutePath());
                        } else if (mFile.exists() && mFile.length() >= 35) {
                            StatAgent.isDebugModeFlag();
                            FileUtils.copyFileSafely(mFile.getAbsolutePath(), mReportFile.getAbsolutePath()); //文件直接拓展为当前文件
                            FileUtils.deleteFile(mFile.getAbsolutePath());
                        }
                        // The time is recorded whenever the interval has elapsed, even if the file
                        // was missing or too small, so the interval starts again.
                        TimeCache.recordTime(ReportConfig.getAppContextValue(), type.name());
                    }
                }
            } catch (Exception ex) {
                try {
                    StatAgent.recordEvent(ReportConfig.getAppContextValue(), DeviceInfoUtils.stackTraceToString(ex), "");
                } catch (Exception e) {
                }
            }

            // The report file is merged into the backup line by line. The copy branch runs only if
            // the backup could not be created above.
            if (mReportFile.exists() && mBackupFile.exists() && mReportFile.length() >= 35) {
                StatAgent.isDebugModeFlag();
                mergeFiles(mReportFile.getAbsolutePath(), mBackupFile.getAbsolutePath()); //合并所有缓存项
            } else if (mReportFile.exists() && mReportFile.length() >= 35) {
                StatAgent.isDebugModeFlag();
                FileUtils.copyFileSafely(mReportFile.getAbsolutePath(), mBackupFile.getAbsolutePath()); //文件直接拓展为当前文件
                FileUtils.deleteFile(mReportFile.getAbsolutePath());
            }

            // A backup above ReportConfig.getMaxBackupSize() is deleted whole, not trimmed.
            if (mBackupFile.length() > ReportConfig.getMaxBackupSize()) {//超过上限则删除
                mBackupFile.delete();
            }
            return true;
        }
        return false;
    }

    /**
     * @return 所有日志缓存文件的路径
     */
    private static List listCacheFiles() {
        // Returns absolute paths of the L5 log and of every file in the log directory whose path
        // starts with logPath and contains "_", which are the per-level logs. The list is empty if
        // the directory does not exist, because listFiles returns null.
        List<String> cacheNames = new ArrayList();
        File mRootFile = new File(logPath);
        File dataDir = mRootFile.getParentFile();
        File[] files = dataDir.listFiles();
        if (files != null) {
            for (File f : files) {
                String fileName = f.getAbsolutePath().toLowerCase();
                // The file path is lower-cased and compared with logPath lower-cased, so case
                // differences in the path do not exclude a file.
                if (f.isFile() && (fileName.equalsIgnoreCase(logPath) || (fileName.startsWith(logPath.toLowerCase()) && fileName.contains("_")))) {
                    cacheNames.add(f.getAbsolutePath());
                }
            }
        }
        return cacheNames;
    }

    /**
     * 初始化静态变量
     *
     * @param context 调用的Context
     */
    public static synchronized void init(Context context) {
        // Synchronized, so concurrent first calls build only one instance. Later calls with
        // another Context change nothing.
        if (instance == null) {
            instance = new FileReportCache(context);
        }
    }

    /**
     * @return 根据缓存文件名获取缓存类型
     */
    private static List listCacheTypes() {
        List<StatAgent.UploadLevel> cacheTypes = new ArrayList();
        List<String> cacheNames = listCacheFiles();
        for (String cacheName : cacheNames) {
            try {
                // A file named "<encoded>_X" splits to ["<encoded>","X"], and valueOf("X") gives
                // the level. A name with no "_" is L5.
                String[] names = new java.io.File(cacheName).getName().split("_");
                if (names.length == 1) { // 无后缀即为L5
                    cacheTypes.add(StatAgent.UploadLevel.L5);
                } else {
                    String name = names[1];
                    cacheTypes.add(StatAgent.UploadLevel.valueOf(name));
                }
            } catch (Exception ex) {
                // A suffix that is not an enum constant makes valueOf throw. That file is reported
                // and skipped, so it is never migrated.
                StatAgent.recordEvent(ReportConfig.getAppContextValue(), DeviceInfoUtils.stackTraceToString(ex), "");
            }
        }
        return cacheTypes;
    }

    /**
     * @return 判断当天是否已发送过
     */
    private static boolean hasSentToday(Context context) {
        // True when TimeCache's LastSendDate entry falls on the current day.
        return TimeCache.isSameDay(context, TimeCache.TimeKey.LastSendDate.name());
    }

    /**
     * 加载各级缓存内容和待上报内容，合并产生最终待处理的json数据
     *
     * @param context 调用的Context
     * @return 待上报的数据行
     */
    @Override
    public final List loadBackup(Context context) {
        // Migrates first, so pending logs reach the backup before it is read. The semaphore is
        // held for both steps.
        List data = new ArrayList();
        try {
            fileLock.acquire();

            migrateFiles();

            String fileText = FileUtils.readFileAsString(backupPath);
            // A backup under 35 characters counts as empty. If nothing was sent today and storage
            // is low, a single compressed storage event is returned, so that state is still
            // reported. In every other case the list is empty.
            if (TextUtils.isEmpty(fileText) || fileText.length() < 35) {
                try {
                    if (!hasSentToday(context)) {
                        long storageSize = FileUtils.getAvailableBytes(FileUtils.getExternalStorageDir());
                        if (storageSize > ReportConfig.getMinStorageSize()) {
                            return new ArrayList();
                        } else {
                            String freeSpace = "" + storageSize + ",getMinStorageSize=" + ReportConfig.getMinStorageSize();
                            DeviceInfoUtils.logDebug("QHFile");
                            JSONObject jsonObj = EventJson.buildStorageEvent(context, storageSize); //disk full
                            String encrypt = DeviceInfoUtils.compress(jsonObj.toString());
                            data.add(encrypt + "");
                            return data;
                        }
                    }
                } catch (Exception ex) {
                    if (StatAgent.isDebugModeFlag()) {
                        ex.printStackTrace();
                    }
                }
                return new ArrayList();
            } else {
                // Returns each non-empty backup line as one upload unit, still compressed.
                // removeBackup later matches on these exact strings.
                String[] lines = fileText.split("\n");
                for (int i = 0; i < lines.length; i++) {
                    if (!TextUtils.isEmpty(lines[i])) {
                        data.add(lines[i]);
                    }
                }
                return data;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (fileLock.availablePermits() == 0) {
                fileLock.release();
            }
        }
        // Reached only when acquire is interrupted; the list is then empty.
        return data;
    }

    @Override
    public final void filterHeaders(Context context, EventFlags enableFlags) {
        try {
            fileLock.acquire();
            List<String> cacheFiles = listCacheFiles();
            for (String file : cacheFiles) {
                JSONObject jsonData = readJson(file);
                if (jsonData.has("header")) {
                    JSONObject jsonHeader = jsonData.getJSONObject("header");
                    if (!enableFlags.isFlagSet(3)) {
                        jsonHeader.remove("");
                    }
                    if (!enableFlags.isFlagSet(4)) {
                        jsonHeader.remove("");
                    }
                    if (!enableFlags.isFlagSet(2)) {
                        jsonHeader.remove("");
                    }
                    if (!enableFlags.isFlagSet(13)) {
                        jsonHeader.remove("");
                    }
                    if (!enableFlags.isFlagSet(9)) {
                        jsonHeader.remove("");
                    }
                    if (!enableFlags.isFlagSet(6)) {
                        jsonHeader.remove("");
                    }
                    if (!enableFlags.isFlagSet(10)) {
                        jsonHeader.remove("");
                    }
                    if (!enableFlags.isFlagSet(15)) {
                        jsonHeader.remove("");
                    }
                    if (!enableFlags.isFlagSet(14)) {
                        jsonHeader.remove("");
                    }
                    if (!enableFlags.isFlagSet(7)) {
                        jsonHeader.remove("");
                    }
                    if (!enableFlags.isFlagSet(5)) {
                        jsonHeader.remove("");
                    }
                    if (!enableFlags.isFlagSet(0)) {
                        jsonHeader.remove("");
                    }
                    if (!enableFlags.isFlagSet(1)) {
                        jsonHeader.remove("");
                    }
                    if (!enableFlags.isFlagSet(8)) {
                        jsonHeader.remove("tag");
                    }
                }
                // Runs for every file, even one with no header, so each open record is
                // recompressed and rewritten. An exception from one file stops the loop for the
                // rest.
                replaceLastRecord(file, jsonData);
            }
        } catch (final Exception ex) {
            StatAgent.recordEvent(context, DeviceInfoUtils.stackTraceToString(ex), "");
            ex.printStackTrace();
        } finally {
            if (fileLock.availablePermits() == 0) {
                fileLock.release();
            }
        }
    }

    @Override
    public final void removeBackup(Context context, String text) {
        try {
            fileLock.acquire();
            String fileText = FileUtils.readFileAsString(backupPath);
            // A trailing newline is added so the last line also matches text + "\n". For example,
            // "A\nB\nC" with text "B" becomes "A\nB\nC\n" and then "A\nC\n".
            fileText += "\n";
            if (!fileText.contains(text + "\n")) {
                StatAgent.recordEvent(context, "removeBackupBackage: data not found in file content\n\tat QHFile", "");
            }
            // replace removes every occurrence, so duplicate copies of the line all go. A missing
            // line is only reported; the file is still rewritten.
            fileText = fileText.replace(text + "\n", "");
            fileText = fileText.replace(text, "");
            fileText = fileText.replace("\n\n", "\n");
            FileUtils.writeStringToFile(backupPath, fileText);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (fileLock.availablePermits() == 0) {
                fileLock.release();
            }
        }
    }

    @Override
    public final synchronized void addRecord(final Context context, final String k1, final String k2, final JSONObject data, final StatAgent.UploadLevel uploadMode) {
        try {
            fileLock.acquire();

            String path = pathFor(uploadMode);
            JSONObject jsonData = readJson(path);

            JSONObject obj1 = null;
            JSONArray obj2 = null;
            try {
                if (jsonData.has(k1)) {
                    obj1 = jsonData.getJSONObject(k1);
                } else {
                    obj1 = new JSONObject();
                    jsonData.put(k1, obj1);
                }
                if (obj1.has(k2)) {
                    obj2 = obj1.getJSONArray(k2);
                } else {
                    obj2 = new JSONArray();
                    obj1.put(k2, obj2);
                }
                obj2.put(data);
            } catch (JSONException ex) {
                StatAgent.recordEvent(context, DeviceInfoUtils.stackTraceToString(ex), "");
                ex.printStackTrace();
                ex.toString();
                DeviceInfoUtils.logDebug("QHFile");
            }
            // replaceLastRecord starts a fresh empty record once this line reaches the package
            // size limit, so later calls fill a new line.
            replaceLastRecord(path, jsonData);
        } catch (final Exception ex) {
            StatAgent.recordEvent(context, DeviceInfoUtils.stackTraceToString(ex), "");
            ex.printStackTrace();
        } finally {
            if (fileLock.availablePermits() == 0) {
                fileLock.release();
            }
        }
    }

    @Override
    public final synchronized void mergeRecord(final Context context, final String k1, final JSONObject data, final StatAgent.UploadLevel uploadMode) {
        try {
            fileLock.acquire();

            String path = pathFor(uploadMode);
            JSONObject jsonData = readJson(path);
            JsonUtils.putJsonObject(jsonData, k1, data);

            replaceLastRecord(path, jsonData);
        } catch (final Exception ex) {
            StatAgent.recordEvent(context, DeviceInfoUtils.stackTraceToString(ex), "");
            ex.printStackTrace();
        } finally {
            if (fileLock.availablePermits() == 0) {
                fileLock.release();
            }
        }
    }

    @Override
    public final synchronized void saveHeader(Context context, final JSONObject jsonHeader, long sendFlag, StatAgent.UploadLevel uploadMode) {
        try {
            fileLock.acquire();

            String path = pathFor(uploadMode);
            // Flag 1 writes {header, type:1} as its own line, then an empty-object line. The
            // flagged record stays alone, since mergeRecordInto refuses type 1, and later records
            // go into the fresh empty one.
            if (sendFlag == 1) {//用于独立事件发送
                JSONObject jsonEvent = new JSONObject();
                try {
                    jsonEvent.put("header", jsonHeader);
                    jsonEvent.put("type", sendFlag);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                writeRecord(context, jsonEvent, uploadMode);
                writeRecord(context, new JSONObject(), uploadMode);
            } else {
                //写入日志缓存文件
                JSONObject jsonData = readJson(path);
                try {
                    // If the open record already has a header, a new line with only this header
                    // starts a new record. Otherwise the header is put into the open record. A
                    // type is stored only when sendFlag is positive.
                    if (jsonData.has("header")) {
                        JSONObject jsonEvent = new JSONObject();
                        jsonEvent.put("header", jsonHeader);
                        if (sendFlag > 0) {
                            jsonEvent.put("type", sendFlag);
                        }
                        writeRecord(context, jsonEvent, uploadMode);
                    } else {
                        jsonData.put("header", jsonHeader);
                        if (sendFlag > 0) {
                            jsonData.put("type", sendFlag);
                        }
                        replaceLastRecord(path, jsonData);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    ex.toString();
                    DeviceInfoUtils.logDebug("QHFile");
                }
            }
        } catch (Exception ex) {
            StatAgent.recordEvent(context, DeviceInfoUtils.stackTraceToString(ex), "");
            ex.printStackTrace();
        } finally {
            if (fileLock.availablePermits() == 0) {
                fileLock.release();
            }
        }
    }

    @Override
    public final void removeKey(Context context, String name) {
        try {
            fileLock.acquire();
            List<String> cacheFiles = listCacheFiles();
            for (String file : cacheFiles) {
                JSONObject jsonData = readJson(file);
                if (jsonData.has(name)) {
                    jsonData.remove(name);
                    replaceLastRecord(file, jsonData);
                }
            }
        } catch (final Exception ex) {
            StatAgent.recordEvent(context, DeviceInfoUtils.stackTraceToString(ex), "");
            ex.printStackTrace();
        } finally {
            if (fileLock.availablePermits() == 0) {
                fileLock.release();
            }
        }
    }

    @Override
    public final boolean canReport(Context context) {
        String backupPathStr = backupPath;
        if (TextUtils.isEmpty(backupPathStr)) {
            return true;
        }
        String logPathStr = logPath;
        if (TextUtils.isEmpty(logPathStr)) {
            return true;
        }
        File file = new File(backupPathStr);
        File logFile = new File(logPathStr);

        // length() is 0 for a missing file, so this returns false whenever the backup or the L5
        // log holds more than 35 bytes. Suffixed level logs are not checked.
        if ((file.exists() || logFile.exists()) && (file.length() > 35 || logFile.length() > 35)) {
            return false;
        } else {
            try {
                // With little pending data, the result is true if something was already sent
                // today. Otherwise it is true only when storage is above the minimum.
                if (!hasSentToday(context)) {
                    long storageSize = FileUtils.getAvailableBytes(FileUtils.getExternalStorageDir());
                    if (storageSize > ReportConfig.getMinStorageSize()) {
                        return true;
                    } else {
                        String freeSpace = "" + storageSize + ",getMinStorageSize=" + ReportConfig.getMinStorageSize();
                        DeviceInfoUtils.logDebug("QHFile");
                        return false;
                    }
                }
            } catch (Exception ex) {
                if (StatAgent.isDebugModeFlag()) {
                    ex.printStackTrace();
                }
            }
            return true;
        }
    }
}
