/*
 * Renders one oscilloscope frame onto a Canvas: background, an optional grid with X-axis labels,
 * the sample trace, a status box, wrapped comment lines, tracing text, an error box and an edge
 * effect. Samples map to screen Y through the window viewMin..viewMax, which follows
 * minValue/maxValue automatically until lockViewRange pins it. The trace Path is cached and
 * rebuilt only when pathDirty is set or the canvas size changes. drawLock is held for a whole
 * drawFrame pass and by lockViewRange, and the same lock object is passed to the edge effect and
 * overscroll animator.
 */
package app.oscilloscope;

import lorvimex.androsns.MainActivity;
import lorvimex.androsns.R;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.ColorUtils;

import kotlin.text.StringsKt;

public final class OscilloscopeDrawable extends Drawable {

    /**
     * Also taken by lockViewRange, so a range change never lands halfway through a frame.
     */
    public final ReentrantLock drawLock = new ReentrantLock();

    public final int backgroundColor;
    public final int traceColor;
    public final int overscaledColor;
    public final int gridColor;
    public final int unfixedXGridColor;
    public final int unfixedYGridColor;

    public final float overscaleStrokeExtra;

    public final float statusPaddingVert;
    public final float statusPaddingHorz;

    public final float tracePaddingTop;
    public final float tracePaddingLeft;

    public final float errorBottomMargin;
    public final float errorPaddingVert;
    public final float errorPaddingHorz;

    public final float commentPaddingBottom;
    public final float commentPaddingLeft;

    public final DashPathEffect unfixedDashEffect;
    public final Paint gridPaint;
    public final Paint unfixedGridPaint;
    public final Paint zeroLinePaint;
    public final TextPaint scaleTextPaint;
    public final Paint tracePaint;
    public final Paint overscaleTracePaint;
    public final TextPaint statusTextPaint;
    public final Paint statusBgPaint;
    public final TextPaint tracingTextPaint;
    public final TextPaint commentTextPaint;
    public final TextPaint errorTextPaint;
    public final Paint errorBgPaint;

    public boolean showGrid = true;

    /**
     * Bounds for viewRange: setViewRange widens any span under 300 or narrows any over 81920 about
     * its centre.
     */
    public final float
            minSpan = 300,
            maxSpan = 81920;

    /**
     * Pixel spacing of horizontal grid lines; vertical lines are kept at least 1.8 times this
     * apart.
     */
    public final int yStep;
    public final float scaleXPadding;
    public final float scaleYPadding;

    /**
     * Sample extremes from which updateAnimation derives the view range while scaleFixed is false.
     */
    public int maxValue;
    public int minValue;
    /**
     * Set by lockViewRange; once true the range stops following minValue/maxValue and the grid
     * uses gridColor with solid lines.
     */
    public boolean scaleFixed;
    /**
     * Vertical window in sample units; setViewRange keeps viewRange equal to viewMax - viewMin.
     */
    public float viewRange;
    public float viewMin;
    public float viewMax;
    /** Peak of the copied window, shown in the status line. */
    public float level;
    /** Bold trace (action_BoldSignal); false is thin. */
    public boolean bold;

    /**
     * Trace data; drawTrace needs at least two entries, and drawGrid assumes 2000 samples while it
     * is empty.
     */
    public int[] samples = new int[0];
    /**
     * Sample index at which drawGrid places the zero vertical line; grid labels count samples away
     * from it.
     */
    public int sampleOffset = 1000;

    public final Path tracePath = new Path();
    /**
     * Forces drawTrace to rebuild tracePath; cleared after each rebuild.
     */
    public boolean pathDirty = true;
    /**
     * Canvas size of the previous frame, recorded after drawing, so a resize also triggers a path
     * rebuild.
     */
    public float lastWidth;
    public float lastHeight;

    public final EdgeEffectDrawer edgeEffect = new EdgeEffectDrawer(drawLock);
    public final OverscrollTracker animator = new OverscrollTracker(drawLock);

