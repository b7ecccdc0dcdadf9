/*
 * Runs one refresh step of the scope per timer tick, in a fixed order. It retries a lost USB
 * connection, moves the trigger point startTime to the largest recent sample, and copies the zoom
 * window around that trigger into the drawable. It then requests a redraw and refreshes the error
 * and status texts. Zoom values are read under zoomLock and drawable fields are written under its
 * drawLock, so each group is seen together.
 */
package app.oscilloscope;

import lorvimex.androsns.MainActivity;
import lorvimex.androsns.R;

import java.util.Calendar;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

/**
 * Task of periodical updating of the plot.
 */
public final class PlotUpdateTask extends TimerTask {
    @Override
    public void run() {
        ScopeController plot = ScopeController.getInstance();
        // The reconnect is tried only on every tenth tick, because tickCount goes up by one at
        // the end of each run.
        if (plot.dirty && (ScopeController.tickCount % 10 == 0)) {
            // connectUsb returning true clears dirty; a failure keeps it set, so the retry comes
            // again ten ticks later.
            plot.dirty = !plot.connectUsb();
            // Setting connectFailed after a failed connect is what makes the no-USB error text
            // appear further down.
            if (plot.dirty)
                plot.connectFailed = true;
            plot.updateConnectButton();
        }

        // The trigger search runs while the reader is connected, or once after new test data;
        // dataChanged is cleared at the end of this block.
        if (plot.reader.streaming || plot.dataChanged) {
            Calendar calTmp = Calendar.getInstance();
            long taskStart = calTmp.getTimeInMillis();

            int  scaleLen;
            float scaleFac;
            Lock locker = plot.zoomLock;
            locker.lock();
            try {
                scaleLen = plot.zoomRange;
                scaleFac = plot.zoomFactor;
            }
            finally {
                locker.unlock();
            }
            int warn = plot.triggerSearchLength;
            // The search covers the newest triggerSearchLength samples, moved further back when
            // the zoom factor is below 1. For example, 10000 samples in total, length 500, factor
            // 0.5 and range 1000 give 9500 - 501 = 8999.
            long tryPoint = plot.reader.getTotalSamples() - warn;
            if (scaleFac < 1) {
                tryPoint -= (long) (Math.round(-(plot.zoomFactor - 1) * scaleLen) + 1);
            }
            // Nothing is searched when that start would fall before the oldest sample the reader
            // still holds.
            if (tryPoint >= plot.reader.getOldestSampleIndex()) {
                int[] s = plot.reader.readSamples(tryPoint, warn);
                if (s != null) {
                    long st = plot.startTime;
                    // Starting at the current trigger keeps it from moving backwards; for example,
                    // startTime 9700 with tryPoint 9500 starts the search at index 200.
                    int start = st > tryPoint ? (int) (st - tryPoint) : 0;
                    int end = s.length - 1;
                    // With fewer than minSamplesAfterTrigger samples left, the trigger stays where
                    // it is.
                    if ((end - start) >= plot.minSamplesAfterTrigger) {
                        int max = s[start];
                        int maxAt = start;
                        for (int i = start + 1; i < end; i++) {
                            int v = s[i];
                            if (v > max) {
                                max = v;
                                maxAt = i;
                            }
                        }
                        plot.startTime = tryPoint + maxAt;
                        float avgSearch = plot.searchTimeAvg;
                        calTmp = Calendar.getInstance();
                        // Running average of the search time with weight 1/20: an average of 10 ms
                        // and a run of 30 ms give 11 ms.
                        plot.searchTimeAvg = avgSearch + (calTmp.getTimeInMillis() - taskStart - avgSearch) / 20;
                    }
                }
            }
            // Cleared whether or not a search happened, so one batch of new test data causes at
            // most one search.
            plot.dataChanged = false;
        }

        if (plot.startTime != 0) {
            Calendar calTmp = Calendar.getInstance();
            long taskStart = calTmp.getTimeInMillis();

            int  scaleLen;
            int scaleFac;
            Lock locker = plot.zoomLock;
            locker.lock();
            try {
                scaleLen = plot.zoomRange;
                // The window starts round(zoomFactor * zoomRange) samples before the trigger. For
                // example, 0.25 and 1000 give 250, which also becomes sampleOffset.
                scaleFac = Math.round(plot.zoomFactor * scaleLen);
            }
            finally {
                locker.unlock();
            }
            long tryPoint = plot.startTime - scaleFac;
            // The copy needs the whole window inside the reader's buffer. It is skipped when it
            // would repeat the last copied start and length.
            if (tryPoint >= plot.reader.getOldestSampleIndex() &&
                (tryPoint + scaleLen <= plot.reader.getTotalSamples()) &&
                !((tryPoint == plot.lastSampleTime) && (plot.lastWindowLength == scaleLen))
            ) {
                int[] s = plot.reader.readSamples(tryPoint, scaleLen);
                if (s != null) {
                    plot.lastSampleTime = tryPoint;
                    plot.lastWindowLength = scaleLen;
                    OscilloscopeDrawable view = plot.view;
                    Lock drawLocker = view.drawLock;
                    drawLocker.lock();
                    try {
                        view.samples = s;
                        view.sampleOffset = scaleFac;
                        view.pathDirty = true;

                        // min and max both start at s[0], so a sample can move only one of them,
                        // and the else-if is enough.
                        int min = s[0];
                        int max = min;
                        for (int x : s) {
                            if (x < min) {
                                min = x;
                            }
                            else if (x > max) {
                                max = x;
                            }
                        }
                        view.minValue = min;
                        view.maxValue = max;
                        view.level = max;
                    }
                    finally {
                        drawLocker.unlock();
                    }

                    float avgDelay = plot.copyTimeAvg;
                    calTmp = Calendar.getInstance();
                    // The same 1/20 running average, here for the time spent reading and
                    // publishing the window.
                    plot.copyTimeAvg = avgDelay + (calTmp.getTimeInMillis() - taskStart - avgDelay) / 20;
                }
            }
        }

        // postInvalidate is used because this runs on the timer thread. The activity is read under
        // usbLock, the same lock ToastHelper holds while using it.
        Lock usbLocker = plot.usbLock;
        usbLocker.lock();
        try {
            MainActivity activity = plot.activity;
            if (activity != null)
                activity.getOscView().postInvalidate();
        }
        finally {
            usbLocker.unlock();
        }

        final OscilloscopeDrawable view = plot.view;
        // When connectFailed is false, the empty string clears any earlier error.
        final String errMsg = plot.connectFailed
                ? MainActivity.getAppResources().getString(R.string.errorStr_NoUSBConnection)
                : ""
                ;
        Lock locker = view.drawLock;
        locker.lock();
        try {
            view.errorText = errMsg;
        }
        finally {
            locker.unlock();
        }

        // The status shows level as a percentage of 0xFFFF and zoomRange divided by 100 with an ms
        // suffix; for example, zoomRange 1000 shows 10.0 ms.
        final String status =
                String.format("%.1f %% | %.1f ms",
                        new Object[]{
                            view.level / 0xFFFF * 100,
                            plot.zoomRange / 100f
                        }
                )
                ;
        locker = view.drawLock;
        locker.lock();
        try {
            view.statusText = status;
        }
        finally {
            locker.unlock();
        }

        // Incremented last, so the reconnect check at the top of the next run sees this tick's
        // count plus one.
        ScopeController.tickCount++;
    }
}
