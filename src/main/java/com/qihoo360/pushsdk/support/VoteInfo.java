package com.qihoo360.pushsdk.support;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The votes an app got in the election of the app that keeps the push connection: their sum and
 * count, and whether it stands as a candidate.
 */
public final class VoteInfo implements Parcelable {
    public String packageName;
    public int voteSum;
    public int voteCount;
    public boolean candidate;

    public VoteInfo(String packageName, int vote) {
        this.packageName = packageName;
        this.voteSum = vote;
        this.voteCount = 1;
        this.candidate = true;
    }

    private VoteInfo(Parcel in) {
        packageName = in.readString();
        voteSum = in.readInt();
        voteCount = in.readInt();
        candidate = in.readInt() == 1;
    }

    /** The mean vote. */
    public int score() {
        return voteCount == 0 ? 0 : voteSum / voteCount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(voteSum);
        dest.writeInt(voteCount);
        dest.writeInt(candidate ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VoteInfo> CREATOR = new Creator<VoteInfo>() {
        @Override
        public VoteInfo createFromParcel(Parcel in) {
            return new VoteInfo(in);
        }

        @Override
        public VoteInfo[] newArray(int size) {
            return new VoteInfo[size];
        }
    };
}
