package com.zallerio.auto_bill.bill_type;

import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import com.zallerio.auto_bill.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Turns payment, purchase, refund, red-packet and transfer screens into one bill each. State is
 * static, so it carries across successive accessibility events.
 */
public class DouyinBill extends BaseBill{

    String getSource(){
        return "douyin";
    }
    /**
     * Set once a bill is sent and cleared by any screen that yields no price, so repeated events
     * for the same screen send only one bill.
     */
    static boolean hasFindBill = false;
    //支付页面先记下金额，在随后的支付成功页面入账
    static String payText = "";
    /**
     * Capture time of payText in milliseconds; 0 means no amount is pending.
     */
    static long payTextTime;
    public void parserDouyinPayBill(AccessibilityNodeInfo nodeInfo) {
        try {
            String priceReal="";
            String orderStatus="支付成功";
            String priceReal2="";
            String orderTime="";
            String orderId="";
            Log.i("xiaoxiao----","--------------------------");
            lookForAll(nodeInfo);
            allInfos.forEach(text -> {
                Log.i("xiaoxiao----", text);
            });
            // Fewer than three texts match no branch. The pay-screen checks read indexes 3 and 4,
            // and an index out of range there falls to the catch, which resets hasFindBill.
            if(allInfos==null || allInfos.size()<3)return;
            // An order page, with the status second and a "支付金额" label, is left to the last branch.
            if(!Utils.isEmpty(getTextWithInfo("交易成功")) && !("交易成功".equals(allInfos.get(1)) && getTextIndex("支付金额")!=-1)){//直接购买
                priceReal = getTextWithInfo("实付¥");
                if(!Utils.isEmpty(priceReal))priceReal = priceReal.replace("实付¥","");
                else priceReal="";
                String priceReal2Origin=getPriceTextWithTwoString("¥","/份");
                if(!Utils.isEmpty(priceReal2Origin)){
                    priceReal2 = priceReal2Origin.replace("¥","");
                    priceReal2= priceReal2.replace("/份","");
                }
                // The per-unit price wins over the paid total when a text with both markers is
                // found, e.g. "¥12.5/份" gives "-12.5". With neither, the price stays empty.
                priceReal=Utils.isEmpty(priceReal2Origin)?priceReal:priceReal2;
                if(!Utils.isEmpty(priceReal))priceReal="-"+priceReal;
                orderTime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
                orderStatus="购物";
            }else if(!"交易成功".equals(allInfos.get(1))){//根据订单页面购买
                if(allInfos.size()>10 && "退款详情".equals(allInfos.get(1))){
                    if(!Utils.isEmpty(getTextWithInfo("退款处理中"))){
                        // The amount sits two texts after the status, split into an integer part
                        // and a ".xx" part, e.g. "8" then ".50" gives "8.50". If the second part
                        // does not start with "." the price is emptied and nothing is sent.
                        int index = getTextIndex("退款处理中")+2;
                        priceReal = allInfos.get(index);
                        String tempString = allInfos.get(index+1);
                        priceReal = tempString.startsWith(".") ? priceReal + tempString:"";
                        orderTime= allInfos.get(index+2);
                        // The text two places before the status, minus the status words, names
                        // where the refund goes.
                        orderStatus="退款到"+allInfos.get(index-2).replace("退款处理中","");
                    }
                    else if(!Utils.isEmpty(getTextWithInfo("极速退款成功"))){
                        // Same split layout, starting right after the "¥" text.
                        int index = getTextIndex("¥");
                        priceReal = allInfos.get(index+1);
                        String tempString = allInfos.get(index+2);
                        priceReal = tempString.startsWith(".") ? priceReal + tempString:"";
                        orderTime= allInfos.get(index+3);
                        orderStatus="退款成功，"+allInfos.get(index+4);
                    }
                }
                else if(!Utils.isEmpty(getTextWithInfo("退款成功"))){
                    priceReal = getTextWithInfo("实付¥");
                    if(!Utils.isEmpty(priceReal))priceReal = priceReal.replace("实付¥","");
                    else priceReal="";
                    orderTime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
                    orderStatus="退款成功";
                }else if(!Utils.isEmpty(getTextWithInfo("电子码")) && !Utils.isEmpty(getTextWithInfo("订单实付"))){
                    priceReal = "-"+allInfos.get(getTextIndex("订单实付")+1).replace("¥","");
                    orderId = allInfos.get(getTextIndex("订单号码")+1);
                    orderTime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
                    orderStatus="购物";
                }else if("关闭按钮".equals(allInfos.get(0)) && "输入支付密码".equals(allInfos.get(1))
                        && "使用刷脸".equals(allInfos.get(2)) && "¥".equals(allInfos.get(3))){
                    // On the password screen the amount is at index 4. It is stored negated and
                    // booked only if a success screen follows.
                    payText = allInfos.get(4);
                    payText = "-" + payText;
                    payTextTime=System.currentTimeMillis();
                }else if("¥".equals(allInfos.get(0)) && "抖音支付".equals(allInfos.get(2)) && "支付方式".equals(allInfos.get(3))){
                    payText = allInfos.get(1);
                    payTextTime=System.currentTimeMillis();
                    payText = "-" + payText;
                }else if("支付成功".equals(allInfos.get(0)) && !Utils.isEmpty(payText)&&payTextTime!=0L){
                    // A pending amount is booked only within 5000 ms of capture and is consumed
                    // once, so a later unrelated success screen cannot reuse it.
                    if(System.currentTimeMillis()-payTextTime<5000){
                        priceReal = payText;
                        payTextTime=0L;
                        payText="";
                        orderTime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
                    }
                }else if("购买成功".equals(allInfos.get(0)) && !Utils.isEmpty(getTextWithInfo("确认收货后抖音月付付款¥"))){
                    priceReal = getTextWithInfo("确认收货后抖音月付付款¥").replace("确认收货后抖音月付付款¥","");
                    orderTime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
                    payTextTime=0L;
                    payText="";
                    orderStatus="购买成功";
                }else if("抖音月付 付款成功".equals(allInfos.get(1))){
                    // The price here is kept without a minus sign and with an empty status.
                    priceReal = allInfos.get(getTextIndex("使用抖音月付，付款 ¥")).replace("使用抖音月付，付款 ¥","");
                    orderStatus="";
                }else if(!Utils.isEmpty(getTextWithInfo("我发给")) && !Utils.isEmpty(getTextWithInfo("的红包"))) {
                    // For example "红包金额 6.66元" becomes "-6.66".
                    priceReal = "-"+getTextWithInfo("红包金额 ").replace("红包金额 ", "").trim().split("元")[0];
                    orderStatus = "我发出了红包";
                    orderTime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
                }
                else if(!Utils.isEmpty(getTextWithInfo("转账详情")) && !Utils.isEmpty(getTextWithInfo("¥"))){
                    String priceRealOrigin = allInfos.get(getTextIndex("¥")+1);
                    if(!Utils.isEmpty(priceRealOrigin)){
                        priceReal = priceRealOrigin.replace("元","");
                        priceReal = "-" + priceReal;
                    }
                    orderStatus = "我给别人转账了";

                    if(!Utils.isEmpty(getTextWithInfo("转账时间"))){
                        String timeReal = allInfos.get(getTextIndex("转账时间")+1);
                        // Converts the on-screen date pattern to the common one. A ParseException
                        // goes to the catch, so no bill is sent.
                        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss");
                        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date transferTime = sdf1.parse(timeReal);
                        orderTime = sdf2.format(transferTime);
                    }else {
                        orderTime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
                    }
                }
            }else{
                //抖音 -  支付
                int amountIndex = getTextIndex("支付金额");
                // On the order page the price, id and time are each the text right after their
                // label.
                priceReal = "-"+allInfos.get(amountIndex+1).replace("¥","");
                orderId = allInfos.get(getTextIndex("订单编号")+1);
                orderTime=allInfos.get(getTextIndex("下单时间")+1);
                orderStatus="购物";
            }

            // An "订单号:" text overrides any id found above.
            if(!Utils.isEmpty(getTextWithInfo("订单号:"))){
                orderId = getTextWithInfo("订单号:").replace("订单号:", "");
            }
            // Only the first priced screen is sent. A later screen without a price re-arms
            // sending.
            if (!Utils.isEmpty(priceReal)) {
                if(hasFindBill){
                    return;
                }
                hasFindBill=true;
                sendFlutter(priceReal, orderStatus, orderTime, orderId);
            }else {
                hasFindBill=false;
            }
        } catch (Exception e) {
            hasFindBill=false;
            e.printStackTrace();
        }
    }


}
