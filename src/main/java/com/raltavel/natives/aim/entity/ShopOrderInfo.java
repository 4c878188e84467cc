/*
 * Mutable holder of four strings for one bank row, each with a plain getter and setter and nothing
 * derived.
 */
package com.raltavel.natives.aim.entity;

/**
 * One bank of the bank picker (BankListAdapter). The screen reads it under these names; the
 * javadoc of each getter says what it holds.
 */
public class ShopOrderInfo {

    /**
     * All four fields are Strings and stay null until set. The limits are never parsed, so their
     * text is kept exactly as stored; for example, "0.00" stays distinct from "0".
     */
    private String title;
    private String status;
    private String remark;
    private String createTime;

    public ShopOrderInfo(){
    }

    /** Bank code (bankNo); picks the icon and identifies the row. */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Bank name. */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** Daily limit; "0.00" means no limit. */
    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /** Single-payment limit; "0.00" means no limit. */
    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
