/*
 * Turns touch gestures on the oscilloscope view into calls on the signal processor held by
 * MainActivity. A touch-down stops any running fling scroll. Scroll and fling are ignored while
 * the activity's pinch detector is in progress. Double tap sets zoom 0.5 with auto-scale, and long
 * press toggles automatic Y scaling.
 */
package app.oscilloscope;

import lorvimex.androsns.MainActivity;

import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.TimerTask;

public final class GestureListener extends GestureDetector.SimpleOnGestureListener {
    public final MainActivity activity;

    public GestureListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if(MainActivity.isProcessorCreated()){
            TimerTask task = MainActivity.getSignalProcessor().scrollTask;
            if(task != null) {
                task.cancel();
            }
        }
        return super.onDown(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (e != null) {
            ScopeController scope = MainActivity.getSignalProcessor();
            scope.setZoomFactor(0.5f);
            scope.setAutoScale(true);
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (e != null) {
            MainActivity.getSignalProcessor().toggleAutoYScale();
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (MainActivity.isProcessorCreated() && !activity.scaleDetector.isInProgress()) {
            MainActivity.getSignalProcessor().scrollBy(distanceX, distanceY);
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velX, float velY) {
        if (MainActivity.isProcessorCreated() && !activity.scaleDetector.isInProgress()) {
            ScopeController scope = MainActivity.getSignalProcessor();
            // A startTime of 0 skips the fling entirely; otherwise any previous scroll task is
            // replaced rather than run alongside it.
            if (scope.startTime != 0L) {
                TimerTask task = scope.scrollTask;
                if (task != null) {
                    task.cancel();
                }
                scope.scrollTask = new ScopeController.ScrollTask(velX);
                // First run after 20 ms, then every 30 ms until a later touch-down or fling
                // cancels it.
                scope.timer.schedule(scope.scrollTask, 20L, 30L);
            }
        }
        return true;
    }
}
