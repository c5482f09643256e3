package com.zallerio.auto_bill;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.zallerio.auto_bill.bill_type.AlipayBill;
import com.zallerio.auto_bill.bill_type.DouyinBill;
import com.zallerio.auto_bill.bill_type.JdStoreBill;
import com.zallerio.auto_bill.bill_type.PddStoreBill;
import com.zallerio.auto_bill.bill_type.UnionPayBill;

/**
 * Hands the screen in front to the parser of the app it belongs to. A new parser is made for
 * every event, since the node cap counts per object; what must last is kept in their statics.
 */
public class BillAccessibilityService extends AccessibilityService {

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null || event.getPackageName() == null) return;
        switch (event.getPackageName().toString()) {
            case "com.eg.android.AlipayGphone":
                new AlipayBill().parserAlipayBill(root);
                break;
            case "com.ss.android.ugc.aweme":
                new DouyinBill().parserDouyinPayBill(root);
                break;
            case "com.jingdong.app.mall":
                new JdStoreBill().parserJdStoreBill(root);
                break;
            case "com.xunmeng.pinduoduo":
                new PddStoreBill().parserPddStoreBill(root);
                break;
            case "com.unionpay":
                new UnionPayBill().parserUnionPayBill(root);
                break;
            default:
                break;
        }
    }

    @Override
    public void onInterrupt() {
    }
}
