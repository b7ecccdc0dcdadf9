/*
 * Records the timing of scale-limit hits and asks ToastHelper for the matching hint, one of four
 * chosen by direction and by minimum or maximum. The timing fields are written under the shared
 * drawLock. Because every hint goes through showThrottled, a toast appears only once hits spaced
 * less than a second apart have kept coming for 1.5 s.
 */
package app.oscilloscope;

import lorvimex.androsns.R;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Отслеживает выход масштаба за пределы и показывает соответствующие подсказки.
 */
public final class OverscrollTracker {
    public final @NonNull ReentrantLock drawLock; public OverscrollTracker(final @NonNull ReentrantLock drawLocker) {
        this.drawLock = drawLocker;
    }

    public boolean started;
    public long startTimeMs;
    public long lastTimeMs;
    public float amount;

    public final void reportOverscale(final boolean horizontal,
                                      final boolean max
    ) {
        drawLock.lock();
        try {
            Calendar calTmp = Calendar.getInstance();
            final long ts = calTmp.getTimeInMillis();
            lastTimeMs = ts;
            // The first report fixes startTimeMs. Once more than 200 ms have passed since then,
            // lastTimeMs is stored 180 ms behind the current time.
            if (!started) {
                startTimeMs = ts;
                started = true;
            }
            else if ((ts - startTimeMs) > 200) {
                lastTimeMs = ts - 180;
            }
            if (horizontal) {
                if (max) {
                    ToastHelper.showThrottled(R.string.toast_OverscaledMaxHor, true);
                }
                else {
                    ToastHelper.showThrottled(R.string.toast_OverscaledMinHor, true);
                }
            }
            else {
                if (max) {
                    // The vertical maximum goes through showMaxVertToast, which also ends in
                    // showThrottled.
                    ToastHelper.showMaxVertToast();
                }
                else {
                    ToastHelper.showThrottled(R.string.toast_OverscaledMinVert, true);
                }
            }
        }
        finally {
            drawLock.unlock();
        }
    }
}
