/*
 * Stores one points-history entry, a signed int and two strings, and round-trips it through a
 * Parcel with the int first.
 */
package com.raltavel.natives.aim.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the points history. Parcelable, since the history tabs get their lists in a
 * Bundle. Strings may be null and deltaAmount reads 0 until set.
 */
public class PointInfo implements Parcelable {

    /**
     * Signed int, so a spend keeps its minus sign, for example -50; 0 is also what an unset entry
     * reads.
     */
    private int deltaAmount;
    private String createdAt;
    private String subject;

    public PointInfo(){
    }

    /**
     * The order readInt, readString, readString must match writeToParcel exactly, since Parcel
     * data is positional.
     */
    protected PointInfo(Parcel in) {
        deltaAmount = in.readInt();
        createdAt = in.readString();
        subject = in.readString();
    }

    /**
     * The Android runtime finds this static CREATOR by name to unpack entries from a Bundle.
     */
    public static final Creator<PointInfo> CREATOR = new Creator<PointInfo>() {
        @Override
        public PointInfo createFromParcel(Parcel in) {
            return new PointInfo(in);
        }

        @Override
        public PointInfo[] newArray(int size) {
            return new PointInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are inside.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(deltaAmount);
        dest.writeString(createdAt);
        dest.writeString(subject);
    }

    /** Points gained (positive) or spent (negative). */
    public int getDeltaAmount() {
        return deltaAmount;
    }

    public void setDeltaAmount(int deltaAmount) {
        this.deltaAmount = deltaAmount;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
