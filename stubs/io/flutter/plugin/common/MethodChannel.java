// Stand-in for the Flutter embedding's MethodChannel. The Dart side of the app is not in this
// repository, so a call to Dart is written to the log ("To Dart: <method> <arguments>"); the
// handler is kept for calls from Dart.
package io.flutter.plugin.common;

import android.util.Log;

public class MethodChannel {
    private MethodCallHandler handler;

    public MethodChannel(BinaryMessenger messenger, String name) {
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
    }

    public void invokeMethod(String method, Object arguments) {
        Log.i("MethodChannel", "To Dart: " + method + " " + arguments);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void notImplemented();
    }
}
