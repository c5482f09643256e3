/*
 * Checks the month and day home-screen widgets against the totals the Dart side keeps in Flutter's
 * shared preferences. Each test starts the app and writes keys for user u1. It then has
 * Robolectric's AppWidgetManager shadow create a widget, which runs the provider's update, and
 * reads the texts of the views that update drew. Clicks on widget views queue their work on the
 * main looper, so tests idle it before they read the preferences or the log of calls to Dart.
 */
package com.zallerio.auto_bill;

import static com.zallerio.auto_bill.TestSupport.idle;
import static com.zallerio.auto_bill.TestSupport.text;
import static com.zallerio.auto_bill.TestSupport.toDart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.zallerio.auto_bill.widget.DayWidgetProvider;
import com.zallerio.auto_bill.widget.MyWidgetProvider;
import com.zallerio.auto_bill.widget.WidgetService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Flutter's shared_preferences plugin keeps its values in this file and gives every key the
     * prefix "flutter.", so the keys written here are the ones Dart would write.
     */
    SharedPreferences prefs;
    /**
     * createWidget binds a new widget id and calls the provider's onUpdate, and getViewFor gives
     * back the views that update drew.
     */
    ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        // The app is started before MaoApplication.application is read for the two fields below.
        TestSupport.startApp();
        prefs = MaoApplication.application.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        widgets = shadowOf(AppWidgetManager.getInstance(MaoApplication.application));
    }

    /**
     * What the Dart side writes: the month's and the day's totals of user u1.
     */
    void writeTotals(String month, String day) {
        // Each totals key ends in the user id, so current_user_id decides which pair the widgets
        // find. commit writes at once, unlike apply, so a widget created next already sees the
        // values.
        prefs.edit().putString("flutter.current_user_id", "u1")
                .putString("flutter.app_widget_data_u1", "{\"time\":\"" + month + "\",\"outBillAmount\":\"1234.50\",\"inBillAmount\":\"8000.00\"}")
                .putString("flutter.app_widget_day_data_u1", "{\"time\":\"" + day + "\",\"dayOutBillAmount\":\"45.60\",\"dayInBillAmount\":\"0.00\"}")
                .commit();
    }

    void writeCurrentTotals() {
        Date now = new Date();
        // The month string follows yyyy年MM月 and the day string yyyy年MM月dd, with no trailing 日. As
        // staleTotalsShowZero expects, totals show only when their time matches the one for now.
        writeTotals(new SimpleDateFormat("yyyy年MM月").format(now), new SimpleDateFormat("yyyy年MM月dd").format(now));
    }

    View addWidget(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout) {
        // createWidget returns the new id, and the provider's update has already run by the time
        // getViewFor is asked for its views.
        return widgets.getViewFor(widgets.createWidget(provider, layout));
    }

    @Test
    public void bothProvidersAreDeclaredWithTheirInfo() {
        // The query lists only this package's receivers of the widget update broadcast. There must
        // be two, one per provider, and each must carry the appwidget.provider meta-data that
        // points to its widget info.
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage("com.zallerio.auto_bill");
        List<ResolveInfo> providers = MaoApplication.application.getPackageManager()
                .queryBroadcastReceivers(update, PackageManager.GET_META_DATA);
        assertEquals(2, providers.size());
        for (ResolveInfo provider : providers) {
            assertNotNull(provider.activityInfo.metaData.get(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        }
    }

    @Test
    public void monthWidgetShowsThisMonthsTotals() {
        writeCurrentTotals();
        View widget = addWidget(MyWidgetProvider.class, R.layout.widget_layout);
        // Both layouts share the ids bill_out_title, bill_out and bill_in, so only the title tells
        // a month widget from a day one. Each amount is the stored string after ¥, so 1234.50
        // shows as ¥1234.50.
        assertEquals("本月支出", text(widget, R.id.bill_out_title));
        assertEquals("¥1234.50", text(widget, R.id.bill_out));
        assertEquals("¥8000.00", text(widget, R.id.bill_in));
    }

    @Test
    public void dayWidgetShowsTodaysTotals() {
        writeCurrentTotals();
        View widget = addWidget(DayWidgetProvider.class, R.layout.day_widget_layout);
        assertEquals("今日支出", text(widget, R.id.bill_out_title));
        assertEquals("¥45.60", text(widget, R.id.bill_out));
        assertEquals("¥0.00", text(widget, R.id.bill_in));
    }

    @Test
    public void staleTotalsShowZero() {
        // Neither time matches now, so the month's 1234.50 and the day's 45.60 both show as ¥0.00.
        writeTotals("2020年01月", "2020年01月01");
        assertEquals("¥0.00", text(addWidget(MyWidgetProvider.class, R.layout.widget_layout), R.id.bill_out));
        assertEquals("¥0.00", text(addWidget(DayWidgetProvider.class, R.layout.day_widget_layout), R.id.bill_out));
    }

    @Test
    public void setColoursSwitchToTheCustomLayout() {
        writeCurrentTotals();
        // Colours are stored as ARGB longs. With both set, each provider draws a layout that holds
        // contentLL and paints the text in the stored colour, here opaque white, which as an int
        // is -1.
        prefs.edit().putLong("flutter.widgetBgColor", 0xFF2196F3L).putLong("flutter.widgetTextColor", 0xFFFFFFFFL).commit();
        View widget = addWidget(MyWidgetProvider.class, R.layout.widget_layout);
        assertNotNull(widget.findViewById(R.id.contentLL));
        assertEquals(0xFFFFFFFF, ((TextView) widget.findViewById(R.id.bill_out)).getCurrentTextColor());
        assertEquals("¥1234.50", text(widget, R.id.bill_out));
        View day = addWidget(DayWidgetProvider.class, R.layout.day_widget_layout);
        assertNotNull(day.findViewById(R.id.contentLL));
        // Nearly or wholly transparent colours keep their alpha.
        prefs.edit().putLong("flutter.widgetBgColor", 0x0A2196F3L).putLong("flutter.widgetTextColor", 0x00FFFFFFL).commit();
        // New widgets are made after the change, because the ones above are not redrawn.
        for (View transparent : new View[]{addWidget(MyWidgetProvider.class, R.layout.widget_layout),
                addWidget(DayWidgetProvider.class, R.layout.day_widget_layout)}) {
            assertEquals(0x00FFFFFF, ((TextView) transparent.findViewById(R.id.bill_in)).getCurrentTextColor());
        }
    }

    /**
     * WidgetRecevier redraws through updateAppWidget(ComponentName, …), which Robolectric's
     * AppWidgetManager ignores; each provider's update draws the same views in its place.
     */
    void redraw(int... ids) {
        // getAppWidgetProviderFor gives the provider instance the shadow made for that id, and
        // calling its onUpdate reads the preferences again.
        for (int id : ids) {
            widgets.getAppWidgetProviderFor(id).onUpdate(MaoApplication.application,
                    AppWidgetManager.getInstance(MaoApplication.application), new int[]{id});
        }
    }

    @Test
    public void theEyeHidesBothWidgetsTotalsAndShowsThemAgain() {
        writeCurrentTotals();
        int month = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        int day = widgets.createWidget(DayWidgetProvider.class, R.layout.day_widget_layout);
        // The eye on either widget flips one flag, flutter.showWidgetData, which both widgets
        // read. The default of true in the assertion makes a missing key fail too.
        widgets.getViewFor(month).findViewById(R.id.icon_eyes).performClick();
        // Runs what the click queued on the main looper before the flag is read.
        idle();
        assertFalse(prefs.getBoolean("flutter.showWidgetData", true));
        redraw(month, day);
        // Hidden totals show as ¥****, in the month widget's bill_out and the day widget's bill_in
        // alike.
        assertEquals("¥****", text(widgets.getViewFor(month), R.id.bill_out));
        assertEquals("¥****", text(widgets.getViewFor(day), R.id.bill_in));
        // Clicking the day widget's eye sets the flag back, so the month widget shows 1234.50
        // again.
        widgets.getViewFor(day).findViewById(R.id.icon_eyes).performClick();
        idle();
        redraw(month);
        assertEquals("¥1234.50", text(widgets.getViewFor(month), R.id.bill_out));
    }

    @Test
    public void hiddenTotalsAreNotRead() {
        // The stored totals are not JSON, so the widget can show ¥**** only if the hidden flag is
        // checked before those totals are parsed.
        prefs.edit().putBoolean("flutter.showWidgetData", false).putString("flutter.current_user_id", "u1")
                .putString("flutter.app_widget_data_u1", "not json").commit();
        assertEquals("¥****", text(addWidget(MyWidgetProvider.class, R.layout.widget_layout), R.id.bill_out));
    }

    @Test
    public void recordBillOpensQuickRecord() {
        View widget = addWidget(MyWidgetProvider.class, R.layout.widget_layout);
        widget.findViewById(R.id.record_bill).performClick();
        idle();
        // toDart collects the text after "To Dart: recordBill " in lines logged under the
        // MethodChannel tag. "[null]" means one call whose argument printed as null.
        assertEquals("[null]", toDart("recordBill").toString());
    }

    @Test
    public void widgetServiceLogsAndShowsItsToast() {
        // startCommand passes flags 0 and start id 1 after create. The latest toast must read
        // xxxx, and exactly two lines must be logged under the tag xiaoxiao.
        Robolectric.buildService(WidgetService.class).create().startCommand(0, 1);
        assertEquals("xxxx", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowLog.getLogsForTag("xiaoxiao").size());
    }
}
