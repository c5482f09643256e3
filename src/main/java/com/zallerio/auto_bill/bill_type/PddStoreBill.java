package com.zallerio.auto_bill.bill_type;

import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

public class PddStoreBill extends BaseBill{
    static boolean hasFindBill = false;
    String getSource(){
        return "pddStore";
    }
    /**
     * Only gathers and logs the screen texts. No bill is sent from this method.
     */
    public void parserPddStoreBill(AccessibilityNodeInfo nodeInfo) {
        try{
            lookForAll(nodeInfo);
            nodeInfo.findAccessibilityNodeInfosByText("实付");
            nodeInfo.findAccessibilityNodeInfosByText("实付:");
            nodeInfo.findAccessibilityNodeInfosByText("申请退款");
            nodeInfo.findAccessibilityNodeInfosByText("订单编号");
            nodeInfo.findAccessibilityNodeInfosByText("分享给好友");
            Log.i("xiaoxiao----","--------------");
            allInfos.forEach(text -> {
                Log.i("xiaoxiao----", text);
            });
        }catch (Exception e){
            hasFindBill=false;
        }
    }

}
