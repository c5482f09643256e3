/*
 * Extracts one payment record from an accessibility node tree and passes its amount, order name,
 * time and transaction id to sendFlutter under source "unionPay". After lookForAll(root), the
 * inherited allInfos list is read in one of two ways. On a bill-detail page, whose first two
 * entries are "返回" and "账单详情", values are read by fixed position. On a page showing "支付成功", "付款方式"
 * and "完成", they are read relative to those label texts.
 */
package com.zallerio.auto_bill.bill_type;

import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import com.zallerio.auto_bill.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 银联
 */
public class UnionPayBill extends BaseBill {

    /**
     * Shared by all instances. It is set after a send and cleared when a parse finds no amount or
     * throws; while it is set, later bills are dropped.
     */
    static boolean hasFindBill = false;

    @Override
    String getSource() {
        return "unionPay";
    }

    /**
     * Any exception, such as an index past the end of allInfos or a non-numeric amount, is caught,
     * clears hasFindBill and sends nothing.
     */
    public void parserUnionPayBill(final AccessibilityNodeInfo root) {
        try {
            lookForAll(root);
            allInfos.forEach(item -> Log.i("xiaoxiao----", item));
            if (allInfos == null || allInfos.size() == 0) {
                return;
            }

            String amount = "";
            String orderName = "";
            String payTime = "";
            String transactionId = "";
            if (allInfos.size() >= 3 && "账单详情".equals(allInfos.get(1)) && "返回".equals(allInfos.get(0))) { // 账单
                // With "汇率" present, the amount is bracketed, e.g. "(¥12.50)" becomes "12.50", and
                // its sign comes from the entry just before it.
                if (!Utils.isEmpty(getTextWithInfo("汇率"))) {
                    // A "退款发起" entry shifts the name, sign and amount one position later.
                    if (!Utils.isEmpty(getTextWithInfo("退款发起"))) {
                        orderName = allInfos.get(4);
                        amount = allInfos.get(6).replace("(¥", "").replace(")", "");
                        if (allInfos.get(5).startsWith("-")) {
                            amount = "-" + amount;
                        }
                    } else {
                        orderName = allInfos.get(3);
                        amount = allInfos.get(5).replace("(¥", "").replace(")", "");
                        if (allInfos.get(4).startsWith("-")) {
                            amount = "-" + amount;
                        }
                    }
                    payTime = allInfos.get(getTextIndex("订单时间") + 1);
                } else if (!Utils.isEmpty(getTextWithInfo("退款发起"))) {
                    orderName = allInfos.get(4);
                    amount = allInfos.get(5).replace("¥", "");
                    if (!Utils.isEmpty(getTextWithInfo("退款时间"))) {
                        payTime = allInfos.get(getTextIndex("退款时间") + 1);
                    } else {
                        if (!Utils.isEmpty(getTextWithInfo("订单时间"))) {
                            payTime = allInfos.get(getTextIndex("订单时间") + 1);
                        }
                    }
                } else {
                    orderName = allInfos.get(3);
                    amount = allInfos.get(4).replace("¥", "");
                    payTime = allInfos.get(getTextIndex("订单时间") + 1);
                }
                // The transaction id prefers the value after "交易流水号", then "订单编号"; with neither,
                // it stays empty.
                if (!Utils.isEmpty(getTextWithInfo("交易流水号"))) {
                    transactionId = allInfos.get(getTextIndex("交易流水号") + 1);
                } else {
                    if (!Utils.isEmpty(getTextWithInfo("订单编号"))) {
                        transactionId = allInfos.get(getTextIndex("订单编号") + 1);
                    }
                }
                if (!Utils.isEmpty(getTextWithInfo("付款方式"))) {
                    orderName += "。付款方式：" + allInfos.get(getTextIndex("付款方式") + 1);
                }
            } else if (!Utils.isEmpty(getTextWithInfo("支付成功")) && !Utils.isEmpty(getTextWithInfo("付款方式")) && !Utils.isEmpty(getTextWithInfo("完成"))) {
                orderName = "付款给" + allInfos.get(getTextIndex("支付成功") + 1);
                amount = allInfos.get(getTextIndex("支付成功") + 2).replace("¥", "");
                // On this page the time comes from the device clock, not from the screen.
                payTime = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").format(new Date(System.currentTimeMillis()));
            }
            // No layout matched or the amount entry was empty, so the flag is cleared and the next
            // matching screen may be sent.
            if (Utils.isEmpty(amount)) {
                hasFindBill = false;
                return;
            }
            // 校验金额格式，非数字时抛出异常
            Double.parseDouble(amount);
            if (hasFindBill) {
                return;
            }
            hasFindBill = true;
            sendFlutter(amount, orderName, payTime, transactionId);
        } catch (Exception e) {
            hasFindBill = false;
            e.printStackTrace();
        }
    }
}
