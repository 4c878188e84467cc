/*
 * Mutable holder for one product's detail, set field by field and read back through getters; there
 * is no validation or derived value, so a getter returns whatever its setter last stored. Order
 * limits are doubles, while the available and raised totals stay the strings they arrived as.
 */
package com.raltavel.natives.aim.entity;

import java.util.ArrayList;

/**
 * Plain product holder, filled from the product JSON; each field carries the JSON field of the
 * same name. Strings may be null and numbers read 0 until set.
 */
public class BuyMentDetailEntity {

    private String prodCodeId;
    private String prodName;
    private String prodCompanyName;
    private String expectYearReturn;
    /**
     * Primitive, so a product whose period was never set reads 0 days rather than null.
     */
    private int prodPeriod;
    /**
     * Both limits are doubles, so a fractional value such as 0.5 is kept; each reads 0.0 until
     * set.
     */
    private double minApplyAmount;
    private double minAddAmount;
    /**
     * Kept as a String, unlike the order limits, so nothing here parses it and its text is
     * preserved exactly.
     */
    private String availableAmount;
    private String maxRaisedAmount;
    private String investCount;
    /**
     * Primitive int, so 0 stands both for nothing raised yet and for never set; the two cannot be
     * told apart.
     */
    private int quotaProgress;
    private String productSecurity;
    /**
     * Holds the list passed to setSpecs by reference, not a copy, so a change made through
     * getSpecs is also seen by whoever passed the list in.
     */
    private ArrayList<ProductTagInfo> specs;

    /**
     * Leaves every field at its default (null, 0 or 0.0) so the object can be filled through the
     * setters.
     */
    public BuyMentDetailEntity(){
    }

    /** The product id sent as "productId". */
    public String getProdCodeId() {
        return prodCodeId;
    }

    public void setProdCodeId(String prodCodeId) {
        this.prodCodeId = prodCodeId;
    }

    public String getProdName() {
        return prodName;
    }

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }

    public void setProdCompanyName(String prodCompanyName) {
        this.prodCompanyName = prodCompanyName;
    }

    /** Yearly rate as a one-decimal string, e.g. "8.5". */
    public String getExpectYearReturn() {
        return expectYearReturn;
    }

    public void setExpectYearReturn(String expectYearReturn) {
        this.expectYearReturn = expectYearReturn;
    }

    /** Period in days. */
    public int getProdPeriod() {
        return prodPeriod;
    }

    public void setProdPeriod(int prodPeriod) {
        this.prodPeriod = prodPeriod;
    }

    /** Smallest amount an order may have. */
    public double getMinApplyAmount() {
        return minApplyAmount;
    }

    public void setMinApplyAmount(double minApplyAmount) {
        this.minApplyAmount = minApplyAmount;
    }

    /** Step above the smallest amount. */
    public double getMinAddAmount() {
        return minAddAmount;
    }

    public void setMinAddAmount(double minAddAmount) {
        this.minAddAmount = minAddAmount;
    }

    /** Amount still open for orders, as received. */
    public String getAvailableAmount() {
        return availableAmount;
    }

    public void setAvailableAmount(String availableAmount) {
        this.availableAmount = availableAmount;
    }

    /** Total amount the product raises, as received. */
    public String getMaxRaisedAmount() {
        return maxRaisedAmount;
    }

    public void setMaxRaisedAmount(String maxRaisedAmount) {
        this.maxRaisedAmount = maxRaisedAmount;
    }

    /** Number of investors so far. */
    public String getInvestCount() {
        return investCount;
    }

    public void setInvestCount(String investCount) {
        this.investCount = investCount;
    }

    /** Percent of the amount already raised. */
    public int getQuotaProgress() {
        return quotaProgress;
    }

    public void setQuotaProgress(int quotaProgress) {
        this.quotaProgress = quotaProgress;
    }

    public void setProductSecurity(String productSecurity) {
        this.productSecurity = productSecurity;
    }

    /** Detail sections of the product, null when the reply had none. */
    public ArrayList<ProductTagInfo> getSpecs() {
        return specs;
    }

    public void setSpecs(ArrayList<ProductTagInfo> specs) {
        this.specs = specs;
    }
}
