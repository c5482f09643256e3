/*
 * Checks the bill popups that Dart's showBillNotify puts on screen and the calls they send back. A
 * local HTTP server serves an 8×8 PNG, so category and asset icons load from a real URL, and
 * categories.json is written to the files dir for the category picker. Each test builds a bill
 * from JSON strings, shows it, and then checks its texts, its pickers, the channel calls recorded
 * through toDart, and when the popup is gone. Fake time moved by later drives the auto-dismiss: 5
 * s at first, paused while a picker is open, and 3 s after going back.
 */
package com.zallerio.auto_bill;

import static com.zallerio.auto_bill.TestSupport.idle;
import static com.zallerio.auto_bill.TestSupport.later;
import static com.zallerio.auto_bill.TestSupport.text;
import static com.zallerio.auto_bill.TestSupport.toDart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {
    /**
     * The bill's time in epoch milliseconds; the first test checks the popup shows it formatted in
     * the default time zone.
     */
    static final long BILL_TIME = 1764563400000L;

    ActivityController<MainActivity> controller;
    HttpServer server;
    String icon;

    @Before
    public void setUp() throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Port 0 lets the system pick a free port, and the icon URL is built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        icon = "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png";
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        // The server is stopped with no delay, so the next test can bind a fresh one.
        server.stop(0);
    }

    String category(String id, String name, String type, String children) {
        // children is raw JSON for the child objects; when it is null the "children" key is left
        // out, as for a leaf category.
        return "{\"categoryId\":\"" + id + "\",\"categoryName\":\"" + name + "\",\"categoryType\":\"" + type
                + "\",\"categoryImgUrl\":\"" + icon + "\"" + (children == null ? "" : ",\"children\":[" + children + "]") + "}";
    }

    void writeCategories() throws Exception {
        File dir = new File(MaoApplication.application.getFilesDir(), "category_data");
        dir.mkdirs();
        // The out tab holds 餐饮 (早餐, 午餐) and 交通 (地铁), and the in tab holds 工资 (奖金, 薪水); the bill's
        // category i11 is the first child of the first in parent.
        String json = "{\"out\":[" + category("o1", "餐饮", "payOut", category("o11", "早餐", "payOut", null) + "," + category("o12", "午餐", "payOut", null))
                + "," + category("o2", "交通", "payOut", category("o21", "地铁", "payOut", null))
                + "],\"in\":[" + category("i1", "工资", "payIn", category("i11", "奖金", "payIn", null) + "," + category("i12", "薪水", "payIn", null)) + "]}";
        // The file name matches the classifyDataName that showBill passes, so the picker finds it.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "categories.json"))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    String asset(String id, String name) {
        return "{\"assetId\":\"" + id + "\",\"assetName\":\"" + name + "\",\"assetIcon\":\"" + icon + "\",\"remainAccount\":\"100.00\"}";
    }

    /**
     * Dart's showBillNotify, for a bonus of 88.00 booked as income into asset a1.
     */
    View showBill(String popType, String assetsList) {
        // The bill is income (payIn) in category i11 (奖金), which the sign tests rely on.
        String bill = "{\"amount\":\"88.00\",\"assetId\":\"a1\",\"billId\":\"b1\",\"billTime\":" + BILL_TIME
                + ",\"categoryId\":\"i11\",\"categoryName\":\"奖金\",\"categoryType\":\"payIn\",\"categoryImgUrl\":\"" + icon
                + "\",\"remark\":\"年终奖\"}";
        Map<String, Object> args = new HashMap<>();
        args.put("popType", popType);
        args.put("desc", "本月已记10笔");
        args.put("billInfo", bill);
        args.put("assetsList", assetsList);
        // The category file name is passed, not its content; the popup reads the file itself when
        // the picker opens.
        args.put("classifyDataName", "categories.json");
        assertEquals("success", callFromDart("showBillNotify", args));
        idle();
        return shown();
    }

    String callFromDart(String method, Object args) {
        return TestSupport.callFromDart(controller.get(), method, args);
    }

    View showBill() {
        // Two assets are offered; the bill's asset a1 is the first.
        return showBill("bill", "[" + asset("a1", "招商银行") + "," + asset("a2", "支付宝") + "]");
    }

    /**
     * The overlay on screen, or null when there is none.
     */
    static View shown() {
        List<View> views = TestSupport.overlays();
        // When several overlays exist, the newest is taken as the popup.
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    ViewGroup categoryRow(View popup, int row) {
        ListView list = popup.findViewById(R.id.ll_container);
        // Rows of the category list are read by position, so row 0 is the first row shown.
        return (ViewGroup) list.getChildAt(row);
    }

    void pickParent(View popup, int row, int column) {
        ((ViewGroup) categoryRow(popup, row).findViewById(R.id.v1)).getChildAt(column).performClick();
        idle();
    }

    /**
     * The open grid of children under a row, or null when it is closed.
     */
    GridView openGrid(View popup, int row) {
        View grid = categoryRow(popup, row).findViewById(R.id.grid_view);
        // A grid that is present but not shown counts as closed.
        return grid != null && grid.isShown() ? (GridView) grid : null;
    }

    void pickChild(View popup, int row, int position) {
        GridView grid = openGrid(popup, row);
        // The position is passed as both position and id to mimic a real item click.
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle();
    }

    @Test
    public void billPopupShowsTheBillAndGoesAwayAfter5s() throws Exception {
        long shownAt = SystemClock.uptimeMillis();
        View popup = showBill();
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(BILL_TIME), text(popup, R.id.time));
        assertEquals("奖金", text(popup, R.id.category));
        assertEquals("88.00元", text(popup, R.id.amount));
        assertEquals("年终奖", text(popup, R.id.desc));
        assertEquals("招商银行", text(popup, R.id.assetTv));
        ImageView categoryImg = popup.findViewById(R.id.categoryImg);
        // Polls up to 250 × 20 ms of real time while the icon loads from the local server.
        for (int i = 0; i < 250 && categoryImg.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNotNull(categoryImg.getDrawable());
        // later is given whatever is left of 4.9 s after showing, however far the fake clock has
        // moved while the icon loaded.
        later((int) (shownAt + 4900 - SystemClock.uptimeMillis()));
        assertNotNull(shown());
        later(200);
        // The popup has gone by 5.1 s, so the auto-dismiss falls between the two checks.
        assertNull(shown());
    }

    @Test
    public void swipingUpClosesThePopup() {
        View container = showBill().findViewById(R.id.container);
        long now = SystemClock.uptimeMillis();
        // The finger moves up from y 100 to 40 and lifts at 20, which closes the popup.
        container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 100, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 20, 40, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 20, 20, 0));
        assertNull(shown());
    }

    @Test
    public void choosingAnAssetTellsDart() {
        View popup = showBill();
        click(popup, R.id.chooseAsset);
        ViewGroup assets = popup.findViewById(R.id.assetsList);
        // One row per asset in assetsList.
        assertEquals(2, assets.getChildCount());
        assets.getChildAt(1).performClick();
        // Picking the second asset sends its id with the bill's id, shows its name, and closes the
        // picker panel.
        assertEquals("[{assetId=a2, billId=b1}]", toDart("chooseAsset").toString());
        assertEquals("支付宝", text(popup, R.id.assetTv));
        assertEquals(View.GONE, popup.findViewById(R.id.otherInfo).getVisibility());
    }

    @Test
    public void anEmptyOrMissingAssetListOnlyGivesAToast() {
        // An empty list and a missing one (null) give the same toast, and the panel stays closed.
        for (String assets : new String[]{"[]", null}) {
            ShadowToast.reset();
            View popup = showBill("bill", assets);
            click(popup, R.id.chooseAsset);
            assertEquals("本地未同步改资产，可以更新账户列表或者修改账户", ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, popup.findViewById(R.id.otherInfo).getVisibility());
        }
    }

    @Test
    public void choosingACategoryOfTheOtherTypeTurnsTheSign() throws Exception {
        writeCategories();
        View popup = showBill();
        click(popup, R.id.classify_header_view);
        // The bill's category is a child of an in parent: the in tab comes up with its grid open.
        assertNotNull(openGrid(popup, 0));
        // Switching to the out tab closes the grid that was opened for the bill's category.
        click(popup, R.id.out_tv);
        assertNull(openGrid(popup, 0));
        pickParent(popup, 0, 0);
        pickChild(popup, 0, 0);
        List<String> calls = toDart("chooseClassify");
        assertEquals(1, calls.size());
        // Moving an income bill to an out category flips the sign: 88.00 is sent and shown as
        // -88.00, along with the new category's JSON.
        assertTrue(calls.get(0), calls.get(0).contains("billId=b1") && calls.get(0).contains("amount=-88.00")
                && calls.get(0).contains("\"categoryId\":\"o11\""));
        assertEquals("-88.00元", text(popup, R.id.amount));
        assertEquals("早餐", text(popup, R.id.category));
    }

    @Test
    public void aCategoryOfTheSameTypeKeepsTheSign() throws Exception {
        writeCategories();
        View popup = showBill();
        click(popup, R.id.classify_header_view);
        // Child 1 of the in grid that opened for the bill is 薪水, which is also payIn, so the
        // amount stays 88.00.
        pickChild(popup, 0, 1);
        assertTrue(toDart("chooseClassify").get(0).contains("amount=88.00"));
        assertEquals("薪水", text(popup, R.id.category));
    }

    @Test
    public void eachTabKeepsItsOwnSelectedParent() throws Exception {
        writeCategories();
        View popup = showBill();
        click(popup, R.id.classify_header_view);
        click(popup, R.id.out_tv);
        // Column 1 of the out tab's first row is 交通, whose only child is 地铁.
        pickParent(popup, 0, 1);
        assertEquals("地铁", text(openGrid(popup, 0), R.id.item_tv));
        click(popup, R.id.in_tv);
        // The in tab still opens 工资, whose first child is 奖金, since each tab remembers its own
        // parent.
        assertEquals("奖金", text(openGrid(popup, 0), R.id.item_tv));
        click(popup, R.id.out_tv);
        assertEquals("地铁", text(openGrid(popup, 0), R.id.item_tv));
        // Opened again, the picker reads the file anew and still opens the chosen parent.
        click(popup, R.id.other_top);
        click(popup, R.id.classify_header_view);
        assertEquals("地铁", text(openGrid(popup, 0), R.id.item_tv));
    }

    @Test
    public void aMissingCategoryFileOnlyGivesAToast() {
        View popup = showBill();
        click(popup, R.id.classify_header_view);
        // Without categories.json the picker does not open; a toast asks the user to open the app
        // and set up categories.
        assertEquals("没有获取到分类数据，请打开app初始化分类数据", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, popup.findViewById(R.id.otherInfo).getVisibility());
    }

    @Test
    public void aPickerPausesTheAutoDismissAndBackSetsItTo3s() {
        View popup = showBill();
        click(popup, R.id.chooseAsset);
        // While the asset picker is open, 6 s pass without the popup being dismissed.
        later(6000);
        assertNotNull(shown());
        // other_top goes back from the picker and sets the dismiss timer to 3 s.
        click(popup, R.id.other_top);
        later(2900);
        assertNotNull(shown());
        later(200);
        // 2.9 s after going back the popup is still shown, and by 3.1 s it has gone.
        assertNull(shown());
    }

    @Test
    public void billDetailOpensInDartOrStartsTheApp() {
        click(showBill(), R.id.bill_info);
        // With the activity in front, the bill id goes to Dart over the channel and the popup
        // closes.
        assertEquals("[{billId=b1}]", toDart("openBillDetail").toString());
        assertNull(shown());

        controller.pause().stop();
        click(showBill(), R.id.bill_info);
        // Once the activity is stopped, the popup starts it with action and billId extras instead.
        Intent started = shadowOf(MaoApplication.application).getNextStartedActivity();
        assertEquals("openBillDetail", started.getStringExtra("action"));
        controller.newIntent(started);
        assertEquals(2, toDart("openBillDetail").size());
        // onNewIntent forwards the action with the billId taken from the extra.
        assertEquals("{billId=b1}", toDart("openBillDetail").get(1));

        ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class, started).setup();
        // A fresh activity started with the same intent forwards it once from onCreate.
        assertEquals(3, toDart("openBillDetail").size());
        launched.recreate();
        // A recreated activity has saved state, so onCreate does not forward the action a second
        // time.
        assertEquals(3, toDart("openBillDetail").size());
    }

    @Test
    public void removeTellsDartAndClosesThePopup() {
        click(showBill(), R.id.remove);
        // Remove sends the bill id to Dart and closes the popup.
        assertEquals("[{billId=b1}]", toDart("removeBill").toString());
        assertNull(shown());
    }

    @Test
    public void vipTipOpensVip() {
        View popup = showBill("vipTip", "[]");
        // A vipTip popup shows a fixed title and uses desc from the arguments.
        assertEquals("有新账单来啦", text(popup, R.id.title));
        assertEquals("本月已记10笔", text(popup, R.id.desc));
        popup.performClick();
        assertEquals(1, toDart("openVip").size());
        // A click anywhere on it calls "openVip" and closes it.
        assertNull(shown());
    }

    @Test
    public void analysisPopupIsRemovedByDart() {
        View popup = showBill("analysis", "[]");
        assertEquals("识别到了账单，正在解析...", text(popup, R.id.title));
        assertEquals("success", callFromDart("removeAnalysisPop", null));
        // removeAnalysisPop takes away the analysis popup.
        assertNull(shown());
    }

    @Test
    public void removeAnalysisPopLeavesOtherPopupsAndOtherCallsAreNotImplemented() {
        showBill();
        assertEquals("success", callFromDart("removeAnalysisPop", null));
        // A bill popup is not an analysis popup, so removeAnalysisPop leaves it on screen and
        // still answers success.
        assertNotNull(shown());
        // A method onMethodCall does not know is answered with notImplemented.
        assertEquals("notImplemented", callFromDart("unknown", null));
    }
}
