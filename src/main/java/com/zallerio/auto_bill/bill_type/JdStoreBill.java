package com.zallerio.auto_bill.bill_type;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import com.zallerio.auto_bill.MaoApplication;
import com.zallerio.auto_bill.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Order details arrive over several events. The first non-empty value of each field is kept in
 * statics until a final status screen books them.
 */
public class JdStoreBill extends BaseBill{
    static boolean hasFindBill = false;
    static String PreShopName="";//商家的名称
    static String PreStatus="";//订单状态
    static String PreTitle="";//标题

    static String prePrice="";//金额
    static String preOrderId="";//订单id
    static String preTime="";
    static String PrePayWay="";

    String getSource(){
        return "jdStore";
    }

    public void parserJdStoreBill(AccessibilityNodeInfo nodeInfo) {
        try{
            String priceReal="";
            String orderTime="";
            String orderId="";
            lookForAll(nodeInfo);
            Log.i("xiaoxiao----","--------------");
            allInfos.forEach(text -> {
                Log.i("xiaoxiao----", text);
            });

            if(allInfos.size()==0){//进来时可能消息
                clearStatus();
                hasFindBill=false;
                return;
            }
            // An unpaid order discards everything collected so far.
            if("等待付款".equals(allInfos.get(0))){//还未付款
                clearStatus();
                hasFindBill=false;
                return;
            }
            if(Utils.isEmpty(getTextWithInfo("服务单详情"))){//普通页面
                if("支付成功".equals(allInfos.get(0))){//支付成功后的页面
                    if(hasFindBill){
                        return;
                    }
                    // The second text is comma-separated. The price is taken only when the first
                    // "¥" is in the first segment, e.g. "¥59.90,..." gives "59.90". If it is in a
                    // later segment, the price is empty and the bill is still sent.
                    String[] payInfo = allInfos.get(1).split(",");
                    //只取第一段中的金额
                    for (int i = 0; i < payInfo.length; i++) {
                        String iInfo = payInfo[i];
                        if(iInfo.contains("¥")){
                            priceReal=iInfo.split("¥")[1];
                            if(i!=0)priceReal="";
                            break;
                        }
                    }
                    clearStatus();
                    orderTime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
                    hasFindBill=true;
                    sendFlutter(priceReal, "在京东购物", orderTime, "");
                    return ;
                }
                // These view ids are tied to the current screen layout. If none match, the field
                // simply stays empty.
                List<AccessibilityNodeInfo> shopNameNodes = nodeInfo.findAccessibilityNodeInfosByViewId("com.jd.lib.ordercenter.feature:id/am7");
                if(shopNameNodes!=null && shopNameNodes.size()>=1){
                    String shopName = shopNameNodes.get(0).getText().toString();
                    if (Utils.isEmpty(PreShopName))PreShopName=shopName;
                }
                List<AccessibilityNodeInfo> titleNodes = nodeInfo.findAccessibilityNodeInfosByViewId("com.jingdong.app.mall:id/fd");
                if(titleNodes!=null && titleNodes.size()>=1){
                    String title = titleNodes.get(0).getText().toString();
                    if (Utils.isEmpty(PreTitle))PreTitle=title;
                }
                List<AccessibilityNodeInfo> statusNodes = nodeInfo.findAccessibilityNodeInfosByViewId("com.jd.lib.ordercenter.feature:id/a1f");
                List<AccessibilityNodeInfo> payNodes = nodeInfo.findAccessibilityNodeInfosByViewId("com.jd.lib.ordercenter.feature:id/b2e");
                String status = "";
                if(statusNodes!=null && statusNodes.size()>=1){
                    status = statusNodes.get(0).getText().toString();
                }
                // Text from the pay node replaces the status text when both are present.
                if(payNodes!=null && payNodes.size()>=1){
                        status = payNodes.get(0).getText().toString();
                }
                // Pre* fields keep the first non-empty value seen. Later screens do not overwrite
                // them until clearStatus.
                if (Utils.isEmpty(PreStatus))PreStatus=status;
                //合计
                if(!Utils.isEmpty(getTextWithInfo("合计"))){
                    String tempPrice = allInfos.get(getTextIndex("合计")+1).replace("¥","");
                    if(Utils.isEmpty(prePrice)){
                        prePrice= tempPrice;
                    }
                }
                //订单编号
                if(!Utils.isEmpty(getTextWithInfo("订单编号"))){
                    String tempOrderId = allInfos.get(getTextIndex("订单编号")+1);
                    if(Utils.isEmpty(preOrderId)){
                        preOrderId= tempOrderId;
                    }
                }
                //交易时间
                String tempOrderTime="";
                // Time label priority: payment time, then order time, then transaction time.
                if(!Utils.isEmpty(getTextWithInfo("支付时间"))){
                    tempOrderTime = allInfos.get(getTextIndex("支付时间")+1);
                }else if(!Utils.isEmpty(getTextWithInfo("下单时间"))){
                    tempOrderTime = allInfos.get(getTextIndex("下单时间")+1);
                }else if(!Utils.isEmpty(getTextWithInfo("交易时间"))) {
                    tempOrderTime = allInfos.get(getTextIndex("交易时间") + 1);
                }
                if(Utils.isEmpty(preTime)){
                    preTime= tempOrderTime;
                }
                //支付方式
                if(!Utils.isEmpty(getTextWithInfo("支付方式"))){
                    String tempPayWay = allInfos.get(getTextIndex("支付方式")+1);
                    if(Utils.isEmpty(PrePayWay)){
                        PrePayWay= tempPayWay;
                    }
                }
                // Only these final screens book the collected fields.
                if("已取消".equals(allInfos.get(0)) || "订单详情".equals(PreTitle) || "完成".equals(allInfos.get(0))
                ||!Utils.isEmpty(getTextWithInfo("正在出库"))){
                    // MODE_MULTI_PROCESS is used to read settings written by the Flutter side,
                    // whose keys carry the "flutter." prefix.
                    SharedPreferences sharedPreferences = MaoApplication.application.getSharedPreferences("FlutterSharedPreferences", Context.MODE_MULTI_PROCESS);// 实例化SharedPreferences对象
                    boolean autoRecord = sharedPreferences.getBoolean("flutter.setting_jd_auto_record", false);
                    boolean autoRecordTime = sharedPreferences.getBoolean("flutter.setting_jd_auto_record_time", false);
                    //如果出现不能获取时间的情况
                    if(!Utils.isEmpty(prePrice)){
                        if(!autoRecord){
                            MaoApplication.application.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MaoApplication.application, "自动记账-京东-设置是否检测账单时间", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        if(!autoRecordTime){//不记录时间
                            sendData();
                            return;
                        }
                    }
                    // Otherwise both price and time are required. If either is missing, collected
                    // fields are kept for the next event.
                    if(Utils.isEmpty(prePrice)||Utils.isEmpty(preTime)){
                        hasFindBill=false;
                        return;
                    }else {//正常入账
                        sendData();
                        return;
                    }
                }
                // Any other screen resets collected state.
                clearStatus();
                hasFindBill=false;
                return;
            }else {//退款界面
                // Refund screens are booked directly, without the collected fields.
                if(hasFindBill){
                    return;
                }
                clearStatus();
                if(!Utils.isEmpty(getTextWithRealInfo("订单编号"))){
                    orderId = allInfos.get(getTextRealIndex("订单编号")+1);
                }
                if(!Utils.isEmpty(getTextWithInfo("申请时间"))){
                    orderTime = allInfos.get(getTextIndex("申请时间")+1);
                }
                priceReal = allInfos.get(getTextIndex("退款总额")+1);
                if (!Utils.isEmpty(priceReal))priceReal = "-" + priceReal.replace("¥","");
            }
            try {
                // parseDouble throws on a non-numeric price, so such a screen is skipped silently.
                Double.parseDouble(priceReal);
                if (!Utils.isEmpty(priceReal) && !Utils.isEmpty(orderTime)) {
                    hasFindBill=true;
                    sendFlutter(priceReal, "退款", orderTime, orderId);
                }
            }catch (Exception e){}
        }catch (Exception e){
            clearStatus();
        }
    }
    /**
     * Books at most once until hasFindBill is reset, and clears collected state either way.
     */
    void sendData(){
        if(hasFindBill){
            clearStatus();
            return;
        }
        hasFindBill=true;
        // A cancelled order is recorded as money returned to the payment method.
        if("已取消".equals(PreStatus)){//已取消
            sendFlutter(prePrice, "退款到（收款方式）"+PrePayWay, preTime, preOrderId);
        }else {
            sendFlutter(prePrice, "使用付款方式："+PrePayWay+"在"+PreShopName+"消费", preTime, preOrderId);
        }
        clearStatus();
    }
    void clearStatus(){
        PreShopName="";//商家的名称
        PreStatus="";//订单状态
        PreTitle="";//标题
        prePrice="";//金额
        preOrderId="";//订单id
        preTime="";
        PrePayWay="";
    }

}
