/*
 * Holds one decoded server message: its short type code, a string property map filled through
 * putProperty, and an ordered list of MessageData records appended through addData. MessageReader
 * creates and fills it, and callers read it back through the getters.
 */
package com.qihoo360.pushsdk.network.message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class InboundMessage {
    private Map<String, String> properties = new HashMap<>();
    private final List<MessageData> dataList = new ArrayList<>();
    private final short type;

    public InboundMessage(short type) {
        this.type = type;
    }

    public final String getProperty(String name) {
        return this.properties.get(name);
    }

    public final short getType() {
        return this.type;
    }

    protected final void addData(MessageData data) {
        this.dataList.add(data);
    }

    public final void putProperty(String name, String value) {
        this.properties.put(name, value);
    }

    public final List<MessageData> getDataList() {
        return this.dataList;
    }
}
