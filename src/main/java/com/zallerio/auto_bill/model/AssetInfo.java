/*
 * Mutable data holder for one asset account, with string ids and amounts, integer type codes and
 * long timestamps.
 */
package com.zallerio.auto_bill.model;

public class AssetInfo {
    public String assetAmount;
    public String assetIcon;
    public String assetId;
    public String assetName;
    public int assetProps;
    public int assetType;
    public String bookId;
    public long createTime;
    public String mark;
    public String remainAccount;
    public long updateTime;
}
