package com.zallerio.auto_bill.model;

/**
 * Plain public record for one bill. No field is validated here.
 */
public class BillInfo {
    public String amount; // 金额
    public String assetId; // 账户id
    public String billId; // 流水id
    public long billTime; // 账单时间
    public String bookId; // 账本id
    public String budgetId; // 预算id
    public String categoryId; // 分类id
    public String categoryImgUrl; //分类图标
    public String categoryName; // 分类名
    public String categoryType; // 流水类型
    public long createTime; // 创建时间
    public String remark; // 备注
    public long updateTime; // 修改时间
    public String message;
    public String platform;
    public String platformBillId;
    /**
     * Starts at 0, so new records count as not uploaded.
     */
    public int hasUpload = 0; // 是否已上传
}
