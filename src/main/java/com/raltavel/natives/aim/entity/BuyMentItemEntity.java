/*
 * Holds one purchase record as four strings and moves it across a Parcel. writeToParcel and the
 * Parcel constructor must handle the fields in the same order (maskedUsername, entrustAmount,
 * date, time), because a Parcel is read by position and not by name.
 */
package com.raltavel.natives.aim.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One purchase record of a product: who bought, when and how much. Parcelable, since a list of
 * them is handed to ProductBuymentFragment in a Bundle ("bmies").
 */
public class BuyMentItemEntity implements Parcelable {

    private String maskedUsername;
    private String entrustAmount;
    private String date;
    private String time;

    public BuyMentItemEntity(){
    }

    /**
     * Reads back in exactly the order writeToParcel wrote; a new field must go in at the same
     * position in both places, or every later field shifts.
     */
    protected BuyMentItemEntity(Parcel in) {
        maskedUsername = in.readString();
        entrustAmount = in.readString();
        date = in.readString();
        time = in.readString();
    }

    /**
     * Android finds this static field by name to rebuild instances when a Bundle is unpacked;
     * newArray backs typed array creation.
     */
    public static final Creator<BuyMentItemEntity> CREATOR = new Creator<BuyMentItemEntity>() {
        @Override
        public BuyMentItemEntity createFromParcel(Parcel in) {
            return new BuyMentItemEntity(in);
        }

        @Override
        public BuyMentItemEntity[] newArray(int size) {
            return new BuyMentItemEntity[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because the object carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(maskedUsername);
        dest.writeString(entrustAmount);
        dest.writeString(date);
        dest.writeString(time);
    }

    public String getMaskedUsername() {
        return maskedUsername;
    }

    public void setMaskedUsername(String maskedUsername) {
        this.maskedUsername = maskedUsername;
    }

    public String getEntrustAmount() {
        return entrustAmount;
    }

    public void setEntrustAmount(String entrustAmount) {
        this.entrustAmount = entrustAmount;
    }

    /** Date part of createdAt (before the "T"). */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /** Time part of createdAt (after the "T"). */
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
