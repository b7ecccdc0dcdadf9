/*
 * Base for Robolectric tests of the scope app. Before each test it resets the static state that
 * outlives an activity (processor flag, counters, fullscreen flag, toast timestamps, attached
 * device), so every test begins like a new process. After each test it stops the controller's
 * timer and reader loop. Subclasses call start() to build MainActivity and pick up its shared
 * ScopeController. They then drive it through popup menus and screen drawing, using await() to
 * wait for work that is posted to the main looper.
 */
package lorvimex.androsns;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

import app.oscilloscope.ScopeController;
import app.oscilloscope.ToastHelper;
import standin.UsbScopeStandIn;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Starts the app as a fresh process would (the statics of MainActivity live on between tests in
 * Robolectric's sandbox) and stops its plot timer and reader thread afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected ScopeController scope;

    @Before
    public void freshProcess() {
        MainActivity.processorCreated = false;
        MainActivity.count = 0;
        // Fullscreen is the starting mode; a test that wants the app bar sets this to false before
        // calling start().
        MainActivity.fullscreenEnabled = true;
        ScopeController.tickCount = 0;
        ToastHelper.lastShownMs.clear();
        ToastHelper.lastRequestMs.clear();
        // Cleared so that a device attached in one test does not carry over; a test that wants one
        // calls attachScope() before start().
        UsbScopeStandIn.attached = null;
    }

    @After
    public void stopProcess() {
        // scope stays null when a test never called start(). Cancelling the timer and clearing
        // active keeps the plot timer and the reader loop from running on into the next test.
        if (scope != null) {
            scope.timer.cancel();
            scope.reader.active = false;
        }
    }

    protected UsbScopeStandIn attachScope() {
        UsbScopeStandIn standIn = new UsbScopeStandIn(1000, 20000);
        standIn.attach(RuntimeEnvironment.getApplication());
        return standIn;
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The controller comes from MainActivity's static field, so it is the same object across
        // recreated activities and outlives any one of them.
        scope = MainActivity.signalProcessor;
        return activity;
    }

    /** Opens the popup of a fullscreen button and picks an item in it (none for 0). */
    protected Menu popup(ImageButton button, int itemId) {
        button.performClick();
        // Returns the popup that the click just showed. Passing itemId 0 only opens it, so callers
        // can inspect check marks without picking anything.
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        if (itemId != 0)
            menu.performIdentifierAction(itemId, 0);
        return menu;
    }

    protected void fillTestData() {
        popup(activity.debugButton, R.id.action_FillWordsBuf);
        // The fill runs through posted work, so this idles the looper until a start time is set
        // and the view holds a 2000-sample window.
        await("test data plotted", () -> scope.startTime != 0 && scope.view.samples.length == 2000);
    }

    /** Draws the screen as a frame would. */
    protected Bitmap drawScreen() {
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so this needs a laid-out window;
        // createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        return bitmap;
    }

    protected static int icon(ImageButton button) {
        // Gives the resource id that the button's drawable was created from, which lets tests tell
        // which icon is shown.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    protected static View upButton(Toolbar toolbar) {
        // The first ImageButton child of the toolbar is taken as the Up button.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                return toolbar.getChildAt(i);
        throw new AssertionError("no Up button");
    }

    /** Idles the main looper until the condition holds, as the UI thread would run the posted work. */
    protected static void await(String what, BooleanSupplier condition) {
        // Polls for up to 10 seconds. Each round idles the main looper, then sleeps 20 ms so
        // background threads can make progress.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs work posted just as the condition turned true. On timeout the assert
        // fails with the `what` text.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(what, condition.getAsBoolean());
    }
}
