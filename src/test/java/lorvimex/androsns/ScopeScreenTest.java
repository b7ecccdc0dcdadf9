/*
 * Drives MainActivity on a 640 by 360 dp screen the way a user would. Touch gestures are built as
 * multi-pointer MotionEvents and dispatched to the oscilloscope view, and menus are opened through
 * the fullscreen buttons or the app bar. Each test then checks the state of the shared
 * ScopeController and its OscilloscopeDrawable: zoom range and factor, fling, edge glow, vertical
 * scale, icons, fullscreen and menus. Some tests draw the screen with native graphics and count
 * trace, grid and status pixels.
 */
package lorvimex.androsns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import app.oscilloscope.OscilloscopeDrawable;
import app.oscilloscope.ScopeController;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The scope screen's jobs, through MainActivity, with gestures sent as MotionEvents. */
@Config(qualifiers = "w640dp-h360dp")
public class ScopeScreenTest extends AppTestSupport {

    // ---- input as a user gives it

    private void send(long downTime, long time, int action, float... xy) {
        // Coordinates arrive as x,y pairs, one pair per pointer, and each pointer's id equals its
        // index.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Both precisions are 1 and the remaining state, device, edge, source and flag fields are
        // 0. The event goes back to the pool after dispatch, since obtain takes it from there.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        activity.oscView.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Two fingers around (cx, cy), spreading or closing along one axis. */
    private void pinch(float cx, float cy, boolean horizontal, float fromSpan, float toSpan) {
        long down = SystemClock.uptimeMillis();
        float[] at = fingers(cx, cy, horizontal, fromSpan);
        send(down, down, MotionEvent.ACTION_DOWN, at[0], at[1]);
        // The second finger's down carries pointer index 1 in the index bits, as
        // ACTION_POINTER_DOWN requires.
        send(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), at);
        // Ten moves 20 ms apart change the span linearly from fromSpan to toSpan; `at` keeps the
        // last positions for the lift events.
        for (int step = 1; step <= 10; step++)
            send(down, down + 10 + 20 * step, MotionEvent.ACTION_MOVE,
                    at = fingers(cx, cy, horizontal, fromSpan + (toSpan - fromSpan) * step / 10));
        // Pointer 1 lifts first, then the remaining finger ends the gesture with ACTION_UP.
        send(down, down + 240, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), at);
        send(down, down + 250, MotionEvent.ACTION_UP, at[0], at[1]);
    }

    private static float[] fingers(float cx, float cy, boolean horizontal, float span) {
        // A horizontal pinch offsets x by half the span each way, and a vertical one offsets y.
        // For example, fingers(200, 180, true, 200) gives {100, 180, 300, 180}.
        float h = horizontal ? span / 2 : 0, v = horizontal ? 0 : span / 2;
        return new float[] { cx - h, cy - v, cx + h, cy + v };
    }

    /** One finger from (x0, y0) to (x1, y1) in 10 moves of stepMs; held still before lifting unless flung. */
    private void drag(float x0, float y0, float x1, float y1, long stepMs, boolean fling) {
        long down = SystemClock.uptimeMillis();
        send(down, down, MotionEvent.ACTION_DOWN, x0, y0);
        long t = down;
        for (int step = 1; step <= 10; step++)
            send(down, t += stepMs, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * step / 10, y0 + (y1 - y0) * step / 10);
        // Holding still at the end point for 300 ms leaves no recent motion, so lifting is a plain
        // drag rather than a fling.
        if (!fling)
            send(down, t += 300, MotionEvent.ACTION_MOVE, x1, y1);
        send(down, t + 10, MotionEvent.ACTION_UP, x1, y1);
    }

    private void tap(long down, float x, float y) {
        // Down and up 50 ms apart at the same point, short enough to count as a tap.
        send(down, down, MotionEvent.ACTION_DOWN, x, y);
        send(down, down + 50, MotionEvent.ACTION_UP, x, y);
    }





    // ---- the jobs

    @Test
    public void startCreatesTheControllerOnceAndLinksEachActivity() {
        start();
        assertTrue(MainActivity.isProcessorCreated());
        assertSame(scope, ScopeController.getInstance());
        assertSame(activity, scope.activity);
        assertTrue(activity.linked);
        assertEquals(View.VISIBLE, activity.menuButton.getVisibility());
        assertEquals(View.VISIBLE, activity.autoYScaleButton.getVisibility());
        assertEquals(View.VISIBLE, activity.debugButton.getVisibility());
        // Fullscreen is on by default, so the toolbar is hidden while the floating buttons are
        // shown.
        assertEquals(View.GONE, activity.toolbar.getVisibility());
        assertTrue(scope.reader.isAlive());

        // Recreating the activity keeps the static controller and relinks it to the new activity
        // instead of creating a second controller.
        controller.recreate();
        MainActivity recreated = controller.get();
        assertNotSame(activity, recreated);
        assertSame(scope, MainActivity.signalProcessor);
        assertSame(recreated, scope.activity);
        assertTrue(recreated.linked);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void livePlotTriggersOnTheNewestPeakAndDrawsTheFrame() {
        // A device is attached before start(), so the app has samples to plot when it starts.
        attachScope();
        start();
        OscilloscopeDrawable view = scope.view;
        await("a plotted window", () -> view.samples.length == 2000);
        long trigger = scope.startTime;
        // drawLock is held while reading, so the plot task cannot replace the samples between
        // these assertions.
        view.drawLock.lock();
        try {
            assertEquals(52768, view.maxValue);
            assertEquals(12768, view.minValue);
            // The sample at sampleOffset is the window's maximum, and the trigger level equals
            // that peak.
            assertEquals(view.maxValue, view.samples[view.sampleOffset]);
            assertEquals(view.maxValue, view.level, 0);
        } finally {
            view.drawLock.unlock();
        }
        // The status line is matched with either a dot or a comma as the decimal separator, so it
        // passes in any locale.
        await("status", () -> view.statusText.matches("80[.,]5 % \\| 20[.,]0 ms"));
        // Later plot runs move the trigger forward onto newer peaks as data keeps arriving.
        await("the trigger follows the newest peak", () -> scope.startTime > trigger);

        Bitmap frame = drawScreen();
        // Pixels are sorted by colour. Strong green with little red counts as trace, dark bluish
        // pixels count as grid, and the exact status colour in the top 30 rows counts as status
        // text.
        int trace = 0, grid = 0, status = 0;
        for (int y = 0; y < frame.getHeight(); y++)
            for (int x = 0; x < frame.getWidth(); x++) {
                int pixel = frame.getPixel(x, y);
                trace += Color.green(pixel) > 128 && Color.red(pixel) < 100 ? 1 : 0; // the green trace
                grid += Color.blue(pixel) >= 0x30 && Color.green(pixel) < 0x60 && Color.red(pixel) < 0x40 ? 1 : 0;
                status += pixel == view.statusTextPaint.getColor() && y < 30 ? 1 : 0;
            }
        assertTrue("trace " + trace, trace > 1000);
        assertTrue("grid " + grid, grid > 1000);
        assertTrue("status " + status, status > 20);
    }

    @Test
    public void horizontalPinchZoomsAroundTheFocusAndFlagsTheLimit() {
        start();
        fillTestData();
        // Spreads from 200 to 300 px around x = 200 on a 640 px wide view, so the focus sits at
        // 0.3125 of the width.
        pinch(200, 180, true, 200, 300);
        // Spread by up to 1.5 (the detector starts past its slop).
        assertTrue("range " + scope.zoomRange, scope.zoomRange >= 2000 / 1.5 && scope.zoomRange < 2000 / 1.2);
        // The focus at 200 of 640 px stays on the same sample: (0.5 - f) * 1.5 + f.
        assertEquals((0.5 - 0.3125) * 2000 / scope.zoomRange + 0.3125, scope.zoomFactor, 0.001);
        // A zoom that stays inside the limits starts no overscale animation.
        assertFalse(scope.view.animator.started);
        // The plot then copies a window of exactly zoomRange samples.
        await("narrower window copied", () -> scope.view.samples.length == scope.zoomRange);

        // At the 200-sample floor a further spread cannot narrow the range, and instead starts the
        // highlight animation.
        scope.setZoomRange(200, 200);
        pinch(200, 180, true, 200, 300);
        assertEquals(200, scope.zoomRange);
        assertTrue("overscale highlight", scope.view.animator.started);
    }

    @Test
    public void verticalPinchScalesTheFixedRangeAroundTheFocus() {
        attachScope();
        start();
        await("a plotted window", () -> scope.view.samples.length == 2000);
        drawScreen();
        // With data plotted, the button fixes the vertical scale, so a vertical pinch changes
        // viewRange.
        activity.autoYScaleButton.performClick();
        OscilloscopeDrawable view = scope.view;
        assertTrue(view.scaleFixed);
        float range = view.viewRange;
        float centre = (view.viewMin + view.viewMax) / 2;
        // A vertical spread from 180 to 270 px, 1.5 times, around the middle of the view.
        pinch(320, 180, false, 180, 270);
        assertTrue("range " + view.viewRange, view.viewRange >= range / 1.5f && view.viewRange < range / 1.2f);
        // The midpoint of viewMin and viewMax stays within 1% of the old range.
        assertEquals(centre, (view.viewMin + view.viewMax) / 2, range / 100);
    }

    @Test
    public void dragScrollsAndGlowsAtTheEndAndScrollsTheFixedScaleVertically() {
        start();
        fillTestData();
        float factor = scope.zoomFactor;
        // Dragging right by 200 of 640 px raises the factor by 200 / 640 = 0.3125 of a window.
        drag(200, 180, 400, 180, 30, false);
        assertEquals(factor + 200f / 640, scope.zoomFactor, 0.001);
        assertFalse(scope.view.edgeEffect.active);

        // Drags back by up to 20 times until the edge glow appears; it must be at the right edge.
        for (int i = 0; i < 20 && !scope.view.edgeEffect.active; i++)
            drag(400, 180, 200, 180, 30, false);
        assertTrue("edge glow", scope.view.edgeEffect.active);
        assertTrue(scope.view.edgeEffect.isRight);

        drawScreen();
        activity.autoYScaleButton.performClick();
        OscilloscopeDrawable view = scope.view;
        float min = view.viewMin, range = view.viewRange;
        // With the scale fixed, a 100 px downward drag shifts viewMin by range / lastHeight per
        // pixel, times 100, and leaves the range unchanged.
        drag(320, 100, 320, 200, 30, false);
        assertEquals(min + range / view.lastHeight * 100, view.viewMin, range / 1000);
        assertEquals(range, view.viewRange, range / 1000);
    }

    @Test
    public void flingGoesOnSlowsToAStopAndATouchStopsIt() throws InterruptedException {
        start();
        fillTestData();
        // Ten 20 px moves only 5 ms apart, with no pause, give a fast release, which starts a
        // scroll task.
        drag(100, 180, 300, 180, 5, true);
        float afterDrag = scope.zoomFactor;
        assertNotNull(scope.scrollTask);
        await("the fling goes on", () -> scope.zoomFactor > afterDrag + 0.2);
        float last;
        // Polls every 150 ms until the factor stops changing, which shows the fling has come to
        // rest.
        do {
            last = scope.zoomFactor;
            Thread.sleep(150);
        } while (scope.zoomFactor != last);
        assertTrue("slowed to a stop", last < afterDrag + 10);

        drag(100, 180, 300, 180, 5, true);
        Thread.sleep(100);
        // A new touch-down during a fling stops it, and the factor then stays put.
        send(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 320, 180);
        Thread.sleep(50);
        float stopped = scope.zoomFactor;
        Thread.sleep(200);
        assertEquals(stopped, scope.zoomFactor, 0);
    }

    @Test
    public void doubleTapResetsTheZoomFactorAndReleasesTheScale() {
        start();
        fillTestData();
        drag(200, 180, 400, 180, 30, false);
        activity.autoYScaleButton.performClick();
        assertTrue(scope.view.scaleFixed);
        long down = SystemClock.uptimeMillis();
        // Two taps 150 ms apart at the same point form a double tap.
        tap(down, 320, 180);
        tap(down + 150, 320, 180);
        assertEquals(0.5f, scope.zoomFactor, 0);
        assertFalse(scope.view.scaleFixed);
    }

    @Test
    public void autoAndFixedYScaleFromLongPressAndButtonWithTheIconFollowing() {
        start();
        activity.autoYScaleButton.performClick();
        // Without data, the button shows a toast and leaves the scale automatic.
        assertEquals("no data", ShadowToast.getTextOfLatestToast());
        assertFalse(scope.view.scaleFixed);

        fillTestData();
        send(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 320, 180);
        // Advancing the main looper 700 ms after a down with no up lets the long-press timeout
        // pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue("long press fixes the scale", scope.view.scaleFixed);
        // Fixing the scale switches the grid paint to gridColor; releasing it switches back to
        // unfixedXGridColor.
        assertEquals(scope.view.gridColor, scope.view.gridPaint.getColor());
        await("manual icon", () -> icon(activity.autoYScaleButton) == R.drawable.ic_yscale_manual_white_24dp);

        activity.autoYScaleButton.performClick();
        assertFalse(scope.view.scaleFixed);
        assertEquals(scope.view.unfixedXGridColor, scope.view.gridPaint.getColor());
        await("auto icon", () -> icon(activity.autoYScaleButton) == R.drawable.ic_yscale_auto_white_24dp);
    }

    @Test
    public void fullscreenIsLeftByRecreatingEnteredInPlaceAndReapplied() {
        start();
        View decor = activity.getWindow().getDecorView();
        // Right after resume the toolbar is still visible; fullscreen is reapplied by posted work,
        // hence the wait.
        controller.pause().resume();
        assertEquals(View.VISIBLE, activity.toolbar.getVisibility());
        await("reapplied after resume", () -> activity.toolbar.getVisibility() == View.GONE);

        activity.menuButton.performClick();
        // Clearing the flags while the popup is open leaves fullscreen off, and dismissing the
        // popup must set them again.
        decor.setSystemUiVisibility(0);
        ShadowPopupMenu.getLatestPopupMenu().dismiss();
        assertTrue("reapplied after the popup", (decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        // Leaving fullscreen recreates the activity, so the test waits for the controller to link
        // a different one.
        popup(activity.menuButton, R.id.action_Fullscreen);
        await("recreated", () -> scope.activity != null && scope.activity != activity);
        MainActivity normal = scope.activity;
        assertFalse(MainActivity.fullscreenEnabled);
        assertEquals(View.VISIBLE, normal.toolbar.getVisibility());
        // In normal mode the floating buttons are hidden and the toolbar's menu takes their place.
        assertEquals(View.GONE, normal.menuButton.getVisibility());
        assertEquals(View.GONE, normal.debugButton.getVisibility());

        // Waits until om is set before using the app bar.
        await("app bar", () -> normal.om != null);
        shadowOf(normal).clickMenuItem(R.id.action_MainMenu);
        // Entering fullscreen again happens in place: the same activity stays linked and only the
        // visibilities change.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_Fullscreen, 0);
        assertTrue(MainActivity.fullscreenEnabled);
        assertSame(normal, scope.activity);
        assertEquals(View.GONE, normal.toolbar.getVisibility());
        assertEquals(View.VISIBLE, normal.menuButton.getVisibility());
    }

    @Test
    public void menusOpenFromTheAppBarAndTheButtonsWithCheckMarksFollowing() {
        // Starts with the app bar shown, so that its menu items exist.
        MainActivity.fullscreenEnabled = false;
        start();
        await("app bar", () -> activity.om != null);
        assertNotNull(activity.om.findItem(R.id.action_autoYScale));
        assertTrue(activity.onPrepareOptionsMenu(activity.om));
        shadowOf(activity).clickMenuItem(R.id.action_MainMenu);
        Menu main = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertFalse(main.findItem(R.id.action_Fullscreen).isChecked());
        assertFalse(main.findItem(R.id.action_BoldSignal).isChecked());
        for (int id : new int[] { R.id.action_SaveSignal, R.id.action_Help, R.id.action_Exit })
            assertNotNull(main.findItem(id));
        shadowOf(activity).clickMenuItem(R.id.action_Debug);
        Menu debug = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int id : new int[] { R.id.action_FillWordsBuf, R.id.action_BrowseDevs, R.id.action_HideDebuggingStuff })
            assertNotNull(debug.findItem(id));

        // Switches to fullscreen so the floating buttons' popups can be checked against the same
        // state.
        activity.setFullscreen(true, false);
        // popup() toggles bold and returns the menu it opened; reopening it shows the new check
        // mark.
        main = popup(activity.menuButton, R.id.action_BoldSignal);
        assertTrue(main.findItem(R.id.action_Fullscreen).isChecked());
        assertTrue(popup(activity.menuButton, 0).findItem(R.id.action_BoldSignal).isChecked());
        assertNotNull(popup(activity.debugButton, 0).findItem(R.id.action_HideDebuggingStuff));
    }

    @Test
    public void boldTogglesTheStrokeWidth() {
        start();
        OscilloscopeDrawable view = scope.view;
        // The trace's stroke width goes from 1 to 3 and back to 1 as bold toggles.
        assertEquals(1f, view.tracePaint.getStrokeWidth(), 0);
        popup(activity.menuButton, R.id.action_BoldSignal);
        assertTrue(view.bold);
        assertEquals(3f, view.tracePaint.getStrokeWidth(), 0);
        popup(activity.menuButton, R.id.action_BoldSignal);
        assertFalse(view.bold);
        assertEquals(1f, view.tracePaint.getStrokeWidth(), 0);
    }

    @Test
    public void fillTestDataFillsTheBufferAndThePlotShowsIt() {
        start();
        fillTestData();
        // The test data fills 2500 blocks of 496 samples, 1240000 in all, and leaves the reader
        // not streaming.
        assertEquals(2500, scope.reader.blocks.size());
        assertEquals(2500 * 496, scope.reader.getTotalSamples());
        assertFalse(scope.reader.streaming);
        int[] samples = scope.view.samples;
        // Neighbouring samples of the plotted window differ by at most 4.
        for (int i = 1; i < samples.length; i++)
            assertTrue(Math.abs(samples[i] - samples[i - 1]) <= 4);
    }

    @Test
    public void hideDebuggingStuffHidesTheDebugButton() {
        start();
        assertEquals(View.VISIBLE, activity.debugButton.getVisibility());
        popup(activity.debugButton, R.id.action_HideDebuggingStuff);
        assertFalse(scope.debuggingStuffShown);
        assertEquals(View.GONE, activity.debugButton.getVisibility());
        controller.pause().resume();
        await("fullscreen reapplied", () -> activity.menuButton.getVisibility() == View.VISIBLE);
        // The debug button stays hidden after fullscreen is reapplied on resume, so hiding it
        // outlives the visibility refresh.
        assertEquals(View.GONE, activity.debugButton.getVisibility());
    }
}
