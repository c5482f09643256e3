package com.zallerio.auto_bill;

import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zallerio.auto_bill.interfaces.MainDo;
import com.zallerio.auto_bill.view.FloatingView;
import com.zallerio.auto_bill.view.NotifyView;

import java.util.ArrayList;
import java.util.List;

public class MaoApplication extends Application {
    public static MaoApplication application;
    public Handler handler = new Handler(Looper.getMainLooper());
    public List<MainDo> mainDoList = new ArrayList<>();
    /**
     * Made in onCreate, on the main thread, as its Handler needs the main looper.
     */
    public NotifyView notifyView;
    FloatingView floatingView;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        notifyView = new NotifyView();
    }

    /**
     * Shows the helper bubble; while it is shown, a second call does nothing.
     */
    public void showHelperPop() {
        if (floatingView != null) return;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // FloatingView moves x against the drag, so x counts from the right edge.
        lp.gravity = Gravity.END | Gravity.TOP;
        floatingView = new FloatingView(this);
        floatingView.setLayoutParams(lp);
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(floatingView, lp);
    }

    public void removeHelperPop() {
        if (floatingView == null) return;
        if (floatingView.getParent() != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(floatingView);
        }
        floatingView = null;
    }

    /**
     * Hides the bubble for 1 s, so that a screen capture leaves it out.
     */
    public void hidePopForShort() {
        View bubble = floatingView;
        if (bubble == null) return;
        bubble.setVisibility(View.INVISIBLE);
        handler.postDelayed(() -> bubble.setVisibility(View.VISIBLE), 1000);
    }

    /**
     * Quick record: a resumed Flutter UI gets a channel call; otherwise the activity is started
     * with the action as an extra.
     */
    public void showAppWidgetPop() {
        if (MainActivity.isResume) {
            MainActivity.methodChannel.invokeMethod("recordBill", null);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("action", "recordBill");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
