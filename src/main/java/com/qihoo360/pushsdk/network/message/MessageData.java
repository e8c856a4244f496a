/*
 * A Parcelable holder for one push message that writes id, app, length and content to a Parcel and
 * rebuilds them through CREATOR.
 */
package com.qihoo360.pushsdk.network.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One message of a push data frame: its id, the app id it is for, and its payload.
 */
public class MessageData implements Parcelable {

    public int id;
    public String app;
    public int length;
    public byte[] content;

    public MessageData() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later field.
     */
    protected MessageData(Parcel in) {
        id = in.readInt();
        app = in.readString();
        length = in.readInt();
        content = in.createByteArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(app);
        dest.writeInt(length);
        dest.writeByteArray(content);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild MessageData objects and arrays from a Parcel.
     */
    public static final Creator<MessageData> CREATOR = new Creator<MessageData>() {
        @Override
        public MessageData createFromParcel(Parcel in) {
            return new MessageData(in);
        }

        @Override
        public MessageData[] newArray(int size) {
            return new MessageData[size];
        }
    };
}
