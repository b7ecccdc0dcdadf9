package app.oscilloscope;

import lorvimex.androsns.MainActivity;

import java.util.TimerTask;

/**
 * {@link TimerTask} that posts a {@link RefreshRunnable} to the oscilloscope view.
 */
public final class RefreshTimerTask extends TimerTask {
    public final MainActivity activity;

    public RefreshTimerTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // TimerTask runs on the timer's thread, so the work is posted to the view's UI thread.
        activity.getOscView().post(new RefreshRunnable(this));
    }
}
