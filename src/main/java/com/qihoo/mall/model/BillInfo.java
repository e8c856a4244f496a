/*
 * Carries an invoice type and content, filled from JSON or given directly, and passes between
 * Android components as a Parcelable; writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.qihoo.mall.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 发票
 */
public class BillInfo implements Parcelable {

    // 发票类型
    public int billType = 0;
    public String billContent;

    public BillInfo() {
    }

    public BillInfo(int type, String content) {
        billType = type;
        billContent = content;
    }

    public BillInfo(JSONObject json) {
        // Missing keys give type 0 and empty content.
        billType = json.optInt("bill_type");
        billContent = json.optString("bill_content");
    }

    /**
     * Reads in the order writeToParcel writes, the int first and then the string; changing one
     * side without the other corrupts both fields.
     */
    public BillInfo(Parcel in) {
        billType = in.readInt();
        billContent = in.readString();
    }

    public static final Parcelable.Creator<BillInfo> CREATOR = new Parcelable.Creator<BillInfo>() {
        @Override
        public BillInfo createFromParcel(Parcel in) {
            return new BillInfo(in);
        }

        @Override
        public BillInfo[] newArray(int size) {
            return new BillInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(billType);
        dest.writeString(billContent);
    }
}
