/*
 * Checks that launching MainActivity brings up the whole app: the static application instance is
 * the running application, the Dart channel exists, and the activity has registered itself in
 * mainDoList during onCreate.
 */
package com.zallerio.auto_bill;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launchingMainActivityStartsTheApp() {
        MainActivity activity = TestSupport.startApp();
        assertSame(RuntimeEnvironment.getApplication(), MaoApplication.application);
        assertNotNull(MainActivity.methodChannel);
        assertTrue(MaoApplication.application.mainDoList.contains(activity));
    }
}
