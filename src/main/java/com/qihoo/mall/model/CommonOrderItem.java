/*
 * Carries an order head between screens as a Parcelable. writeToParcel writes the five fields in
 * declaration order, and CREATOR rebuilds the item through the Parcel constructor, which reads
 * them back in that same order and passes them to the main constructor.
 */
package com.qihoo.mall.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The order head that the tracking screen shows: id, order number, status text, order time in
 * seconds and express number.
 */
public class CommonOrderItem implements Parcelable {

    public String id;
    public String orderId;
    public String status;
    public long time;
    public String expressNo;

    public CommonOrderItem(String id, String orderId, String status, long time, String expressNo) {
        this.id = id;
        this.orderId = orderId;
        this.status = status;
        this.time = time;
        this.expressNo = expressNo;
    }

    protected CommonOrderItem(Parcel in) {
        // Java evaluates arguments left to right, so the reads run string, string, string, long,
        // string, matching writeToParcel; reordering either side shifts every later field.
        this(in.readString(), in.readString(), in.readString(), in.readLong(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(orderId);
        dest.writeString(status);
        dest.writeLong(time);
        dest.writeString(expressNo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CommonOrderItem> CREATOR = new Creator<CommonOrderItem>() {
        @Override
        public CommonOrderItem createFromParcel(Parcel in) {
            return new CommonOrderItem(in);
        }

        @Override
        public CommonOrderItem[] newArray(int size) {
            return new CommonOrderItem[size];
        }
    };
}
