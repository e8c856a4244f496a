package com.qihoo.sdk.report.common;

import android.content.Context;

import com.qihoo.sdk.report.event.EventRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The JSON of one event record, in the style of the page records: name, label, the count under
 * type, the time in milliseconds, the duration when there is one, and the extras as an object.
 */
public final class EventJson {

    public static JSONObject create(EventRecord record) throws JSONException {
        JSONObject json = event(record.getName(), record.getPage(), record.getType(), record.getTimestamp());
        if (record.getDuration() != null) {
            json.put("duration", record.getDuration().longValue());
        }
        if (record.getExtras() != null) {
            JSONObject extras = new JSONObject();
            for (Object entry : record.getExtras().entrySet()) {
                Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
                extras.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
            json.put("extras", extras);
        }
        return json;
    }

    /** An error record: name is the stack trace, label where it came from. */
    public static JSONObject create(String name, Context context, String label) throws JSONException {
        return event(name, label, 1, System.currentTimeMillis());
    }

    /** A whole upload body telling that the storage has only freeBytes left. */
    public static JSONObject buildStorageEvent(Context context, long freeBytes) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("event", new JSONArray().put(event("storage", String.valueOf(freeBytes), 1, System.currentTimeMillis())));
        return body;
    }

    private static JSONObject event(String name, String label, int count, long time) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("label", label);
        json.put("type", count);
        json.put("time", time);
        return json;
    }
}
