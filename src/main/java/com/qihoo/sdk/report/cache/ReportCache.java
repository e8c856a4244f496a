/*
 * Operations the reporting code needs from a record store: adding or merging into the open record
 * per upload level, saving headers, filtering or removing keys, loading pending upload lines,
 * removing a sent line, and deciding whether to report; FileReportCache implements it.
 */
package com.qihoo.sdk.report.cache;

import android.content.Context;

import com.qihoo.sdk.report.StatAgent;
import com.qihoo.sdk.report.config.EventFlags;

import java.util.List;

import org.json.JSONObject;

/**
 * @description: 缓存文件操作统一接口，子类实现细节
 */
public interface ReportCache {
    List loadBackup(Context context);

    void filterHeaders(Context context, EventFlags eventFlags);

    void removeBackup(Context context, String data);

    void addRecord(Context context, String key1, String key2, JSONObject jsonData, StatAgent.UploadLevel uploadMode);

    void mergeRecord(Context context, String key, JSONObject jsonData, StatAgent.UploadLevel uploadMode);

    void saveHeader(Context context, JSONObject jsonHeader, long sendFlag, StatAgent.UploadLevel uploadMode);

    void removeKey(Context context, String key);

    boolean canReport(Context context);
}
