/*
 * Posted by RefreshTimerTask onto the oscilloscope view; when run, makes the activity reapply
 * fullscreen.
 */
package app.oscilloscope;

public final class RefreshRunnable implements Runnable{
    public final RefreshTimerTask timerTask;

    public RefreshRunnable(RefreshTimerTask task){
        this.timerTask = task;
    }

    @Override
    public final void run() {
        timerTask.activity.reapplyFullscreen();
    }
}
