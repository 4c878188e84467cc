/*
 * Carries one coupon's ten fields, nine strings plus the int status, and flattens them to and from
 * a Parcel. The Parcel constructor and writeToParcel walk the fields in one fixed order, with
 * status fourth and written as an int. Reading is positional, so both lists must change together.
 * The summary field has no getter of its own name; getRuleDesc returns it.
 */
package com.raltavel.natives.aim.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One experience coupon or red packet as the coupon lists receive it. Parcelable, since the lists
 * are handed to their pages in a Bundle. Strings may be null and status reads 0 until set.
 */
public class ExpInfo implements Parcelable {

    private String couponId;
    private String couponCode;
    private String amount;
    /**
     * Primitive, so a coupon whose status was never set reads 0.
     */
    private int status;
    private String validFrom;
    private String validThru;
    private String expectProfit;
    /**
     * Amount-like values stay as unparsed text, like amount and expectProfit.
     */
    private String minInvestAmount;
    private String productNames;
    private String summary;

    public ExpInfo(){
    }

    /**
     * Mirrors writeToParcel. A mismatch in order or type, such as reading status with readString,
     * would misalign every field after it.
     */
    protected ExpInfo(Parcel in) {
        couponId = in.readString();
        couponCode = in.readString();
        amount = in.readString();
        status = in.readInt();
        validFrom = in.readString();
        validThru = in.readString();
        expectProfit = in.readString();
        minInvestAmount = in.readString();
        productNames = in.readString();
        summary = in.readString();
    }

    /**
     * The Android runtime looks up this field by name to rebuild ExpInfo objects from a Parcel or
     * Bundle.
     */
    public static final Creator<ExpInfo> CREATOR = new Creator<ExpInfo>() {
        @Override
        public ExpInfo createFromParcel(Parcel in) {
            return new ExpInfo(in);
        }

        @Override
        public ExpInfo[] newArray(int size) {
            return new ExpInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because none of the fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(couponId);
        dest.writeString(couponCode);
        dest.writeString(amount);
        // Written with writeInt to match readInt in the Parcel constructor; it is the only
        // non-string field.
        dest.writeInt(status);
        dest.writeString(validFrom);
        dest.writeString(validThru);
        dest.writeString(expectProfit);
        dest.writeString(minInvestAmount);
        dest.writeString(productNames);
        dest.writeString(summary);
    }

    public String getCouponId() {
        return couponId;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    /** 0 unused, 1 used, 2 expired. */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public String getValidThru() {
        return validThru;
    }

    public void setValidThru(String validThru) {
        this.validThru = validThru;
    }

    public String getExpectProfit() {
        return expectProfit;
    }

    public void setExpectProfit(String expectProfit) {
        this.expectProfit = expectProfit;
    }

    public String getMinInvestAmount() {
        return minInvestAmount;
    }

    public void setMinInvestAmount(String minInvestAmount) {
        this.minInvestAmount = minInvestAmount;
    }

    /** Names of the products the coupon can be used for (products[].prodName). */
    public String getProductNames() {
        return productNames;
    }

    public void setProductNames(String productNames) {
        this.productNames = productNames;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /** Rule text: the reply's summary. */
    public String getRuleDesc() {
        return summary;
    }
}
