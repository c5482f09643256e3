/*
 * Links the Flutter UI and the native side over the "auto_bill" method channel. Dart calls come in
 * through onMethodCall to show or remove popups and the helper bubble, and native code calls back
 * into Dart through the static channel. An intent carrying an "action" extra is forwarded to Dart
 * as a channel call on first creation and in onNewIntent. A screen capture runs as a chain:
 * ScreenCapture starts it with request code 1001, onActivityResult hands the result to
 * ScreenshotManager, onScreenshotTaken passes the bitmap to OCR, and onSuccess sends the text and
 * path to Dart as "ocrResult".
 */
package com.zallerio.auto_bill;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.zallerio.auto_bill.interfaces.MainDo;
import com.zallerio.auto_bill.ocr.ScreenshotManager;
import com.zallerio.auto_bill.ocr.ScreenshotOCRHelper;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class MainActivity extends FlutterActivity implements MainDo, MethodChannel.MethodCallHandler,
        ScreenshotManager.ScreenshotCallback, ScreenshotOCRHelper.OCRCallback {
    /**
     * onActivityResult matches on this code, so results for other requests never reach
     * screenshotManager.
     */
    static final int SCREEN_CAPTURE_REQUEST_CODE = 1001;

    /**
     * Static, so code that has no reference to the activity, such as
     * MaoApplication.showAppWidgetPop, can call into Dart; it holds the channel of the most
     * recently configured engine.
     */
    public static MethodChannel methodChannel;
    /**
     * True between onResume and onPause.
     */
    public static boolean isResume = false;
    ScreenshotManager screenshotManager;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Flutter pairs channels by name, so Dart must open its channel as "auto_bill" or calls in
        // either direction go unanswered.
        methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "auto_bill");
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenshotManager = new ScreenshotManager(this);
        // Registered so the application can reach the activity as a MainDo; onDestroy removes it
        // again, so a destroyed activity stays out of the list.
        MaoApplication.application.mainDoList.add(this);
        // A recreated activity (rotation) keeps its intent; its action has been passed already.
        if (savedInstanceState == null) passActionToDart(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent rather than the one that
        // first started the activity.
        setIntent(intent);
        passActionToDart(intent);
    }

    /**
     * An "action" extra, put there by a popup or quick record while the app was not in front, is
     * passed on to Dart with the bill it names.
     */
    void passActionToDart(Intent intent) {
        String action = intent == null ? null : intent.getStringExtra("action");
        // A null intent or a missing or empty action sends nothing.
        if (Utils.isEmpty(action)) return;
        Map<String, Object> datas = new HashMap<>();
        // Without a billId extra the map stays empty, so Dart receives {} as the call's argument.
        if (intent.hasExtra("billId")) {
            datas.put("billId", intent.getStringExtra("billId"));
        }
        methodChannel.invokeMethod(action, datas);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResume = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResume = false;
    }

    @Override
    protected void onDestroy() {
        MaoApplication.application.mainDoList.remove(this);
        super.onDestroy();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        MaoApplication app = MaoApplication.application;
        // Each known method does its work and then answers success(null); any other name gets
        // notImplemented and returns early, so the result is never answered twice.
        switch (call.method) {
            case "showBillNotify":
                // Arguments are read by key, and a key Dart did not send comes through as null.
                app.notifyView.showBillNotify(call.argument("popType"), call.argument("desc"), call.argument("billInfo"),
                        call.argument("assetsList"), call.argument("classifyDataName"), app);
                break;
            case "removeAnalysisPop":
                app.notifyView.removeAnalysisPop();
                break;
            case "showHelperPop":
                app.showHelperPop();
                break;
            default:
                result.notImplemented();
                return;
        }
        result.success(null);
    }

    @Override
    public void ScreenCapture() {
        screenshotManager.startScreenshot(this, SCREEN_CAPTURE_REQUEST_CODE, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SCREEN_CAPTURE_REQUEST_CODE) {
            // Only results for the capture request go on, with this activity as the callback that
            // later receives the bitmap.
            screenshotManager.onActivityResult(this, resultCode, data, this, false);
        }
    }

    @Override
    public void onScreenshotTaken(Bitmap bitmap) {
        // The bitmap goes to OCR with this activity as the callback, which ends in onSuccess or
        // onFailure.
        ScreenshotOCRHelper.recognizeText(this, bitmap, this);
    }

    @Override
    public void onSuccess(String recognizedText, String path) {
        Map<String, Object> datas = new HashMap<>();
        datas.put("text", recognizedText);
        datas.put("path", path);
        // Dart gets the recognized text together with the file path the helper reports.
        methodChannel.invokeMethod("ocrResult", datas);
    }

    @Override
    public void onFailure(Exception e) {
        // A failed recognition is only logged, and Dart gets no call.
        Log.e("MainActivity", "text recognition failed", e);
    }
}
