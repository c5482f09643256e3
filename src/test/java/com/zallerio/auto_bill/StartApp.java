package com.zallerio.auto_bill;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Android is the app's host and Robolectric stands in for it here. This launches
 * MainActivity from the launcher, as Android does (the manifest's MaoApplication is made first).
 * Run it with -Drobolectric.logging=stdout to see what the app logs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.zallerio.auto_bill", MainActivity.class.getName());
        Robolectric.buildActivity(MainActivity.class, launch).setup();
    }
}
