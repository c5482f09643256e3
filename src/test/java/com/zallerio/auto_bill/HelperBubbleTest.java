/*
 * Exercises the floating helper bubble on a resumed MainActivity: Dart's showHelperPop adds a
 * FloatingView as a window overlay, and the tests drive it with synthetic touches. A tap opens the
 * menu once the clock moves on, two quick taps start a screen capture instead, and a move of more
 * than 5 px is a drag that ends with the bubble snapped to an edge. The last two tests run the OCR
 * path on a drawn bitmap and turn a laid-out view into a bitmap.
 */
package com.zallerio.auto_bill;

import static com.zallerio.auto_bill.TestSupport.idle;
import static com.zallerio.auto_bill.TestSupport.later;
import static com.zallerio.auto_bill.TestSupport.toDart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Binder;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zallerio.auto_bill.ocr.ScreenshotOCRHelper;
import com.zallerio.auto_bill.view.FloatingView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelperBubbleTest {
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the channel exists and
        // isResume is true.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    FloatingView showBubble() {
        // onMethodCall answers success for showHelperPop, which is what callFromDart returns here.
        assertEquals("success", TestSupport.callFromDart(controller.get(), "showHelperPop", null));
        idle();
        List<View> overlays = TestSupport.overlays();
        // The bubble is the only overlay, so the first one is returned, or null when none is
        // shown.
        return overlays.isEmpty() ? null : (FloatingView) overlays.get(0);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, and the meta state is 0; each call dispatches one
        // event straight to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * A finger put down at (200, 200), moved by dx, and lifted.
     */
    static void drag(View bubble, float dx) {
        touch(bubble, MotionEvent.ACTION_DOWN, 200, 200);
        touch(bubble, MotionEvent.ACTION_MOVE, 200 + dx, 200);
        touch(bubble, MotionEvent.ACTION_UP, 200 + dx, 200);
    }

    static void tap(View bubble) {
        drag(bubble, 0);
    }

    static boolean menuOpen(View bubble) {
        // The menu counts as open while its quick_record view can be found inside the bubble.
        return bubble.findViewById(R.id.quick_record) != null;
    }

    static int x(View bubble) {
        // x comes from the window layout params; with END gravity it is the distance from the
        // right edge of the screen.
        return ((WindowManager.LayoutParams) bubble.getLayoutParams()).x;
    }

    @Test
    public void bubbleShowsOnceAndItsMenuOpensAndCloses() throws Exception {
        FloatingView bubble = showBubble();
        assertNotNull(bubble);
        showBubble();
        // The second showHelperPop does nothing while a bubble is on screen, so there is still one
        // overlay.
        assertEquals(1, TestSupport.overlays().size());

        tap(bubble);
        later(500);
        assertTrue(menuOpen(bubble));
        bubble.findViewById(R.id.cancel).performClick();
        // Cancel closes the menu at once, without moving the clock.
        assertFalse(menuOpen(bubble));

        Thread.sleep(300);
        tap(bubble);
        later(500);
        bubble.findViewById(R.id.dismiss_pop).performClick();
        // dismiss_pop takes the bubble out of the window manager altogether.
        assertEquals(0, TestSupport.overlays().size());
    }

    @Test
    public void quickRecordReachesDartInFrontAndFromTheBackground() throws Exception {
        FloatingView bubble = showBubble();
        tap(bubble);
        later(500);
        bubble.findViewById(R.id.quick_record).performClick();
        // With the activity in front, quick record calls "recordBill" over the channel with no
        // arguments, which shows as "[null]".
        assertEquals("[null]", toDart("recordBill").toString());

        // Pausing sets isResume to false, so the next quick record starts the activity instead of
        // calling Dart.
        controller.pause().stop();
        Thread.sleep(300);
        tap(bubble);
        later(500);
        bubble.findViewById(R.id.quick_record).performClick();
        Intent started = shadowOf(MaoApplication.application).getNextStartedActivity();
        assertEquals("recordBill", started.getStringExtra("action"));
        controller.newIntent(started);
        // The new intent's action goes to Dart through passActionToDart with an empty map, because
        // it carries no billId.
        assertEquals("[null, {}]", toDart("recordBill").toString());
    }

    @Test
    public void doubleTapCapturesTheScreenInsteadOfOpeningTheMenu() {
        FloatingView bubble = showBubble();
        tap(bubble);
        tap(bubble);
        later(1000);
        // Two quick taps never open the menu, even after a full second.
        assertFalse(menuOpen(bubble));
        ShadowActivity.IntentForResult consent = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertNotNull(consent);
        // The capture is started for a result with the activity's own request code, so
        // onActivityResult will route the answer to screenshotManager.
        assertEquals(MainActivity.SCREEN_CAPTURE_REQUEST_CODE, consent.requestCode);

        // Consent given: Dart is sent home and the bubble is hidden for 1 s.
        Intent result = new Intent();
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        result.putExtras(extras);
        // RESULT_OK for the capture request reaches onActivityResult and from there
        // screenshotManager.
        shadowOf(controller.get()).receiveResult(consent.intent, Activity.RESULT_OK, result);
        assertEquals(1, toDart("goHome").size());
        assertEquals(View.INVISIBLE, bubble.getVisibility());
        later(1000);
        // hidePopForShort hides the bubble during the capture and shows it again 1000 ms later.
        assertEquals(View.VISIBLE, bubble.getVisibility());
    }

    @Test
    public void aMoveOfUpTo5pxIsATapAndALongerOneADrag() throws Exception {
        FloatingView bubble = showBubble();
        drag(bubble, 4);
        later(500);
        // A 4 px move still counts as a tap, so the menu opens.
        assertTrue(menuOpen(bubble));
        bubble.findViewById(R.id.cancel).performClick();
        later(500);
        Thread.sleep(300);
        drag(bubble, 6);
        later(500);
        // A 6 px move is past the limit and counts as a drag, so no menu opens.
        assertFalse(menuOpen(bubble));
    }

    @Test
    public void aReleasedBubbleSnapsToTheNearerEdge() {
        FloatingView bubble = showBubble();
        int screenWidth = bubble.getResources().getDisplayMetrics().widthPixels;
        // 30 dp in pixels is how far a snapped bubble sits beyond the screen edge.
        int thirty = Utils.dpToPx(bubble.getContext(), 30f);
        // x counts from the right edge, and a drag to the left raises it. Idling runs the snap
        // animation through. The parked bubble stays so until a finger rests on it for 300 ms,
        // which brings it fully back on screen.
        drag(bubble, -20);
        idle();
        // After a short drag the bubble is nearer the right edge, so it parks with 30 dp past that
        // edge and x is -thirty.
        assertEquals(-thirty, x(bubble));
        later(1000);
        assertEquals(-thirty, x(bubble));
        touch(bubble, MotionEvent.ACTION_DOWN, 200, 200);
        later(400);
        assertEquals(0, x(bubble));
        drag(bubble, -screenWidth);
        idle();
        // A drag across the whole width sends it to the left edge, again 30 dp past it; for
        // example, a 1080 px screen, a 120 px bubble and 30 dp = 90 px give x = 1080 - 120 + 90 =
        // 1050.
        assertEquals(screenWidth - bubble.getWidth() + thirty, x(bubble));
    }

    /**
     * NATIVE graphics mode makes Robolectric draw real pixels, which the recognizer needs to read
     * the text.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCapturedScreenIsReadAndSentToDart() throws Exception {
        Bitmap screen = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(40);
        canvas.drawText("￥88.00", 420, 80, paint);
        canvas.drawText("支付成功", 20, 80, paint);
        // The amount sits on the same baseline as "支付成功" but to its right, and "微信支付" is lower
        // down, so a line-by-line reading puts them in that order.
        canvas.drawText("微信支付", 20, 300, paint);
        // The bitmap is handed in directly, with no capture, starting at the OCR step.
        controller.get().onScreenshotTaken(screen);
        // The test polls for up to 600 × 50 ms = 30 s of real time, idling each round so the
        // result posted back can reach the channel.
        for (int i = 0; i < 600 && toDart("ocrResult").isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        String result = toDart("ocrResult").get(0);
        int paid = result.indexOf("支付成功");
        int amount = result.indexOf("88.00");
        int below = result.indexOf("微信支付");
        assertTrue(result, paid >= 0 && paid < amount && amount < below);
        // The path runs from just after "path=" to the end of "ocr.jpeg", which is 8 characters
        // long; the saved image must not be empty.
        String path = result.substring(result.indexOf("path=") + 5, result.indexOf("ocr.jpeg") + 8);
        assertTrue(path, new File(path).length() > 0);
    }

    @Test
    public void aViewBecomesABitmap() {
        TextView view = new TextView(controller.get());
        view.setText("支出");
        // Exact 120 × 40 specs and a matching layout give the view a known size.
        view.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 120, 40);
        Bitmap bitmap = ScreenshotOCRHelper.takeScreenshot(view);
        assertEquals(120, bitmap.getWidth());
        // The bitmap takes its size from the laid-out view.
        assertEquals(40, bitmap.getHeight());
    }
}
