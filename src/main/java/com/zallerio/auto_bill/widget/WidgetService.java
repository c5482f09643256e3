/*
 * A service that does no work beyond logging and showing a toast when it is created and each time
 * it is started.
 */
package com.zallerio.auto_bill.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

/**
 *对应的小部件的后台服务
 */
public class WidgetService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("xiaoxiao", "1111");
        // Returning null means no client can bind to this service.
        return null;
    }

    @Override
    public void onCreate() {

        Log.i("xiaoxiao", "2222");
        Toast.makeText(this, "xxxx", Toast.LENGTH_LONG).show();

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i("xiaoxiao", "3333");
        Toast.makeText(this, "xxxx", Toast.LENGTH_LONG).show();

        // The restart behavior is left to the base class's default return value.
        return super.onStartCommand(intent, flags, startId);
    }

}