    /**
     * An empty string suppresses its element: errorText the bottom box, statusText the top-left
     * box, commentText the tracing lines.
     */
    public String errorText = "", statusText = "", commentText = "";
    /**
     * Duration of the last drawFrame in milliseconds, and a running average of it.
     */
    public long frameTimeMs;
    public float smoothedFrameTime;
    public boolean pendingRedraw;

    /**
     * Captured at the start of each drawFrame and used by every draw helper.
     */
    public float canvasWidth;
    public float canvasHeight;

    /**
     * Reads colours and pixel sizes from app resources, so MainActivity.getAppResources() must be
     * usable before construction. Derived paints copy a base first: unfixedGridPaint inherits
     * gridPaint's stroke width and style, and the tracing, comment and error text paints inherit
     * statusTextPaint's text size.
     */
    public OscilloscopeDrawable() {
        backgroundColor = ResourcesCompat.getColor(MainActivity.getAppResources(), R.color.colorOscBG, null);
        traceColor = ResourcesCompat.getColor(MainActivity.getAppResources(), R.color.colorOsc, null);
        overscaledColor = ResourcesCompat.getColor(MainActivity.getAppResources(), R.color.colorOscOverscaled, null);
        gridColor = ResourcesCompat.getColor(MainActivity.getAppResources(), R.color.colorOscFixedScaleGridLines, null);
        unfixedXGridColor = ResourcesCompat.getColor(MainActivity.getAppResources(), R.color.colorOscUnfixedScaleXLines, null);
        unfixedYGridColor = ResourcesCompat.getColor(MainActivity.getAppResources(), R.color.colorOscUnfixedScaleYLines, null);
        overscaleStrokeExtra = MainActivity.getAppResources().getDimensionPixelSize(R.dimen.oscOverscaleAnimStrokeExtraWidth);
        statusPaddingVert = MainActivity.getAppResources().getDimensionPixelSize(R.dimen.oscStatusBox_VertPadding);
        statusPaddingHorz = MainActivity.getAppResources().getDimensionPixelSize(R.dimen.oscStatusBox_HorPadding);
        tracePaddingTop = MainActivity.getAppResources().getDimensionPixelSize(R.dimen.oscTracing_PaddingTop);
        tracePaddingLeft = MainActivity.getAppResources().getDimensionPixelSize(R.dimen.oscTracing_PaddingLeft);
        errorBottomMargin = MainActivity.getAppResources().getDimensionPixelSize(R.dimen.oscErrorBox_BottomMargin);
        errorPaddingVert = MainActivity.getAppResources().getDimensionPixelSize(R.dimen.oscErrorBox_VertPadding);
        errorPaddingHorz = MainActivity.getAppResources().getDimensionPixelSize(R.dimen.oscErrorBox_HorPadding);
        commentPaddingBottom = MainActivity.getAppResources().getDimensionPixelSize(R.dimen.oscComment_PaddingBottom);
        commentPaddingLeft = MainActivity.getAppResources().getDimensionPixelSize(R.dimen.oscComment_PaddingLeft);
        float[] dashIntervals = new float[2];
        dashIntervals[0] = MainActivity.getAppResources().getDimensionPixelSize(R.dimen.oscScale_YUnfixedDashLine);
        dashIntervals[1] = MainActivity.getAppResources().getDimensionPixelSize(R.dimen.oscScale_YUnfixedDashSpace);
        unfixedDashEffect = new DashPathEffect(dashIntervals, 0.0F);

        Paint grid = new Paint();
        // Starts with the unfixed X colour; lockViewRange switches it to gridColor.
        grid.setColor(unfixedXGridColor);
        grid.setStrokeWidth(MainActivity.getAppResources().getDimensionPixelSize(R.dimen.oscGridLinesWidth));
        grid.setStyle(Paint.Style.STROKE);
        gridPaint = grid;

        Paint unfixedGrid = new Paint(gridPaint);
        unfixedGrid.setColor(unfixedYGridColor);
        unfixedGrid.setPathEffect(unfixedDashEffect);
        unfixedGridPaint = unfixedGrid;

        Paint zeroLine = new Paint();
        zeroLine.setColor(ResourcesCompat.getColor(MainActivity.getAppResources(), R.color.colorOscZeroLine, null));
        zeroLinePaint = zeroLine;

        TextPaint scaleText = new TextPaint();
        scaleText.setColor(ResourcesCompat.getColor(MainActivity.getAppResources(), R.color.colorOscScale, null));
        scaleText.setTextSize(MainActivity.getAppResources().getDimensionPixelSize(R.dimen.oscScale_fontSize));
        scaleTextPaint = scaleText;

        Paint trace = new Paint();
        trace.setColor(traceColor);
        trace.setStrokeWidth(MainActivity.getAppResources().getDimensionPixelSize(R.dimen.oscLineWidth_thin));
        trace.setStyle(Paint.Style.STROKE);
        tracePaint = trace;

        // Recoloured and widened on each animated frame, so it must stay a separate object from
        // tracePaint.
        overscaleTracePaint = new Paint(tracePaint);

        TextPaint statusFont = new TextPaint();
        statusFont.setColor(ResourcesCompat.getColor(MainActivity.getAppResources(), R.color.colorOscStatus, null));
        statusFont.setTextSize(MainActivity.getAppResources().getDimensionPixelSize(R.dimen.oscStatus_fontSize));
        statusTextPaint = statusFont;

        Paint statusBg = new Paint();
        statusBg.setColor(ResourcesCompat.getColor(MainActivity.getAppResources(), R.color.colorOscStatusBG, null));
        statusBg.setStyle(Paint.Style.FILL);
        statusBgPaint = statusBg;

        TextPaint tracingFont = new TextPaint(statusTextPaint);
        tracingFont.setColor(ResourcesCompat.getColor(MainActivity.getAppResources(), R.color.colorOscTracing, null));
        tracingTextPaint = tracingFont;

        TextPaint commentFont = new TextPaint(statusTextPaint);
        commentFont.setColor(ResourcesCompat.getColor(MainActivity.getAppResources(), R.color.colorOscComment, null));
        commentFont.setTypeface(Typeface.create(commentFont.getTypeface(), Typeface.ITALIC));
        commentTextPaint = commentFont;

        TextPaint errorFont = new TextPaint(statusTextPaint);
        errorFont.setColor(ResourcesCompat.getColor(MainActivity.getAppResources(), R.color.colorOscError, null));
        errorTextPaint = errorFont;

        Paint errorBg = new Paint(statusBgPaint);
        errorBg.setColor(ResourcesCompat.getColor(MainActivity.getAppResources(), R.color.colorOscErrorBG, null));
        errorBgPaint = errorBg;

        yStep = MainActivity.getAppResources().getDimensionPixelSize(R.dimen.oscScale_step_y);
        scaleXPadding = MainActivity.getAppResources().getDimensionPixelSize(R.dimen.oscScale_xPadding);
        scaleYPadding = MainActivity.getAppResources().getDimensionPixelSize(R.dimen.oscScale_yPadding);
    }

