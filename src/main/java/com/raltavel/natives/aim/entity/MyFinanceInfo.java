/*
 * Keeps seven strings for one investment row and moves them through a Parcel in one fixed order:
 * productName, startDate, endDate, yieldRate, status, bankName, remark. Every field is a String,
 * so numbers and dates pass through exactly as received, with no parsing or formatting here. An
 * unset field stays null and is written as null.
 */
package com.raltavel.natives.aim.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One investment of the "my finance" list. Parcelable, since the list is handed to
 * MyFinanceFragment in a Bundle ("financeInfos"). The javadoc of each getter says what the
 * row shows with it.
 */
public class MyFinanceInfo implements Parcelable {

    /**
     * All fields are null until a setter runs; the no-argument constructor sets nothing.
     */
    private String productName;
    private String startDate;
    private String endDate;
    private String yieldRate;
    private String status;
    private String bankName;
    private String remark;

    public MyFinanceInfo(){
    }

    /**
     * Reads fields in the order writeToParcel wrote them. A Parcel has no field names, so
     * reordering either side alone would, for example, put the endDate value into startDate.
     */
    protected MyFinanceInfo(Parcel in) {
        productName = in.readString();
        startDate = in.readString();
        endDate = in.readString();
        yieldRate = in.readString();
        status = in.readString();
        bankName = in.readString();
        remark = in.readString();
    }

    /**
     * Android looks up this static CREATOR by name to unpack instances from a Bundle.
     */
    public static final Creator<MyFinanceInfo> CREATOR = new Creator<MyFinanceInfo>() {
        @Override
        public MyFinanceInfo createFromParcel(Parcel in) {
            return new MyFinanceInfo(in);
        }

        @Override
        public MyFinanceInfo[] newArray(int size) {
            return new MyFinanceInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are carried.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Seven writeString calls; their order is the contract shared with the Parcel constructor.
        dest.writeString(productName);
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeString(yieldRate);
        dest.writeString(status);
        dest.writeString(bankName);
        dest.writeString(remark);
    }

    /** Product name. */
    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    /** Date-time of the last update, e.g. "2016-01-02T10:00:00". */
    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    /** Invested amount. */
    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    /** Earned benefit. */
    public String getYieldRate() {
        return yieldRate;
    }

    public void setYieldRate(String yieldRate) {
        this.yieldRate = yieldRate;
    }

    /** Period in days (the row appends the day unit). */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** Yearly rate. */
    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    /** Due date, shown in the due-time line. */
    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
