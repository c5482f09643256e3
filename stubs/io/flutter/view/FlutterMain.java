// Stand-in for the Flutter embedding's FlutterMain: the Flutter assets sit in the APK's
// flutter_assets folder, and there is no engine to initialise.
package io.flutter.view;

import android.content.Context;

public class FlutterMain {

    public static void ensureInitializationComplete(Context applicationContext, String[] args) {
    }

    public static String findAppBundlePath() {
        return "flutter_assets";
    }
}
