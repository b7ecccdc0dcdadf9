/*
 * Checks the rules under the scope controller and its helpers, with the app started but mostly
 * without a live device. These cover the vertical view range limits, the clamping of zoom range
 * and zoom factor against the buffered sample count, and the trigger search in PlotUpdateTask.
 * They also cover text wrapping at delimiters and the toast throttle. buffer() fills the reader's
 * block list directly with a known sawtooth, so each expected number can be worked out by hand.
 */
package lorvimex.androsns;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.text.TextPaint;

import app.oscilloscope.OscilloscopeDrawable;
import app.oscilloscope.PlotUpdateTask;
import app.oscilloscope.TextWrapper;
import app.oscilloscope.ToastHelper;
import app.oscilloscope.UsbBulkReader;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The rules that the scope screen's jobs rest on. */
public class ScopeRulesTest extends AppTestSupport {

    /** Buffers blocks of a sawtooth (each sample its index modulo 1000) with the plot timer stopped. */
    private void buffer(int blocks) {
        start();
        // The timer is cancelled so that only the test changes the buffer and runs PlotUpdateTask.
        scope.timer.cancel();
        UsbBulkReader reader = scope.reader;
        // blockCount serves as both the loop counter and the reader's own count, so a second call
        // only appends blocks up to the new total.
        for (; reader.blockCount < blocks; reader.blockCount++) {
            int[] words = new int[496];
            for (int i = 0; i < 496; i++)
                words[i] = (int) ((reader.blockCount * 496 + i) % 1000);
            reader.blocks.add(new UsbBulkReader.Block(reader.blockCount, words));
        }
    }

    @Test
    public void viewRangeSpansStayWithin300And81920AroundTheirCentre() {
        start();
        OscilloscopeDrawable view = scope.view;
        view.setViewRange(100, 1000);
        assertEquals(100, view.viewMin, 0);
        assertEquals(1000, view.viewMax, 0);
        // A 100-wide request is below the 300 minimum, so it widens to 300 around its centre 150,
        // giving 0 to 300.
        view.setViewRange(100, 200);
        assertEquals(0, view.viewMin, 0);
        assertEquals(300, view.viewMax, 0);
        // A 100000-wide request is capped at 81920 around its centre 50000: 50000 - 40960 = 9040
        // and 50000 + 40960 = 90960.
        view.setViewRange(0, 100000);
        assertEquals(9040, view.viewMin, 0);
        assertEquals(90960, view.viewMax, 0);
        assertEquals(81920, view.viewRange, 0);
    }

    @Test
    public void zoomRangeIsClampedAndKeepsTheFocus() {
        buffer(2);
        scope.setZoomRange(2000, 0);
        assertEquals(496, scope.zoomRange); // half of the 992 buffered
        scope.setZoomRange(100, 0);
        assertEquals(200, scope.zoomRange); // the floor wins over half the buffer

        buffer(300);
        scope.setZoomRange(90000, 0);
        // With 300 blocks (148800 samples) buffered, the 70000 cap applies instead of half the
        // buffer (74400).
        assertEquals(70000, scope.zoomRange);
        scope.startTime = scope.reader.getTotalSamples() - 35000;
        scope.zoomRange = 2000;
        scope.zoomFactor = 0.5f;
        // Halving the range from 2000 to 1000 around a focus at a quarter of the width keeps that
        // sample still: (0.5 - 0.25) * 2 + 0.25 = 0.75.
        scope.setZoomRange(1000, activity.oscView.getWidth() / 4f);
        assertEquals(0.25f * 2 + 0.25f, scope.zoomFactor, 0.0001);
    }

    @Test
    public void zoomFactorStaysBetweenTheNewestAndTheOldestSamples() {
        buffer(300); // 148800 samples
        scope.startTime = scope.reader.getTotalSamples() - 4000;
        // A large factor is clamped to (148800 - 70000) / 2000 = 39.4.
        scope.setZoomFactor(100);
        assertEquals((148800 - 70000) / 2000f, scope.zoomFactor, 0.0001);
        // A negative factor is clamped to 1 - 4000 / 2000 = -1 when the window starts 4000 samples
        // before the newest one.
        scope.setZoomFactor(-5);
        assertEquals(1 - 4000 / 2000f, scope.zoomFactor, 0.0001);
        scope.setZoomFactor(0.25f);
        assertEquals(0.25f, scope.zoomFactor, 0);
    }

    @Test
    public void theTriggerNeverMovesBackAndWaitsForThresholdNewSamples() {
        buffer(20); // 9920 samples; the search covers 3919 .. 8918
        // Word 4500 - 9 * 496 = 36 of block 9 is sample 4500, set far above the sawtooth's peak of
        // 999.
        scope.reader.blocks.get(9).words[4500 - 9 * 496] = 60000; // an older, higher peak
        scope.startTime = 5000;
        // dataChanged is set so that the run works on the buffered data.
        scope.dataChanged = true;
        new PlotUpdateTask().run();
        assertEquals(5999, scope.startTime); // the first peak after 5000, not the spike at 4500

        scope.startTime = 8519; // 399 samples after it, fewer than minSamplesAfterTrigger
        scope.dataChanged = true;
        new PlotUpdateTask().run();
        // The start time stays at 8519: the trigger neither moves back nor takes a later peak that
        // lacks enough samples after it.
        assertEquals(8519, scope.startTime);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textWrapsAtDelimitersWithinTheWidth() {
        TextPaint paint = new TextPaint();
        paint.setTextSize(20);
        // Each width is measured from the text that should fill the first line, so that line fits
        // exactly.
        assertEquals(Arrays.asList("alpha beta", "gamma"), TextWrapper.wrapText("alpha beta gamma", width("alpha beta", paint), paint));
        assertEquals(Arrays.asList("one,two,", "three"), TextWrapper.wrapText("one,two,three", width("one,two,", paint), paint));
        // A word wider than the line is kept whole on its own line rather than broken.
        assertEquals(Arrays.asList("abcdefghijkl", "mn"), TextWrapper.wrapText("abcdefghijkl mn", width("abc", paint), paint));
        // Leading and trailing spaces are dropped, and the empty line between two newlines is kept
        // as an empty string.
        assertEquals(Arrays.asList("a", "", "b"), TextWrapper.wrapText(" a\n\nb ", width("abc", paint), paint));
    }

    private static float width(String text, TextPaint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    @Test
    public void throttledToastsShowOnlyAfterASecondAndAHalfOfSteadyCalls() throws InterruptedException {
        start();
        // Calls come at 0, 250, 500, 750 and 1000 ms, and the loop ends at 1250 ms with no toast
        // shown yet.
        for (int call = 0; call < 5; call++, Thread.sleep(250))
            ToastHelper.showThrottled(R.string.toast_OverscaledMinHor, true);
        assertEquals(0, ShadowToast.shownToastCount());
        Thread.sleep(300);
        ToastHelper.showThrottled(R.string.toast_OverscaledMinHor, true); // 1.5 s on
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Narrowest time range reached", ShadowToast.getTextOfLatestToast());

        ToastHelper.showThrottled(R.string.toast_OverscaledMinHor, true); // a new burst
        Thread.sleep(1100);
        ToastHelper.showThrottled(R.string.toast_OverscaledMinHor, true); // a gap restarts it
        // Only 600 ms into the restarted burst, so no second toast appears.
        Thread.sleep(600);
        ToastHelper.showThrottled(R.string.toast_OverscaledMinHor, true);
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
