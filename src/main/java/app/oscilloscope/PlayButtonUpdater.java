package app.oscilloscope;

import lorvimex.androsns.R;

import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;

/**
 * Synchronizes play button with current state.
 */
public final class PlayButtonUpdater implements Runnable {
    public final @NonNull ImageButton playButton;
    public final @NonNull ScopeController plot;

    public PlayButtonUpdater(final @NonNull ImageButton playButton,
                             final @NonNull ScopeController plot
    ) {
        this.playButton = playButton;
        this.plot = plot;

    }

    /**
     * Streaming without a failed connect shows pause. A pending or failed USB connect hides the
     * button. Any other state shows play. The streaming check comes first, so it wins over dirty.
     */
    @Override
    public final void run() {
        if (plot.reader.streaming && !plot.connectFailed) {
            playButton.setImageResource(R.drawable.ic_pause_white_24dp);
            playButton.setVisibility(View.VISIBLE);
        }
        else if (plot.dirty || plot.connectFailed) {
            playButton.setImageResource(R.drawable.ic_usb_white_24dp);
            playButton.setVisibility(View.GONE);
        }
        else {
            playButton.setImageResource(R.drawable.ic_play_white_24dp);
            playButton.setVisibility(View.VISIBLE);
        }
    }
}
