/*
 * Holds two strings for one trade-list entry and flattens them to a Parcel, productCode first and
 * productName second.
 */
package com.raltavel.natives.aim.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a product's trade list on the "my finance" page. Parcelable, since the list is
 * handed to MyFinanceProductFragment in a Bundle ("infos").
 */
public class MyFinanceProductInfo implements Parcelable {

    /**
     * Both fields stay null until set; the Parcel string calls write null and read it back as
     * null.
     */
    private String productCode;
    private String productName;

    public MyFinanceProductInfo(){
    }

    /**
     * Reads productCode, then productName, matching writeToParcel; swapping either side alone
     * would swap the two values after a round trip.
     */
    protected MyFinanceProductInfo(Parcel in) {
        productCode = in.readString();
        productName = in.readString();
    }

    /**
     * Android resolves this static field by name when rebuilding the list from a Bundle.
     */
    public static final Creator<MyFinanceProductInfo> CREATOR = new Creator<MyFinanceProductInfo>() {
        @Override
        public MyFinanceProductInfo createFromParcel(Parcel in) {
            return new MyFinanceProductInfo(in);
        }

        @Override
        public MyFinanceProductInfo[] newArray(int size) {
            return new MyFinanceProductInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are carried.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productCode);
        dest.writeString(productName);
    }

    /** Date-time of the entry, e.g. "2016-01-02T10:00:00". */
    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    /** Amount of the entry. */
    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }
}
