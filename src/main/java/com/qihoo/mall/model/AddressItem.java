package com.qihoo.mall.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A delivery address, or one area record (province, city or district) of the local area database,
 * where id, name and the code of its level are set.
 * addressType 0 means the area is given by the codes, 1 by the names.
 */
public class AddressItem implements Parcelable {

    public int id;
    /** The receiver's name, or the area's name for an area record. */
    public String name;
    public String mobile;
    public String postcode;
    /** The street part that the user types. */
    public String detail;
    /** The whole address as shown: the area text and the detail. */
    public String address;
    public int provinceCode;
    public int cityCode;
    public int districtCode;
    public String provinceName;
    public String cityName;
    public String districtName;
    public int addressType;
    public boolean isDefault;
    public int canModify;

    public AddressItem() {
    }

    /** An address as the server sends it: the area as codes under province, city and county. */
    public AddressItem(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("realname");
        mobile = json.optString("mobile");
        postcode = json.optString("postcode");
        detail = json.optString("detail");
        address = json.optString("address");
        provinceCode = json.optInt("province");
        cityCode = json.optInt("city");
        districtCode = json.optInt("county");
    }

    protected AddressItem(Parcel in) {
        id = in.readInt();
        name = in.readString();
        mobile = in.readString();
        postcode = in.readString();
        detail = in.readString();
        address = in.readString();
        provinceCode = in.readInt();
        cityCode = in.readInt();
        districtCode = in.readInt();
        provinceName = in.readString();
        cityName = in.readString();
        districtName = in.readString();
        addressType = in.readInt();
        isDefault = in.readInt() == 1;
        canModify = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(mobile);
        dest.writeString(postcode);
        dest.writeString(detail);
        dest.writeString(address);
        dest.writeInt(provinceCode);
        dest.writeInt(cityCode);
        dest.writeInt(districtCode);
        dest.writeString(provinceName);
        dest.writeString(cityName);
        dest.writeString(districtName);
        dest.writeInt(addressType);
        dest.writeInt(isDefault ? 1 : 0);
        dest.writeInt(canModify);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AddressItem> CREATOR = new Creator<AddressItem>() {
        @Override
        public AddressItem createFromParcel(Parcel in) {
            return new AddressItem(in);
        }

        @Override
        public AddressItem[] newArray(int size) {
            return new AddressItem[size];
        }
    };
}
