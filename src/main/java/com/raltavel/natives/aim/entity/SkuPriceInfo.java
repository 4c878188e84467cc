/*
 * Holds one bill row and defines value equality over all three fields, so duplicate rows can be
 * found through equals, for example in a set or a contains check.
 */
package com.raltavel.natives.aim.entity;

/**
 * One row of the bill (trade journal). Two rows are equal when amount, createdAt and tradeType
 * are, so a page asked for again adds no row twice.
 */
public class SkuPriceInfo {

    private String amount;
    private String createdAt;
    private int tradeType;

    public SkuPriceInfo(){
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /** Picks the row's icon: 0 transfer, 1 deposit, 2 withdraw, ... */
    public int getTradeType() {
        return tradeType;
    }

    public void setTradeType(int tradeType) {
        this.tradeType = tradeType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also rejects null, so equals(null) returns false without a separate check.
        if (!(o instanceof SkuPriceInfo)) {
            return false;
        }
        SkuPriceInfo other = (SkuPriceInfo) o;
        // Null-tolerant comparison: two null amounts count as equal, but a null and a non-null do
        // not.
        return tradeType == other.tradeType
                && (amount == null ? other.amount == null : amount.equals(other.amount))
                && (createdAt == null ? other.createdAt == null : createdAt.equals(other.createdAt));
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, counting null as 0, so equal rows
        // always hash alike. For example, with both strings null and tradeType 2, the result is
        // (0*31+0)*31+2 = 2.
        int result = amount != null ? amount.hashCode() : 0;
        result = 31 * result + (createdAt != null ? createdAt.hashCode() : 0);
        result = 31 * result + tradeType;
        return result;
    }
}
