/*
 * Holds one product row with eleven fields. The constructor sets them, and nothing changes them
 * afterwards because there are no setters. The same fields cross a Parcel in constructor order
 * using readString, readInt and readDouble, and each read must match its write in both position
 * and type. equals and hashCode are not overridden, so two rows with the same prodCodeId are still
 * different objects.
 */
package com.raltavel.natives.aim.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One product row of the product lists, filled once through the constructor from the product
 * JSON. Parcelable, since the lists hand products to their pages in a Bundle. Equality is the
 * default identity: the same instances come back from the same Bundle.
 */
public class ProductDetailInfo implements Parcelable {

    private String prodCodeId;
    private String prodName;
    private int riskLevel;
    private int prodPeriod;
    private int prodTermType;
    private String expectYearReturn;
    /**
     * Held as an int here, whereas BuyMentDetailEntity keeps the same-named value as a double;
     * this field cannot store a fractional amount.
     */
    private int minApplyAmount;
    /**
     * The only double field; it goes through writeDouble and readDouble, while the other numbers
     * use int calls.
     */
    private double availableAmount;
    private int quotaProgress;
    private int prodStatus;
    private String maxRaisedAmount;

    /**
     * Argument order follows the Parcel order. Adding a new field at the same place here, in the
     * Parcel constructor and in writeToParcel keeps the three consistent.
     */
    public ProductDetailInfo(String prodCodeId, String prodName, int riskLevel, int prodPeriod,
            int prodTermType, String expectYearReturn, int minApplyAmount, double availableAmount,
            int quotaProgress, int prodStatus, String maxRaisedAmount) {
        this.prodCodeId = prodCodeId;
        this.prodName = prodName;
        this.riskLevel = riskLevel;
        this.prodPeriod = prodPeriod;
        this.prodTermType = prodTermType;
        this.expectYearReturn = expectYearReturn;
        this.minApplyAmount = minApplyAmount;
        this.availableAmount = availableAmount;
        this.quotaProgress = quotaProgress;
        this.prodStatus = prodStatus;
        this.maxRaisedAmount = maxRaisedAmount;
    }

    /**
     * Reads strings, ints and one double in the exact sequence writeToParcel writes them; reading
     * availableAmount as an int instead would shift every later value.
     */
    protected ProductDetailInfo(Parcel in) {
        prodCodeId = in.readString();
        prodName = in.readString();
        riskLevel = in.readInt();
        prodPeriod = in.readInt();
        prodTermType = in.readInt();
        expectYearReturn = in.readString();
        minApplyAmount = in.readInt();
        availableAmount = in.readDouble();
        quotaProgress = in.readInt();
        prodStatus = in.readInt();
        maxRaisedAmount = in.readString();
    }

    /**
     * Android finds this CREATOR by name when unpacking a product from a Bundle.
     */
    public static final Creator<ProductDetailInfo> CREATOR = new Creator<ProductDetailInfo>() {
        @Override
        public ProductDetailInfo createFromParcel(Parcel in) {
            return new ProductDetailInfo(in);
        }

        @Override
        public ProductDetailInfo[] newArray(int size) {
            return new ProductDetailInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(prodCodeId);
        dest.writeString(prodName);
        dest.writeInt(riskLevel);
        dest.writeInt(prodPeriod);
        dest.writeInt(prodTermType);
        dest.writeString(expectYearReturn);
        dest.writeInt(minApplyAmount);
        dest.writeDouble(availableAmount);
        dest.writeInt(quotaProgress);
        dest.writeInt(prodStatus);
        dest.writeString(maxRaisedAmount);
    }

    /** The product id sent as "productId". */
    public String getProdCodeId() {
        return prodCodeId;
    }

    public String getProdName() {
        return prodName;
    }

    public int getRiskLevel() {
        return riskLevel;
    }

    /** Period in days. */
    public int getProdPeriod() {
        return prodPeriod;
    }

    /** Term type 0 to 3, the period tab of the product. */
    public int getProdTermType() {
        return prodTermType;
    }

    public String getExpectYearReturn() {
        return expectYearReturn;
    }

    public int getMinApplyAmount() {
        return minApplyAmount;
    }

    public int getQuotaProgress() {
        return quotaProgress;
    }

    /** 1 = on sale. */
    public int getProdStatus() {
        return prodStatus;
    }

    public String getMaxRaisedAmount() {
        return maxRaisedAmount;
    }
}
