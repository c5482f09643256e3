/*
 * Captures the screen through a MediaProjection that mirrors the display into a one-image
 * ImageReader, and delivers each frame as a Bitmap to a ScreenshotCallback. The first
 * startScreenshot call only launches the system consent screen, and the caller must route its
 * result to onActivityResult. That method stores the grant, sends "goHome" over the method
 * channel, calls hidePopForShort and, 500 ms later, builds the projection through getBitmap. Later
 * startScreenshot calls reuse the projection and deliver a frame 100 ms later. The projection,
 * virtual display and reader are shared fields, torn down by stopScreenshot or by the projection's
 * onStop callback.
 */
package com.zallerio.auto_bill.ocr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.zallerio.auto_bill.MainActivity;
import com.zallerio.auto_bill.MaoApplication;

import java.nio.ByteBuffer;

public class ScreenshotManager {

    private MediaProjectionManager projectionManager;
    private VirtualDisplay virtualDisplay;
    private MediaProjection mediaProjection;
    private int screenWidth;
    private int screenHeight;
    private int screenDensity;
    ImageReader imageReader;
    /**
     * Holds -100 until a grant arrives; together with data, it is the consent result that
     * getBitmap passes to getMediaProjection.
     */
    int resultCode = -100;
    Intent data = null;
    private Context context;

    /**
     * Screen size and density are read once here, so the reader and virtual display keep the size
     * from construction and ignore later rotation.
     */
    public ScreenshotManager(Context context) {
        this.context = context;
        projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        screenDensity = metrics.densityDpi;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    public void startScreenshot(Activity activity, int requestCode, ScreenshotCallback callback) {
        // With no projection yet, consent is requested; the result returns to the activity under
        // requestCode, and this callback is not used on this path.
        if (mediaProjection == null) {
            Intent screenCaptureIntent = projectionManager.createScreenCaptureIntent();
            activity.startActivityForResult(screenCaptureIntent, requestCode);
        } else {
            MaoApplication.application.hidePopForShort();
            getBitmap(activity, callback, false);
        }
    }

    public void onActivityResult(final Activity activity, final int resultCode, final Intent data, final ScreenshotCallback callback, final boolean isFirst) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        this.resultCode = resultCode;
        this.data = data;

        MainActivity.methodChannel.invokeMethod("goHome", null);
        MaoApplication.application.hidePopForShort();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This uses the context from the constructor, not the activity passed to
                // onActivityResult.
                getBitmap(context, callback, isFirst);
            }
        }, 500);
    }

    void getBitmap(Context context, final ScreenshotCallback callback, final boolean isFirst) {
        projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The projection, reader and display are built only once; later calls reuse them until
        // onStop or stopScreenshot clears mediaProjection.
        if (mediaProjection == null) {
            mediaProjection = projectionManager.getMediaProjection(resultCode, data);
            // With maxImages set to 1, only one frame is held, and it must be closed before
            // another can be acquired.
            imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 1);

            // When the system stops the projection, its display and reader are released and the
            // field is cleared so the next call builds a new one.
            mediaProjection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    virtualDisplay.release();
                    imageReader.close();
                    mediaProjection = null;
                }
            }, new Handler());

            virtualDisplay = mediaProjection.createVirtualDisplay(
                    "Screenshot",
                    screenWidth,
                    screenHeight,
                    screenDensity,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    imageReader.getSurface(),
                    null,
                    null
            );
        }

        // When isFirst is true, the projection is only set up and no picture is taken.
        if (isFirst) {
            return;
        }

        // If no frame is ready after the 100 ms delay, acquireLatestImage returns null and the
        // callback is not called.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Image image = imageReader.acquireLatestImage();
                if (image != null) {
                    Bitmap bitmap = imageToBitmap(image);
                    if (callback != null) {
                        callback.onScreenshotTaken(bitmap);
                    }
                    // Closing the image frees the reader's single slot for the next capture.
                    image.close();
                }
            }
        }, 100);
    }

    private Bitmap imageToBitmap(Image image) {
        int width = screenWidth;
        int height = screenHeight;
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer buffer = planes[0].getBuffer();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        // For example, a width of 1080 with 4-byte pixels and a rowStride of 4352 gives 4352 -
        // 4320 = 32 bytes of padding, so the bitmap is 1088 pixels wide and its extra columns hold
        // padding.
        int rowPadding = rowStride - pixelStride * width;

        Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        return bitmap;
    }

    /**
     * Clearing mediaProjection makes the next startScreenshot request consent again.
     */
    public void stopScreenshot() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    public interface ScreenshotCallback {
        void onScreenshotTaken(Bitmap bitmap);
    }
}
