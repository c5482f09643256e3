/*
 * Shows a draggable floating button in its own window that swaps between a semi-transparent
 * collapsed view and an expanded menu. onTouchEvent turns raw touches into window moves, taps and
 * double taps, and uses a Handler to delay work: a single tap expands the menu after 300 plus 150
 * ms, while a second tap within 250 ms triggers a screen capture instead. A drag ends in
 * moveToNearestEdge, which parks the window 30 dp past a side and sets hasHalfStatus; the next
 * touch down reads that flag to slide the window back through resetStatus.
 */
package com.zallerio.auto_bill.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zallerio.auto_bill.MaoApplication;
import com.zallerio.auto_bill.R;
import com.zallerio.auto_bill.Utils;

public class FloatingView extends FrameLayout {
    private static final int ANIMATION_DURATION = 300;

    private WindowManager windowManager;
    View expandView;
    View defaultView;

    /**
     * The window's params, shared with the WindowManager; every move writes x or y here and then
     * calls updateViewLayout. setLayoutParams must be called before the first touch or edge snap.
     */
    private WindowManager.LayoutParams layoutParams;
    private float lastX;
    private float lastY;
    private boolean isDragging = false;
    private boolean isExpanded = false;

    /**
     * Read once in init; both edge calculations compare the view's centre against half of it.
     */
    private int screenWidth;

    Handler handler = new Handler();
    /**
     * Posted 300 ms after a non-drag tap, so a second tap inside the 250 ms double-tap window can
     * still remove it before the menu opens.
     */
    Runnable clickRun = new Runnable() {
        @Override
        public void run() {
            toggleChildButtons();
        }
    };

    /**
     * Runs 300 ms after touch down and only does something while the window is parked past an
     * edge, clearing the flag after it starts the slide back.
     */
    Runnable resetRun = new Runnable() {
        @Override
        public void run() {
            if (hasHalfStatus) {
                resetStatus();
                hasHalfStatus = false;
            }
        }
    };

    public FloatingView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Time of the last non-drag ACTION_UP; the next tap counts as a double tap if it lands less
     * than 250 ms later.
     */
    long lastTapTime = 0;
    /**
     * True while the window is parked partly off screen after moveToNearestEdge; resetRun reads
     * and clears it.
     */
    boolean hasHalfStatus = false;
    String slide = "";

