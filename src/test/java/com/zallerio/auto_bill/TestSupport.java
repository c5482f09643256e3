package com.zallerio.auto_bill;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Starts the app as Android does, builds screens of nodes as a device hands them to the
 * accessibility service, and reads the calls that went to Dart.
 */
public class TestSupport {

    public static MainActivity startApp() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * A call from Dart on the channel; answers what the app replied.
     */
    public static String callFromDart(MainActivity activity, String method, Object args) {
        String[] answer = new String[1];
        activity.onMethodCall(new MethodCall(method, args), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = "success";
            }

            @Override
            public void notImplemented() {
                answer[0] = "notImplemented";
            }
        });
        return answer[0];
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void later(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The app's overlay windows on screen, oldest first.
     */
    public static List<View> overlays() {
        WindowManager windowManager = (WindowManager) MaoApplication.application.getSystemService(Context.WINDOW_SERVICE);
        List<View> overlays = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    /**
     * The arguments of each call to Dart of this method, in order.
     */
    public static List<String> toDart(String method) {
        List<String> calls = new ArrayList<>();
        String prefix = "To Dart: " + method + " ";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MethodChannel")) {
            if (item.msg.startsWith(prefix)) calls.add(item.msg.substring(prefix.length()));
        }
        return calls;
    }

    /**
     * A sealed root whose leaves show these texts in order.
     */
    public static AccessibilityNodeInfo screen(String... texts) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        for (String text : texts) {
            AccessibilityNodeInfo leaf = AccessibilityNodeInfo.obtain();
            leaf.setText(text);
            shadowOf(root).addChild(leaf);
        }
        root.setSealed(true);
        return root;
    }
}
