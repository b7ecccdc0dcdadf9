package app.oscilloscope;

import lorvimex.androsns.MainActivity;

public final class RefreshRunnable implements Runnable{
    public final RefreshTimerTask timerTask;

    public RefreshRunnable(RefreshTimerTask task){
        this.timerTask = task;
    }

    @Override
    public final void run() {
        MainActivity.reapplyFullscreenOf(timerTask.activity);
    }
}
