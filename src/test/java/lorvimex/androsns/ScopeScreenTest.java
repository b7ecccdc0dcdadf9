package lorvimex.androsns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.oscilloscope.ScopeController;

import org.junit.Test;

/** The scope screen's jobs, through MainActivity. */
public class ScopeScreenTest extends AppTestSupport {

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
        assertEquals(View.GONE, activity.toolbar.getVisibility());
        assertTrue(scope.reader.isAlive());

        controller.recreate();
        MainActivity recreated = controller.get();
        assertNotSame(activity, recreated);
        assertSame(scope, MainActivity.signalProcessor);
        assertSame(recreated, scope.activity);
        assertTrue(recreated.linked);
    }
}
