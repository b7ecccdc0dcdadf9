/*
 * Sets both autoscale controls to match plot.view.scaleFixed: the activity's image button and the
 * autoYScale item in its options menu. Each gets the manual icon when the scale is fixed and the
 * auto icon otherwise. Each control is looked up again on every run and skipped when the activity,
 * button, menu or item is null, so a run before the UI exists changes nothing.
 */
package app.oscilloscope;

import lorvimex.androsns.MainActivity;
import lorvimex.androsns.R;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;

/**
 * Synchronizes autoscale buttons with current state.
 */
public final class AutoScaleIconUpdater implements Runnable {
    /**
     * Source of both the activity and the scaleFixed flag, read fresh on each run.
     */
    public final ScopeController plot;

    public AutoScaleIconUpdater(final ScopeController plot) {
        this.plot = plot;
    }

    @Override
    public final void run() {
        {
            MainActivity a = plot.activity;
            if (a != null) {
                ImageButton b = a.getAutoYScaleButton();
                if (b != null)
                    b.setImageResource(
                        (plot.view.scaleFixed)
                            ? R.drawable.ic_yscale_manual_white_24dp
                            : R.drawable.ic_yscale_auto_white_24dp
                    );
            }
        }
        {
            MainActivity a = plot.activity;
            Menu m = (a != null) ? a.getOptionsMenu() : null;
            // The activity and menu are read a second time inside this check. The menu item is
            // updated only when both reads give non-null values.
            if (m != null) {
                a = plot.activity;
                if (a != null) {
                    m = a.getOptionsMenu();
                    if (m != null) {
                        MenuItem mi = m.findItem(R.id.action_autoYScale);
                        if (mi != null)
                            mi.setIcon(
                                MainActivity.getAppResources().getDrawable(
                                    (plot.view.scaleFixed)
                                        ? R.drawable.ic_yscale_manual_white_24dp
                                        : R.drawable.ic_yscale_auto_white_24dp
                                    , null
                                )
                            );
                    }
                }
            }
        }
    }
}