    private void init(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

        // 初始化子View控件
        expandView = View.inflate(context, R.layout.help_pop_layout, null);

        defaultView = View.inflate(context, R.layout.default_pop_layout, null);

        // The collapsed button is drawn at 60% opacity, and only it is attached at first;
        // expandView is swapped in on a tap.
        defaultView.setAlpha(0.6f);

        addView(defaultView);

        expandView.findViewById(R.id.short_screen).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The capture only runs when mainDoList has an entry, and it uses the first one.
                // The menu collapses either way.
                if (MaoApplication.application.mainDoList.size() > 0) {
                    MaoApplication.application.mainDoList.get(0).ScreenCapture();
                }
                showDefaultView();
            }
        });

        expandView.findViewById(R.id.quick_record).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                MaoApplication.application.showAppWidgetPop();
                showDefaultView();
            }
        });

        expandView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showDefaultView();
            }
        });

        expandView.findViewById(R.id.dismiss_pop).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guarded by getParent so that the view is removed only while it is attached,
                // before the whole helper window is torn down.
                if (expandView != null && expandView.getParent() != null) {
                    removeView(expandView);
                }
                MaoApplication.application.removeHelperPop();
            }
        });

    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the window itself moves under the
                // finger, which would shift view-relative coordinates.
                lastX = event.getRawX();
                lastY = event.getRawY();
                isDragging = false;
                // If the view is parked partly off screen, it slides fully back 300 ms after touch
                // down. A double tap or a drag cancels this.
                handler.postDelayed(resetRun, 300);
                return true;

            case MotionEvent.ACTION_MOVE:
                float deltaX = event.getRawX() - lastX;
                float deltaY = event.getRawY() - lastY;

                // The 5 px threshold applies to each move event's delta rather than the total, and
                // a drag also cancels the pending slide back. The window follows the finger even
                // below the threshold.
                if (Math.abs(deltaX) > 5 || Math.abs(deltaY) > 5) {
                    isDragging = true;
                    handler.removeCallbacks(resetRun);
                }

                // x moves opposite to the finger's horizontal motion while y follows it, so the
                // params must be set up to match this.
                layoutParams.x -= deltaX;
                layoutParams.y += deltaY;

                Log.i("xiaoxiao", layoutParams.x + "");

                windowManager.updateViewLayout(this, layoutParams);

                lastX = event.getRawX();
                lastY = event.getRawY();

                return true;

            case MotionEvent.ACTION_UP:
                if (!isDragging) {
                    // 双击截屏，单击延迟展开
                    if ((System.currentTimeMillis() - lastTapTime) < 250) {
                        // The first tap's clickRun is still pending, since 250 ms is less than its
                        // 300 ms delay; removing it keeps the menu closed on a double tap.
                        handler.removeCallbacks(clickRun);
                        handler.removeCallbacks(resetRun);
                        if (MaoApplication.application.mainDoList.size() > 0) {
                            MaoApplication.application.mainDoList.get(0).ScreenCapture();
                            showDefaultView();
                        }
                    } else {
                        handler.postDelayed(clickRun, 300);
                    }
                    // Updated on every non-drag release, so the next tap is measured from this
                    // one.
                    lastTapTime = System.currentTimeMillis();
                } else {
                    // Only a drag snaps to an edge on release; a tap leaves the position
                    // unchanged.
                    moveToNearestEdge();
                }
                return true;
        }

        return super.onTouchEvent(event);
    }

    private void moveToNearestEdge() {
        int targetX;

        // Chooses a side by the view's centre. For example, with screenWidth 1080 and width 150, x
        // = 600 gives 675 > 540, so the target is the right-hand park position.
        if (layoutParams.x + getWidth() / 2 > screenWidth / 2) {
            // The view is pushed 30 dp past the edge. At density 3 this is 30 dp = 90 px, giving
            // 1080 − 150 + 90 = 1020.
            targetX = screenWidth - getWidth() + Utils.dpToPx(getContext(), 30f); // 向右侧移动
            Log.i("xiaoxiao---- left", getWidth() + "");
            Log.i("xiaoxiao---- left", targetX + "");

            Log.i("xiaoxiao---- layout", layoutParams.x + "");
            slide = "left";
        } else {
            targetX = 0 - Utils.dpToPx(getContext(), 30f); // 向左侧移动
            slide = "right";
            Log.i("xiaoxiao---- right", "");
        }
        hasHalfStatus = true;

        // The update listener is what moves the window: each animated value is copied into
        // layoutParams.x and pushed with updateViewLayout over 200 ms.
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "x", layoutParams.x, targetX);
        animator.setDuration(200);
        animator.addUpdateListener(animation -> {
            layoutParams.x = (int) animation.getAnimatedValue();
            Log.i("xiaoxiao---", layoutParams.x + "");
            windowManager.updateViewLayout(this, layoutParams);
        });
        animator.start();
    }

    private void resetStatus() {
        int targetX;

        // Uses the same side test as moveToNearestEdge. On the right, the target is 30 dp inside
        // the fully aligned edge (1080 − 150 − 90 = 840 in the example above); on the left, it is
        // flush at 0.
        if (layoutParams.x + getWidth() / 2 > screenWidth / 2) {
            targetX = screenWidth - getWidth() - Utils.dpToPx(getContext(), 30f); // 向右侧移动
        } else {
            targetX = 0; // 向左侧移动
        }
        hasHalfStatus = true;

        ObjectAnimator animator = ObjectAnimator.ofInt(this, "x", layoutParams.x, targetX);
        animator.setDuration(100);
        animator.addUpdateListener(animation -> {
            layoutParams.x = (int) animation.getAnimatedValue();
            Log.i("xiaoxiao---", layoutParams.x + "");
            windowManager.updateViewLayout(this, layoutParams);
        });
        animator.start();
    }

    private void toggleChildButtons() {
        // Swaps to the menu 150 ms after clickRun fires. The getParent checks keep addView from
        // being given a view that is already attached.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {


                isExpanded = true;
                if (expandView != null && expandView.getParent() == null) {
                    addView(expandView);
                }
                if (defaultView != null && defaultView.getParent() != null) {
                    removeView(defaultView);
                }
            }
        }, 150);

    }

    /**
     * Collapses the menu and, 200 ms later, snaps to the nearer edge. It relies on getHandler(),
     * so the view must be attached when this is called.
     */
    public void showDefaultView() {
        if (expandView != null && expandView.getParent() != null) {
            removeView(expandView);
        }
        if (defaultView != null && defaultView.getParent() == null) {
            addView(defaultView);
        }
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                moveToNearestEdge();
            }
        }, 200);
    }

    public void setLayoutParams(WindowManager.LayoutParams layoutParams) {
        this.layoutParams = layoutParams;
    }
}