    /**
     * Alpha and colour filters are ignored; the frame is always painted opaque.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    /**
     * Matches drawFrame filling the whole canvas with backgroundColor.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    /**
     * Platform draws always show the trace and never the wrapped offline text.
     */
    @Override
    public void draw(Canvas c) {
        drawFrame(c, true, "");
    }

    /**
     * Stores the span, then clamps its width to minSpan..maxSpan while keeping its centre.
     * Example: 100..200 has width 100, so aj = (300 - 100) / 2 = 100 and the range becomes 0..300;
     * 0..100000 gives aj = -9040 and becomes 9040..90960.
     */
    public final void setViewRange(float min, float max) {
        viewMin = min;
        viewMax = max;
        viewRange = viewMax - viewMin;
        float adjR, aj;
        if (viewRange < minSpan) {
            adjR = minSpan;
        } else if (viewRange > maxSpan) {
            adjR = maxSpan;
        } else {
            return;
        }
        // Widen or narrow the span around its centre
        aj = (adjR - viewRange) / 2f;
        viewMin -= aj;
        viewMax += aj;
        viewRange = viewMax - viewMin;
    }

    /**
     * When auto-scaling, pads the sample extremes by a quarter of their spread on each side:
     * minValue -1000 and maxValue 1000 give m = 500 and a requested range of -1500..1500. It then
     * advances the overscale highlight amount.
     */
    public final void updateAnimation() {
        if (!scaleFixed) {
            float m = (maxValue - minValue) / 4f;
            setViewRange(minValue - m, maxValue + m);
        }

        // Overscale highlight: ramps up over 200 ms, then fades out over 70 ms
        Lock lock = animator.drawLock;
        lock.lock();
        try {
            if (animator.started) {
                long now = Calendar.getInstance().getTimeInMillis();
                long sinceStart = now - animator.startTimeMs;
                // Elapsed is the larger of the time since lastTimeMs and the time since start
                // capped at 200. Example: 100 ms gives amount 100 / 200 * 0.8 + 0.2 = 0.6, 235 ms
                // gives 1 - 35 / 70 = 0.5, and from 270 ms the animation stops.
                long elapsed = Math.max(now - animator.lastTimeMs, Math.min(sinceStart, 200L));
                if (elapsed >= 270L) {
                    Lock stopLock = animator.drawLock;
                    stopLock.lock();
                    try {
                        animator.started = false;
                    } finally {
                        stopLock.unlock();
                    }
                } else {
                    animator.amount = elapsed <= 200L
                            ? (float) elapsed / 200L * 0.8F + 0.2F
                            : 1 - (float) (elapsed - 200L) / 70L;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Draws horizontal lines every yStep pixels from the bottom up, then the zero line at
     * sampleOffset and labelled vertical lines spaced at least 1.8 * yStep pixels apart.
     */
    public final void drawGrid(Canvas c) {

        Path p = new Path();
        float yy, xx;
        int xStep;

        // Horizontal lines
        yy = canvasHeight - yStep;
        // Stops before y = 0, so no line lands on the top edge.
        while (yy > 0) {
            p.moveTo(0, yy);
            p.lineTo(canvasWidth, yy);
            yy -= yStep;
        }
        c.drawPath(p, unfixedGridPaint);

        // Vertical lines: step taken from the 1-1.2-1.5-2-2.5-3-4-5-6-8 series
        final int samplesLen = (samples.length == 0) ? 2000 : samples.length;
        float stepA = 1.0f, stepExp = 10.0f;
        float stepX = canvasWidth / samplesLen; // Single point's width
        float xPoint = stepX * sampleOffset; // Zero line X position
        double xl = (yStep * 1.8) / stepX; // Minimal step between lines, in samples

        // stepA only ever holds these literals, so the exact float comparisons match. Example:
        // width 1000, 2000 samples and yStep 50 give stepX 0.5 and xl 180; the loop tries 10, 12
        // ... 80, 100, 120, 150 and stops at 200 samples, that is 100 px per line.
        while (!(stepA * stepExp >= xl)) {
            if (stepA == 1.0f) {
                stepA = 1.2f;
            } else if (stepA == 1.2f) {
                stepA = 1.5f;
            } else if (stepA == 1.5f) {
                stepA = 2.0f;
            } else if (stepA == 2.0f) {
                stepA = 2.5f;
            } else if (stepA == 2.5f) {
                stepA = 3.0f;
            } else if (stepA == 3.0f) {
                stepA = 4.0f;
            } else if (stepA == 4.0f) {
                stepA = 5.0f;
            } else if (stepA == 5.0f) {
                stepA = 6.0f;
            } else if (stepA == 6.0f) {
                stepA = 8.0f;
            } else {
                stepA = 1.0f;
            }

            // Wrapping back to 1 moves on to the next decade.
            if (stepA == 1.0f) {
                stepExp *= 10;
            }
        }

        // Zero vertical line
        c.drawLine(xPoint, 0, xPoint, canvasHeight, zeroLinePaint);

        final float x = xPoint;
        float xIncr;
        xIncr = stepX * (stepA * stepExp); // Full step
        final float xIncrExp = (stepA * stepExp) / 100; // Label value step
        yy = canvasHeight - scaleYPadding;
        // Line indices relative to the zero line; with xPoint 500, xIncr 100 and width 1000 they
        // are -5 and 6, and the bounds check below drops those off the canvas.
        final int xStart = -(int) (xPoint / xIncr); // Left border
        final int xEnd = (int) (canvasWidth / xIncr) + xStart + 1; // Right border

        // Vertical lines with their labels:
        if (xStart <= xEnd) for (xStep = xStart; ; xStep++) {
            if (xStep != 0) {
                final float xLine = x + xIncr * xStep;
                if (xLine >= 0 && xLine < canvasWidth) {
                    c.drawLine(xLine, 0, xLine, canvasHeight, gridPaint);

                    // Add caption
                    final int roundPrecision = 2;
                    String num = String.format("%." + roundPrecision + "f", xStep * xIncrExp);
                    // Two decimals, trailing zeros cut and the point swapped for a comma, so 2.50
                    // shows as 2,5.
                    num = StringsKt.trimEnd(num, '0');
                    num = StringsKt.replace(num, '.', ',', false);
                    if (xStep < 0) { // Left of the zero line
                        // Left labels end scaleXPadding before their line and right labels start
                        // scaleXPadding after it; a label that would cross the canvas edge is not
                        // drawn.
                        xx = xLine - scaleTextPaint.measureText(num) - scaleXPadding;
                        if (xx >= 0) {
                            c.drawText(num, xx, yy, scaleTextPaint);
                        }
                    } else { // Right of the zero line
                        xx = xLine + scaleXPadding;
                        if (xx + scaleTextPaint.measureText(num) < canvasWidth) {
                            c.drawText(num, xx, yy, scaleTextPaint);
                        }
                    }
                }
            }

            if (xStep >= xEnd) {
                break;
            }
        }
    }

    /**
     * Pins the view range to y1..y2, after span clamping. scaleFixed stops updateAnimation from
     * overwriting it, and pathDirty makes the next frame rebuild the trace at the new scale.
     */
    public final void lockViewRange(float y1, float y2) {
        drawLock.lock();
        try {
            // Switch the grid to the fixed-scale look on first lock:
            if (!scaleFixed) {
                gridPaint.setColor(gridColor);
                unfixedGridPaint.setColor(gridColor);
                unfixedGridPaint.setPathEffect(null);
            }

            // Update view scale:
            setViewRange(y1, y2);

            // Set Fixed flag:
            scaleFixed = true;
            pathDirty = true;
        } finally {
            drawLock.unlock();
        }
    }

    /**
     * Rebuilds tracePath only when needed, then strokes it. Below 2.5 samples per pixel it is a
     * polyline through every sample; otherwise each pixel column becomes a vertical span between
     * that column's minimum and maximum, so long buffers cost only a few segments per pixel.
     */
    public final void drawTrace(Canvas c, boolean animations) {
        if (samples.length < 2) return;
        if ((pathDirty || lastWidth != canvasWidth || lastHeight != canvasHeight)) {
            // Compose line path:
            final float xX = canvasWidth / samples.length;
            final double xR = ((double) samples.length) / canvasWidth;
            final float yF = canvasHeight / viewRange;
            // base folds in the offset: y = base - s * yF equals canvasHeight - (s - viewMin) *
            // yF. Example: height 400, viewMin -1500 and viewRange 3000 give yF 0.1333, and sample
            // 0 lands at y 200, mid-screen.
            final float base = canvasHeight + viewMin * yF;
            // Points are clamped one stroke width beyond the canvas, so off-scale stretches run
            // just outside the visible area rather than along its edge.
            final float yTop = -tracePaint.getStrokeWidth();
            final float yBot = canvasHeight - yTop;
            float x, y, y1, y2;

            tracePath.reset();
            // Fewer than 2.5 samples per pixel: plain polyline
            if (xR < 2.5d) {
                // The first sample sits at x 0, so sample i sits at i * xX.
                x = xX;
                y = canvasHeight - (samples[0] - viewMin) * yF;
                tracePath.moveTo(0,/*yCapped*/ (y > yBot) ? yBot : (y < yTop) ? yTop : y);
                for (int i = 1, j = samples.length; i < j; i++) {
                    // Capped line:
                    y = base - samples[i] * yF;
                    tracePath.lineTo(x, /*yCapped*/ (y > yBot) ? yBot : (y < yTop) ? yTop : y);
                    x += xX;
                }
            } else {
                // Several samples per pixel: draw each column's min/max span
                int lo = samples[0];
                y = base - lo * yF;
                tracePath.moveTo(0, y);
                double pos = 0.0;
                x = 0f;
                int hi = lo;
                int i = 0;
                // Each pass consumes samples up to round(pos) and emits one column at x; with 2000
                // samples on 500 px, xR is 4 and the columns take samples 0-3, 4-7 and so on, with
                // no drift from accumulated rounding.
                while (i < samples.length) {
                    pos += xR;
                    // pos is converted to an int that saturates at the int bounds, and NaN is
                    // rejected.
                    if (Double.isNaN(pos)) {
                        throw new IllegalArgumentException("Cannot round NaN value.");
                    }
                    int end = Integer.MIN_VALUE;
                    if (pos > Integer.MAX_VALUE) {
                        end = Integer.MAX_VALUE;
                    } else if (!(pos < Integer.MIN_VALUE)) {
                        end = (int) Math.round(pos);
                    }

                    // Seeding lo with the previous maximum and hi with the previous minimum makes
                    // each span reach back to the previous column, so adjacent columns join
                    // without gaps; up records whether the last new extreme was a maximum.
                    boolean up = true;
                    // Start from the previous column's extremes, swapped
                    int tmp = lo;
                    lo = hi;
                    hi = tmp;
                    for (; i < end; i++) {
                        int sample = samples[i];
                        if (sample < lo) {
                            lo = sample;
                            up = false;
                        }
                        if (sample > hi) {
                            hi = sample;
                            up = true;
                        }
                    }

                    // Capped Y coordinates:
                    y2 = base - hi * yF;
                    if (y2 < yTop) {
                        y2 = yTop;
                    }
                    y1 = base - lo * yF;
                    if (y1 > yBot) {
                        y1 = yBot;
                    }

                    // Columns lying wholly above or below the view add nothing; otherwise the span
                    // ends on the extreme reached last, and its first point is skipped when within
                    // half a pixel of the current pen position.
                    if (y1 > yTop && y2 < yBot) {
                        if (up) {
                            if (Math.abs(y1 - y) > 0.5)
                                tracePath.lineTo(x, y1);
                            tracePath.lineTo(x, y2);
                            y = y2;
                        } else {
                            if (Math.abs(y2 - y) > 0.5)
                                tracePath.lineTo(x, y2);
                            tracePath.lineTo(x, y1);
                            y = y1;
                        }
                    }
                    // One column per pixel, however many samples it consumed.
                    x += 1f;
                }
            }

            pathDirty = false;
        }

        // Highlight the trace while the overscale animation runs:
        if (animations && animator.started) {
            // While the animation runs, the stroke widens by up to overscaleStrokeExtra as
            // animator.amount rises.
            overscaleTracePaint.setColor(ColorUtils.blendARGB(traceColor, overscaledColor, animator.amount));
            overscaleTracePaint.setStrokeWidth(tracePaint.getStrokeWidth() + overscaleStrokeExtra * animator.amount);
            // The colour set above blends from traceColor at amount 0 to overscaledColor at amount
            // 1.
            c.drawPath(tracePath, overscaleTracePaint);
        } else {
            c.drawPath(tracePath, tracePaint);
        }
    }

    /**
     * showTrace gates the highlight animation, tracing text, error box and edge effect, and a
     * non-empty offline string is wrapped and shown above the scale labels. Canvas size and start
     * time are read before taking drawLock; timing and lastWidth/lastHeight are updated after
     * releasing it.
     */
    public final void drawFrame(final Canvas c, boolean showTrace, String offline) {

        canvasWidth = c.getWidth();
        canvasHeight = c.getHeight();
        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();

        drawLock.lock();
        try {
            // Runs first, so the grid and trace use this frame's view range and highlight amount.
            updateAnimation();

            c.drawColor(backgroundColor);

            if (showGrid) {
                drawGrid(c);
            }

            drawTrace(c, showTrace);

            // Status box in the top-left corner
            if (!(statusText.length() == 0)) {
                Rect tmpRect = new Rect();
                statusTextPaint.getTextBounds(statusText, 0, statusText.length(), tmpRect);
                // Bounds are relative to the baseline, with top negative. Moving them to the
                // origin and growing by twice each padding sizes the box, and baseline padding -
                // top puts the text one padding below its top. Example: top -20, bottom 5, width
                // 100 give a box 100 + 2h wide and 25 + 2v tall with the baseline at v + 20.
                float yy2 = statusPaddingVert - tmpRect.top;
                tmpRect.offset(-tmpRect.left, -tmpRect.top);
                tmpRect.right += Math.round(2 * statusPaddingHorz);
                tmpRect.bottom += Math.round(2 * statusPaddingVert);
                c.drawRect(tmpRect, statusBgPaint);
                c.drawText(statusText, statusPaddingHorz, yy2, statusTextPaint);
            }

            // Wrapped comment lines, stacked upwards above the scale labels
            if (!(offline.length() == 0)) {
                List<String> offLines = TextWrapper.wrapText(offline, canvasWidth - commentPaddingLeft, commentTextPaint);
                // This local yStep is the comment line height and shadows the grid field.
                float yStep = commentTextPaint.descent() - commentTextPaint.ascent();
                // Baseline of the last line: above the scale label band and commentPaddingBottom,
                // raised by the descent so descenders stay clear; earlier lines stack upward from
                // it.
                float yy = (canvasHeight
                        - (scaleTextPaint.descent() - scaleTextPaint.ascent() + scaleYPadding)
                        - commentPaddingBottom)
                        - commentTextPaint.descent();
                for (int i = offLines.size() - 1; i >= 0; i--) {
                    c.drawText(offLines.get(i), commentPaddingLeft, yy, commentTextPaint);
                    yy -= yStep;
                }
            }

            // Tracing text and error box
            if (showTrace) {
                if (!(commentText.length() == 0)) {
                    // First baseline one text size below tracePaddingTop; each further line moves
                    // down one line height.
                    float yy = tracingTextPaint.getTextSize() + tracePaddingTop;
                    for (String str : StringsKt.split(commentText, new char[]{'\n'}, false, 0)) {
                        c.drawText(str, tracePaddingLeft, yy, tracingTextPaint);
                        yy += tracingTextPaint.descent() - tracingTextPaint.ascent();
                    }
                }
                if (!(errorText.length() == 0)) {
                    final Rect tmpRect = new Rect();
                    errorTextPaint.getTextBounds(errorText, 0, errorText.length(), tmpRect);

                    // Text bounds plus padding, centred horizontally with its bottom
                    // errorBottomMargin above the canvas bottom; corners are rounded by a third of
                    // the box height.
                    final RectF boxRect = new RectF(0, 0,
                            tmpRect.width() + 2 * errorPaddingHorz,
                            tmpRect.height() + 2 * errorPaddingVert);
                    boxRect.offset(
                            (canvasWidth - boxRect.right) / 2,
                            canvasHeight - errorBottomMargin - boxRect.bottom);
                    c.drawRoundRect(boxRect, boxRect.height() / 3, boxRect.height() / 3, errorBgPaint);
                    // Offsetting by -tmpRect.top puts the text's top errorPaddingVert below the
                    // box top.
                    c.drawText(errorText,
                            (canvasWidth - tmpRect.width()) / 2,
                            boxRect.top + errorPaddingVert - tmpRect.top,
                            errorTextPaint);
                }

                // Drawn last, so the edge effect overlays everything else.
                if (edgeEffect.active) {
                    edgeEffect.drawEdge(c, canvasWidth, canvasHeight);
                }
            }
        } finally {
            drawLock.unlock();
        }

        // Frame time, smoothed
        frameTimeMs = Calendar.getInstance().getTimeInMillis() - now;
        // Exponential average with weight 1/20: an average of 10 and a 30 ms frame give 11.
        smoothedFrameTime += (frameTimeMs - smoothedFrameTime) / 20;
        lastWidth = canvasWidth;
        lastHeight = canvasHeight;
    }
}
