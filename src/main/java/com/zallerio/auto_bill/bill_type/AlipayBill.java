/*
 * Turns the texts of an Alipay screen into one bill record and passes it to sendFlutter.
 * parserAlipayBill first collects the leaf texts of the accessibility tree into the inherited
 * allInfos list. It then matches them against several screen layouts: the bill details page, red
 * packet pages, transfer success pages and payment success pages. Each layout fills price,
 * description, time and order number, either from fixed positions or from the text after a label.
 * The static hasFindBill flag is shared by all instances: it lets one bill through and blocks
 * further sends until a screen without a price, or a failure, resets it.
 */
package com.zallerio.auto_bill.bill_type;

import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import com.zallerio.auto_bill.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AlipayBill extends BaseBill {

    // Set once a bill has been sent, so the same page is not reported again
    static boolean hasFindBill = false;

    public void parserAlipayBill(AccessibilityNodeInfo accessibilityNodeInfo) {
        try {
            lookForAll(accessibilityNodeInfo);
            allInfos.forEach(s -> {
                Log.i("xiaoxiao----", s);
            });

            if (allInfos == null || allInfos.size() == 0)
                return;

            String price = "";
            String orderId = "";
            String priceDesc = "";
            String payTime = "";

            // Bill details page, where the title is one of the last two texts. The first texts
            // then hold the category, the amount and the status. A leading 联系商家 entry is dropped
            // first so that these positions line up.
            if (allInfos.size() >= 3 && ("账单详情".equals(allInfos.get(allInfos.size() - 1)) || "账单详情".equals(allInfos.get(allInfos.size() - 2)))) {
                String tag;
                if ("联系商家".equals(allInfos.get(0)))
                    allInfos.remove(0);
                tag = allInfos.get(0);
                price = allInfos.get(1).replace("元", "");
                // An expense such as 支出12.50元 becomes -12.50, since 元 was already removed above.
                if (price.contains("支出"))
                    price = "-" + price.replace("支出", "");
                // A full refund counts as income, so the minus sign is dropped and the tag is
                // marked.
                if (allInfos.get(2).contains("退款成功")) {
                    price = price.replace("-", "");
                    tag = "退款成功，" + tag;
                } else if (allInfos.get(2).contains("已退款")) {
                    // Partial refund: a price of -30.00 with 已退款(￥10.00) gives refundPrice 10.00
                    // and a net price of -20.0.
                    String refundPrice = allInfos.get(2).replace("已退款(￥", "").replace(")", "");
                    price = "" + (Double.parseDouble(price) + Double.parseDouble(refundPrice));
                } else if (allInfos.get(2).contains("还款成功")) {
                    price = "-" + price.replace("-", "");
                }

                if (!Utils.isEmpty(getTextWithInfo("提现")))
                    tag = "提现，" + tag;

                if (!Utils.isEmpty(getTextWithInfo("转账")))
                    tag = "转账，" + tag;

                // The value of each labelled field is the text directly after its label.
                int index = getTextIndex("时间");
                if (index != -1) {
                    payTime = allInfos.get(index + 1);
                }
                index = getTextIndex("单号");
                if (index != -1) {
                    orderId = allInfos.get(index + 1);
                }
                index = getTextIndex("商品");
                if (index != -1) {
                    tag = tag + "，" + allInfos.get(index + 1);
                }
                if (!Utils.isEmpty(getTextWithInfo("付款方式"))) {
                    index = getTextIndex("付款方式");
                    tag = tag + "。付款方式：" + allInfos.get(index + 1);
                }

                priceDesc = tag;
            } else if (!Utils.isEmpty(getTextWithInfo("上滑查看红包领取记录")) && !Utils.isEmpty(getTextWithInfo("红包详情"))) {
                // Only the last slash-separated part of the text two places after 发的红包 is kept as
                // the amount.
                String[] strs = allInfos.get(getTextIndex("发的红包") + 2).split("/");
                price = strs[strs.length - 1].replace("元", "");
                orderId = getTextWithInfo("红包编号：").replace("红包编号：", "");
                priceDesc = "发了一个红包";
            } else if (!Utils.isEmpty(getTextWithInfo("下拉查看封面")) && !Utils.isEmpty(getTextWithInfo("发的红包"))) {
                price = allInfos.get(getTextIndex("发的红包") + 2).replace("元", "");
                priceDesc = "收到了一个红包";
            } else if (!Utils.isEmpty(getTextWithInfo("发的红包")) && !Utils.isEmpty(getTextWithInfo("领取成功，已存入"))) {
                price = allInfos.get(getTextIndex("发的红包") + 2).replace("元", "");
                priceDesc = "收到了一个红包";
            } else if (!Utils.isEmpty(getTextWithInfo("发的红包")) && !Utils.isEmpty(getTextWithInfo("查看红包记录"))) {
                String[] strs = allInfos.get(getTextIndex("发的红包") + 2).split("/");
                price = strs[strs.length - 1].replace("元", "");
                orderId = getTextWithInfo("红包编号：").replace("红包编号：", "");
                priceDesc = "发了一个红包";
            } else if (!Utils.isEmpty(getTextWithInfo("转账成功￥")) && "完成".equals(allInfos.get(allInfos.size() - 1))) {
                price = getTextWithInfo("转账成功￥").replace("转账成功￥", "");
                payTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
                priceDesc = "转账给" + allInfos.get(getTextIndex("收款方") + 1);
            } else if (!Utils.isEmpty(getTextWithInfo("转账成功")) && "完成".equals(allInfos.get(allInfos.size() - 1))) {
                price = allInfos.get(getTextIndex("转账成功") + 1);
                payTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
                priceDesc = "转账给" + allInfos.get(getTextIndex("收款方") + 1);
            } else if (allInfos.size() >= 3 && (allInfos.get(0).startsWith("支付成功￥") && !Utils.isEmpty(getTextWithRealInfo("完成")))) {
                price = "-" + allInfos.get(0).replace("支付成功￥", "");
                payTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
                priceDesc = "付款给" + allInfos.get(1);
            } else if (allInfos.size() >= 3 && (allInfos.get(0).startsWith("支付成功") && !Utils.isEmpty(getTextWithRealInfo("完成")))) {
                // In this layout the amount is the third text and the payee the fourth, and any
                // minus sign is replaced by a single leading one.
                if (!Utils.isEmpty(getTextWithInfo("碰一下")) || getTextIndex("¥") == 1) {
                    price = "-" + allInfos.get(2).replace("-", "");
                    payTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
                    priceDesc = "付款给" + allInfos.get(3);
                } else {
                    price = allInfos.get(getTextIndex("支付成功") + 1);
                    payTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
                    priceDesc = "付款给" + allInfos.get(2);
                }
            }

            // An empty price means no bill is on screen, which clears the flag so that the next
            // bill page is reported.
            if (!Utils.isEmpty(price)) {
                // Throws for a non-numeric price, which resets hasFindBill below
                Double.parseDouble(price);
            } else {
                hasFindBill = false;
                return;
            }

            // While the flag is set, repeated events from the same page return here without
            // sending.
            if (hasFindBill)
                return;

            hasFindBill = true;

            sendFlutter(price, priceDesc, payTime, orderId);

        } catch (Exception e) {
            // Any failure, such as an index out of range or an unparsable amount, clears the flag.
            hasFindBill = false;
            e.printStackTrace();
        }
    }


    @Override
    String getSource() {
        // Fills the source field of the map that sendFlutter sends.
        return "aliPay";
    }
}
