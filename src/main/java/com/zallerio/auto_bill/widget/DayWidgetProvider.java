/*
 * Builds the home-screen widget that shows today's expense and income, reading every setting and
 * the bill data from the "FlutterSharedPreferences" store on each build. Both onUpdate and
 * WidgetRecevier call the static getRemoteViews. It picks a layout by whether a background color
 * is stored, optionally recolors the text, and wires the open-app, record and show/hide tap
 * targets. Last, it fills the two amounts. Stored totals appear only when their time field equals
 * today's date; otherwise "0.00" or a masked "****" is shown.
 */
package com.zallerio.auto_bill.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.zallerio.auto_bill.MainActivity;
import com.zallerio.auto_bill.R;
import com.zallerio.auto_bill.model.MonthBillInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 实现应用小部件功能
 */
public class DayWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        appWidgetManager.updateAppWidget(appWidgetIds, getRemoteViews(context));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    /**
     * RemoteViews can only carry an image as a bitmap or a resource, so a drawable tinted in code
     * must be rasterized first. A BitmapDrawable's own bitmap is returned as is, without copying
     * or resizing.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }
        // 非位图的 drawable 绘制到固定 462x462 的位图上
        Bitmap bitmap = Bitmap.createBitmap(462, 462, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }


    public static Drawable getColoredRoundRectDrawable(Context context, int color, int drawableId) {
        // mutate gives this drawable its own state, so setColor does not also recolor other
        // drawables loaded from the same resource. A drawable that is not a GradientDrawable comes
        // back with its original colors.
        Drawable drawable = ContextCompat.getDrawable(context, drawableId).mutate();
        if(drawable instanceof GradientDrawable){
            ((GradientDrawable) drawable).setColor(color);
        }
        return drawable;
    }



    public static RemoteViews getRemoteViews(Context context){

        SharedPreferences prefs =context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_MULTI_PROCESS);

        RemoteViews remoteViews;

        // A stored value of 0 means no custom background, so fully transparent black (0x00000000)
        // cannot be chosen. Any other value selects the custom layout with a tinted background
        // image.
        if(prefs.getLong("flutter.widgetBgColor",0)!=0){
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.custom_day_widget_layout);
            // The long becomes 8 hex digits, zero-padded so a low alpha is kept. For example,
            // 0xFF2196F3 becomes "#ff2196f3" and 0x0A2196F3 "#0a2196f3".
            int bgColorInt = Color.parseColor("#"+String.format("%08x", prefs.getLong("flutter.widgetBgColor",0)));
            // The resource is set first and the bitmap next; RemoteViews applies its actions in
            // order, so the tinted bitmap is what finally shows.
            remoteViews.setImageViewResource(R.id.widget_container, R.drawable.wideget_round_bg);
            remoteViews.setImageViewBitmap(R.id.widget_container,drawableToBitmap(getColoredRoundRectDrawable(context,bgColorInt,R.drawable.wideget_round_bg)));

            // In the custom layout the open-app tap target is contentLL rather than the container,
            // which holds the background image.
            remoteViews.setOnClickPendingIntent(R.id.contentLL,
                    PendingIntent.getActivity(context, 10, new Intent(context, MainActivity.class),
                            PendingIntent.FLAG_UPDATE_CURRENT
                                    | PendingIntent.FLAG_IMMUTABLE));
        }else{
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.day_widget_layout);

            remoteViews.setOnClickPendingIntent(R.id.widget_container,
                    PendingIntent.getActivity(context, 10, new Intent(context, MainActivity.class),
                            PendingIntent.FLAG_UPDATE_CURRENT
                                    | PendingIntent.FLAG_IMMUTABLE));
        }


        // Uses the same 0-means-unset rule and padded hex conversion as the background color.
        if(prefs.getLong("flutter.widgetTextColor",0)!=0){
            int textColorInt = Color.parseColor("#"+String.format("%08x", prefs.getLong("flutter.widgetTextColor",0)));
            remoteViews.setTextColor(R.id.bill_out_title, textColorInt);
            remoteViews.setTextColor(R.id.bill_in_title, textColorInt);
            remoteViews.setTextColor(R.id.bill_out, textColorInt);
            remoteViews.setTextColor(R.id.bill_in, textColorInt);
        }

        // A missing key reads as true, so amounts are shown until the eye toggle stores false.
        boolean showData = prefs.getBoolean("flutter.showWidgetData", true);

        //点击记录事件
        Intent recordIntent = new Intent(context, WidgetRecevier.class);
        recordIntent.setAction("com.tushuoit.autobill.guaimao_widget_record_bill1");
        recordIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // Both broadcasts use request code 0, but their actions differ. That keeps them separate
        // PendingIntents, so FLAG_UPDATE_CURRENT does not make one overwrite the other.
        PendingIntent recordPendingIntent = PendingIntent.getBroadcast(context, 0, recordIntent, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.record_bill, recordPendingIntent);


        Intent intent = new Intent(context, WidgetRecevier.class);
        intent.setAction("com.tushuoit.UPDATE_SHOW_TEXT");
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.icon_eyes, pendingIntent);

        // The masked branch returns after every tap target is wired, so the eye icon can still
        // reveal the amounts. No user data is read while they are hidden.
        if(!showData){
            remoteViews.setTextViewText(R.id.bill_out, "¥****");
            remoteViews.setTextViewText(R.id.bill_in, "¥****");
            return remoteViews;
        }


        String userId = prefs.getString("flutter.current_user_id", "");

        if(!TextUtils.isEmpty(userId)){
            // Daily totals are stored per user, under a key ending in the current user id.
            String  widgetDataJsonStr = prefs.getString("flutter.app_widget_day_data_" + userId, "");
            if(!TextUtils.isEmpty(widgetDataJsonStr)) {
                MonthBillInfo monthBillInfo = new Gson().fromJson(widgetDataJsonStr, MonthBillInfo.class);
                // Formats today as year, month and day joined by 年 and 月. The result must match
                // monthBillInfo.time character for character, so a record saved on an earlier day
                // shows zeros instead of stale totals.
                SimpleDateFormat formatter    =   new    SimpleDateFormat("yyyy年MM月dd");
                Date curDate      =   new    Date(System.currentTimeMillis());//获取当前时间
                String dateStr = formatter.format(curDate);
                Log.i("xiaoxiao---tiem", dateStr);

                if(dateStr.equals(monthBillInfo.time)) {
                    remoteViews.setTextViewText(R.id.bill_out, "¥" + monthBillInfo.dayOutBillAmount);
                    remoteViews.setTextViewText(R.id.bill_in, "¥" + monthBillInfo.dayInBillAmount);
                }else{
                    remoteViews.setTextViewText(R.id.bill_out, "¥" + "0.00");
                    remoteViews.setTextViewText(R.id.bill_in, "¥" + "0.00");
                }

                return remoteViews;
            }
        }
        // Reached when there is no user id or no stored entry; zeros are written rather than
        // leaving the layout's default text.
        remoteViews.setTextViewText(R.id.bill_out, "¥" + "0.00");
        remoteViews.setTextViewText(R.id.bill_in, "¥" + "0.00");
        return remoteViews;
    }

}
