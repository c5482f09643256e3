/*
 * Drives BillAccessibilityService with made-up screens and checks the bills the parsers send to
 * Dart. show sets a node tree as the active window, fires a content-changed event for one package
 * and lets queued work run. assertBill then requires exactly one "sendBill" call whose text holds
 * each expected key=value part. The parsers keep state in statics between events, so tests show a
 * plain home screen between bills before the same detail screen can be booked again.
 */
package com.zallerio.auto_bill;

import static com.zallerio.auto_bill.TestSupport.screen;
import static com.zallerio.auto_bill.TestSupport.toDart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.zallerio.auto_bill.bill_type.DouyinBill;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillCaptureTest {
    /**
     * These are the package names the service switches on; an event from any other package is
     * ignored.
     */
    static final String ALIPAY = "com.eg.android.AlipayGphone";
    static final String DOUYIN = "com.ss.android.ugc.aweme";
    static final String JD = "com.jingdong.app.mall";
    static final String PDD = "com.xunmeng.pinduoduo";
    static final String UNION_PAY = "com.unionpay";

    BillAccessibilityService service;

    @Before
    public void setUp() {
        TestSupport.startApp();
        // setupService creates the service and runs its onCreate, as the system would before
        // delivering events.
        service = Robolectric.setupService(BillAccessibilityService.class);
        // The parsers keep state in statics: a screen without a bill clears it.
        for (String app : new String[]{ALIPAY, DOUYIN, JD, UNION_PAY}) {
            show(app, screen("首页", "我的", "设置"));
        }
    }

    void show(String app, AccessibilityNodeInfo root) {
        // The shadow sets what getRootInActiveWindow returns; the service does nothing while that
        // root is null.
        shadowOf(service).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setPackageName(app);
        service.onAccessibilityEvent(event);
        // Idling runs any work queued on the main looper during the parse before a test looks at
        // what reached Dart.
        TestSupport.idle();
    }

    /**
     * The one bill sent since the test began, holding each of these parts.
     */
    static void assertBill(String... parts) {
        List<String> bills = toDart("sendBill");
        // On failure the message lists every call, so a duplicate or missing bill shows at once.
        assertEquals(bills.toString(), 1, bills.size());
        for (String part : parts) {
            assertTrue(bills.get(0) + " lacks " + part, bills.get(0).contains(part));
        }
        // The log is cleared so that later counts, such as the zeros after a home screen, see only
        // calls made after this bill.
        ShadowLog.clear();
    }

    @Test
    public void theServiceIsDeclaredForAndroid() {
        // A service is found for this action only if the manifest declares it; the system binds
        // accessibility services only when they require BIND_ACCESSIBILITY_SERVICE and carry the
        // "android.accessibilityservice" config meta-data.
        Intent bind = new Intent("android.accessibilityservice.AccessibilityService").setPackage("com.zallerio.auto_bill");
        List<ResolveInfo> services = service.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA);
        assertEquals(1, services.size());
        assertEquals("android.permission.BIND_ACCESSIBILITY_SERVICE", services.get(0).serviceInfo.permission);
        assertNotNull(services.get(0).serviceInfo.metaData.get("android.accessibilityservice"));
    }

    @Test
    public void alipayBillDetailIsSentOncePerScreen() {
        AccessibilityNodeInfo detail = screen("美团外卖", "-25.80", "交易成功", "支付时间", "2026-12-01 12:30:00",
                "订单号", "2026120122001", "商品说明", "午餐", "付款方式", "余额宝", "账单详情");
        show(ALIPAY, detail);
        // The same detail screen arriving twice still yields one bill, since a repeat of the
        // screen is not booked again.
        show(ALIPAY, detail);
        // priceDesc joins the merchant and the item description, then adds the payment method
        // after "付款方式：".
        assertBill("price=-25.80", "priceDesc=美团外卖，午餐。付款方式：余额宝", "payTime=2026-12-01 12:30:00",
                "source=aliPay", "orderId=2026120122001");
        show(ALIPAY, screen("首页", "我的", "设置"));
        assertEquals(0, toDart("sendBill").size());
        // After a screen without a bill, the same detail counts as new again and is booked a
        // second time.
        show(ALIPAY, detail);
        assertBill("price=-25.80");
    }

    @Test
    public void alipayRefundsAndRepaymentsGetTheirSigns() {
        show(ALIPAY, screen("淘宝", "-30.00", "退款成功", "账单详情"));
        // A "退款成功" screen turns the sign: -30.00 becomes income of 30.00, and the status is put in
        // front of the merchant.
        assertBill("price=30.00", "priceDesc=退款成功，淘宝");
        show(ALIPAY, screen("首页", "我的", "设置"));
        show(ALIPAY, screen("联系商家", "淘宝", "-30.00", "已退款(￥10.00)", "账单详情"));
        // A partial refund is taken off the paid amount: -30.00 plus the refunded 10.00 gives
        // -20.0; the single decimal shows the price is computed as a number, not copied from the
        // screen.
        assertBill("price=-20.0", "priceDesc=淘宝");
        show(ALIPAY, screen("首页", "我的", "设置"));
        show(ALIPAY, screen("花呗", "25.00", "还款成功", "账单详情"));
        // A repayment ("还款成功") is booked as spending, so 25.00 becomes -25.00.
        assertBill("price=-25.00");
        show(ALIPAY, screen("首页", "我的", "设置"));
        show(ALIPAY, screen("支付成功￥12.00", "星巴克", "完成"));
        // On a payment-success screen the amount is read from the same text after "￥", and the
        // merchant is put after "付款给".
        assertBill("price=-12.00", "priceDesc=付款给星巴克");
    }

    @Test
    public void douyinPurchaseIsSent() {
        // A success screen with no price yet sends nothing and does not hold back the next bill.
        show(DOUYIN, screen("订单详情", "交易成功", "小火锅"));
        assertEquals(0, toDart("sendBill").size());
        show(DOUYIN, screen("订单详情", "交易成功", "小火锅", "¥12.5/份", "实付¥25.00", "订单号:DY42"));
        // The price is the per-item 12.5 before "/份", not the "实付" total of 25.00.
        assertBill("price=-12.5", "priceDesc=购物", "source=douyin", "orderId=DY42");
    }

    @Test
    public void douyinOrderPageAndTransferWithoutATimeAreSent() {
        show(DOUYIN, screen("返回", "交易成功", "小火锅", "支付金额", "¥35.00", "订单编号", "DY100", "下单时间",
                "2026-12-01 10:00:00"));
        // On the order page each value follows its label: the amount after "支付金额", the order
        // number after "订单编号", the time after "下单时间".
        assertBill("price=-35.00", "priceDesc=购物", "orderId=DY100", "payTime=2026-12-01 10:00:00");
        show(DOUYIN, screen("首页", "我的", "设置"));
        show(DOUYIN, screen("转账详情", "¥", "50.00元", "收款方", "张三"));
        // A transfer splits its amount over "¥" and "50.00元"; the bill is sent without any time on
        // screen.
        assertBill("price=-50.00", "priceDesc=我给别人转账了");
    }

    @Test
    public void douyinPasswordAmountIsBookedOnlyOnASuccessWithin5s() throws Exception {
        AccessibilityNodeInfo password = screen("关闭按钮", "输入支付密码", "使用刷脸", "¥", "9.90");
        AccessibilityNodeInfo success = screen("支付成功", "完成", "返回");
        show(DOUYIN, password);
        // The password screen only holds the amount; nothing is booked until a success screen
        // follows.
        assertEquals(0, toDart("sendBill").size());
        show(DOUYIN, success);
        assertBill("price=-9.90", "source=douyin");
        // Booked once: the same success screen later books nothing.
        show(DOUYIN, screen("首页", "我的", "设置"));
        show(DOUYIN, success);
        // The held amount is used up by the first booking, so a later success screen books
        // nothing.
        assertEquals(0, toDart("sendBill").size());

        show(DOUYIN, password);
        // The amount was taken 6 s ago.
        Field taken = DouyinBill.class.getDeclaredField("payTextTime");
        taken.setAccessible(true);
        // payTextTime is a private static long, so reflection reads and writes it on null; moving
        // it back 6000 ms puts the amount outside the 5 s window, and the success screen books
        // nothing.
        taken.setLong(null, taken.getLong(null) - 6000);
        show(DOUYIN, success);
        assertEquals(0, toDart("sendBill").size());
    }

    @Test
    public void jdPaymentSuccessIsSent() {
        show(JD, screen("支付成功", "¥59.90,京东支付", "完成"));
        // A payment-success screen is booked with a positive price and an empty order id.
        assertBill("price=59.90", "priceDesc=在京东购物", "source=jdStore", "orderId=");
    }

    @Test
    public void jdOrderIsGatheredOverScreensAndBookedOnAFinalOne() {
        // Flutter keeps its settings in "FlutterSharedPreferences" with "flutter."-prefixed keys;
        // commit writes them at once, so the parser sees them on the next event.
        service.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("flutter.setting_jd_auto_record", true)
                .putBoolean("flutter.setting_jd_auto_record_time", true).commit();
        show(JD, screen("完成", "合计", "¥99.00", "订单编号", "JD123"));
        // With the time setting on, a screen with amount and order number but no time is held
        // until a later screen supplies the rest.
        assertEquals(0, toDart("sendBill").size());
        show(JD, screen("完成", "下单时间", "2026-12-01 10:00:00", "支付方式", "在线支付"));
        // The second screen adds time and payment method to the held amount and order id, and only
        // then is the bill sent.
        assertBill("price=99.00", "payTime=2026-12-01 10:00:00", "orderId=JD123", "priceDesc=使用付款方式：在线支付在消费");
        // No toast is shown when the time setting is on.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void jdWithoutTheTimeSettingBooksAtOnceAndAsksForTheSetting() {
        show(JD, screen("完成", "合计", "¥99.00", "订单编号", "JD124"));
        // Without the time setting the bill is sent from the first screen with an empty payTime,
        // and a toast asks the user to set it.
        assertBill("price=99.00", "orderId=JD124", "payTime=,");
        assertEquals("自动记账-京东-设置是否检测账单时间", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void jdRefundPageIsSent() {
        show(JD, screen("服务单详情", "订单编号", "JD777", "申请时间", "2026-12-02 09:00", "退款总额", "¥30.00"));
        // A refund page is booked with a negative price, the application time as payTime, and "退款"
        // as the description.
        assertBill("price=-30.00", "priceDesc=退款", "payTime=2026-12-02 09:00", "orderId=JD777");
    }

    @Test
    public void pddTextsAreLoggedAndNoBillIsSent() {
        show(PDD, screen("订单详情", "实付:¥19.90", "订单编号", "PDD1"));
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("xiaoxiao----");
        // PDD screens only have their texts logged under the tag "xiaoxiao----", one entry per
        // text.
        assertTrue(logged.stream().anyMatch(item -> item.msg.equals("实付:¥19.90")));
        assertEquals(0, toDart("sendBill").size());
    }

    @Test
    public void unionPayBillDetailIsSent() {
        show(UNION_PAY, screen("返回", "账单详情", "交易成功", "星巴克", "¥36.00", "订单时间", "2026-12-01 08:00:00",
                "交易流水号", "UP001", "付款方式", "银行卡"));
        assertBill("price=36.00", "priceDesc=星巴克。付款方式：银行卡", "payTime=2026-12-01 08:00:00",
                "source=unionPay", "orderId=UP001");
    }

    @Test
    public void unionPayExchangeRateAndRefundLayouts() {
        show(UNION_PAY, screen("返回", "账单详情", "交易成功", "Amazon", "-USD 10.00", "(¥72.50)", "汇率", "7.25",
                "订单时间", "2026-12-01 08:00"));
        // In the exchange-rate layout the bill takes the yuan amount in brackets, 72.50, not USD
        // 10.00 or the rate 7.25; the minus on "-USD" makes it -72.50.
        assertBill("price=-72.50", "priceDesc=Amazon", "payTime=2026-12-01 08:00");
        show(UNION_PAY, screen("首页", "我的", "设置"));
        show(UNION_PAY, screen("返回", "账单详情", "退款成功", "退款发起", "Amazon", "USD 10.00", "(¥72.50)", "汇率",
                "7.25", "订单时间", "2026-12-02 08:00"));
        // The same layout on a refund gives a positive 72.50.
        assertBill("price=72.50", "priceDesc=Amazon", "payTime=2026-12-02 08:00");
        show(UNION_PAY, screen("首页", "我的", "设置"));
        show(UNION_PAY, screen("返回", "账单详情", "退款成功", "退款发起", "星巴克", "¥36.00", "退款时间",
                "2026-12-03 09:00", "订单时间", "2026-12-01 08:00"));
        // When a refund screen shows both a refund time and an order time, payTime is the refund
        // time.
        assertBill("price=36.00", "priceDesc=星巴克", "payTime=2026-12-03 09:00");
    }
}
