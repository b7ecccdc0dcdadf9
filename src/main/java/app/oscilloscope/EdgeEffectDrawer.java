/*
 * Draws an overscroll glow on one side of the plot canvas, animated by wall-clock time. It grows
 * toward edgeSize for 70 ms, then shrinks to zero over 400 ms, after which the effect switches
 * itself off. Every read and write of the animation state happens under the shared drawLock, so
 * drawing and reset never interleave with other holders of that lock.
 */
package app.oscilloscope;

import lorvimex.androsns.MainActivity;
import lorvimex.androsns.R;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Отрисовщик эффекта края при прокрутке за пределы.\n
 * См. {@code android.widget.EdgeEffect}.
 */
public final class EdgeEffectDrawer {
    public final @NonNull ReentrantLock drawLock; public EdgeEffectDrawer(final @NonNull ReentrantLock drawLock) {
        this.drawLock = drawLock;
    }

    public final @NonNull Drawable left;
    public final @NonNull Drawable right;
    public final float min;
    public final float max;
    {
        left = MainActivity.getAppResources().getDrawable(R.drawable.edgeeffect_left, null);
        right = MainActivity.getAppResources().getDrawable(R.drawable.edgeeffect_right, null);
        min = MainActivity.getAppResources().getDimensionPixelSize(R.dimen.oscOverscrollAnimTargetWidth_min);
        max = MainActivity.getAppResources().getDimensionPixelSize(R.dimen.oscOverscrollAnimTargetWidth_max);
    }

    public boolean active;
    public long startTimeMs;
    public long lastTimeMs;

    public float edgeSize;
    public boolean isRight;

    public float lastOffset;

    // Длительность нарастания и затухания эффекта, мс
    private static final int appearMs = 70;
    private static final int duration = 400;

    public final void drawEdge(final @NonNull Canvas c,
                               final float width,
                               final float height
    ) {
        drawLock.lock();
        try {
            if (!active)
                return;

            Calendar calTmp = Calendar.getInstance();
            final long ts = calTmp.getTimeInMillis();
            final long sinceLastMs = ts - lastTimeMs;
            // The phase time is the time since startTimeMs, but never less than min(time since
            // lastTimeMs, 70). For example, a start 10 ms ago with lastTimeMs 100 ms ago gives 70,
            // which jumps straight to the end of growth.
            final long animTime = Math.max(
                                        ts - startTimeMs,
                                        Math.min(
                                            sinceLastMs,
                                            appearMs
                                        )
                                  );
            // Past 470 ms in total, the effect ends and nothing is drawn this frame.
            if (animTime >= (appearMs + duration)) {
                reset();
                return;
            }
            float edgeWidth;
            if (animTime <= appearMs) {
                float size = edgeSize;
                // Growth blends one third of the previous width with two thirds of f times
                // edgeSize, where f rises from 0.3 to 1.0. For example, lastOffset 0, animTime 35
                // and edgeSize 30 give (0 + 0.65 * 2 * 30) / 3 = 13 px.
                edgeWidth = (
                            lastOffset
                        +   (animTime / (float) appearMs * 0.7f + 0.3f) * 2 * size
                        )
                        / 3;
            }
            else {
                final long t = animTime - appearMs;
                // The shrink is linear: at animTime 270, t is 200, so the width is half of
                // edgeSize.
                edgeWidth = (1 - t / (float) duration) * edgeSize;
            }

            Drawable e;
            if (isRight) {
                // The right glow spans from width - edgeWidth to the right border; the left one
                // spans from 0 to edgeWidth.
                right.setBounds(
                    (int) (width - edgeWidth),
                    0,
                    (int) width,
                    (int) height
                );
                e = right;
            }
            else {
                left.setBounds(
                    0,
                    0,
                    (int) edgeWidth,
                    (int) height
                );
                e = left;
            }
            e.draw(c);

            // Kept so the next growth frame blends from the width just drawn.
            lastOffset = edgeWidth;
        }
        finally {
            drawLock.unlock();
        }
    }

    /**
     * drawEdge calls this while already holding drawLock; the lock is reentrant, so the nested
     * lock succeeds.
     */
    public final void reset() {
        drawLock.lock();
        try {
            active = false;
            lastOffset = 0;
        }
        finally {
            drawLock.unlock();
        }
    }
}
