/*
 * Tracks how far a finger moves vertically over one gesture and calls TouchOutCallback.onTouchOut
 * when the gesture ends with a net upward movement beyond a threshold. onInterceptTouchEvent
 * watches gestures aimed at children without taking them and uses outEdge. onTouchEvent handles
 * touches that reach the layout itself and uses a fixed −40 px. setCallBack must be called before
 * any such gesture ends.
 */
package com.zallerio.auto_bill.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class MyView extends LinearLayout {

    /**
     * Starts at −40 px and becomes −30 dp once setCallBack runs, for example −90 px at density 3.
     */
    int outEdge = -40;

    float initY = 0;
    /**
     * Sum of vertical deltas since ACTION_DOWN. For example, a move from y=200 to 180 and then to
     * 150 gives −20 + −30 = −50, which is below −40, so the callback fires.
     */
    float totalY = 0;
    public MyView(Context context) {
        super(context);
    }

    public MyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    TouchOutCallback callBack;
    public void setCallBack(TouchOutCallback callBack) {
        this.callBack = callBack;
        outEdge = 0 - dip2px(getContext(), 30f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i("xiaoxiao---touch", "touch");
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            initY = event.getY();
            totalY = 0;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float y = event.getY();
            totalY += (y - initY);
            initY = y;
            Log.i("xiaoxiao---touch", totalY + "");
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            if (totalY < -40) {
                callBack.onTouchOut();
            }
            return true;
        }
        // Returning true after ACTION_DOWN is what makes the later MOVE and UP events of the
        // gesture arrive here.
        return true;
    }

    public static int dip2px(Context context, float dipValue){
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds positive values to the nearest pixel. For example, 30 dp at density
        // 2.75 gives 82.5 + 0.5 = 83.
        return (int)(dipValue * scale + 0.5f);

    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        Log.i("xiaoxiao---touch", "touch");
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            initY = event.getY();
            totalY = 0;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float y = event.getY();
            totalY += (y - initY);
            initY = y;
            Log.i("xiaoxiao---touch", totalY + "");
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            if (totalY < outEdge) {
                callBack.onTouchOut();
            }
            return super.onInterceptTouchEvent(event);
        }
        // Always defers to super, so the gesture is only observed here and is never taken from the
        // children.
        return super.onInterceptTouchEvent(event);
    }
}
