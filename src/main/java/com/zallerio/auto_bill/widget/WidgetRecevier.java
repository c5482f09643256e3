/*
 * Handles the widget's tap broadcasts. The show/hide action flips the stored visibility flag and
 * rebuilds both widget kinds, and every other action is handed to
 * MaoApplication.application.showAppWidgetPop.
 */
package com.zallerio.auto_bill.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zallerio.auto_bill.MaoApplication;

public class WidgetRecevier extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("xiaoxiao", "4444");


        if ("com.tushuoit.UPDATE_SHOW_TEXT".equals(intent.getAction())) {
            SharedPreferences prefs =context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_MULTI_PROCESS);


            // 切换显示状态
            boolean isShow = !(prefs.getBoolean("flutter.showWidgetData", true));

            // commit writes synchronously, so the new flag is stored before the rebuilds below
            // read it.
            prefs.edit().putBoolean("flutter.showWidgetData", isShow).commit();

            // 更新小组件UI
            ComponentName widget = new ComponentName(context, MyWidgetProvider.class);
            // Updating by ComponentName replaces the views of every placed instance of that
            // provider, so all month and day widgets change together.
            AppWidgetManager.getInstance(context).updateAppWidget(widget
                    , MyWidgetProvider.getRemoteViews(context));

            ComponentName dayWidget = new ComponentName(context, DayWidgetProvider.class);
            AppWidgetManager.getInstance(context).updateAppWidget(dayWidget
                    , DayWidgetProvider.getRemoteViews(context));

        }else{

            MaoApplication.application.showAppWidgetPop();

        }
    }

}
