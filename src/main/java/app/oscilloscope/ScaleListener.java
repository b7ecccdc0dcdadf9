/*
 * Forwards pinch-zoom gestures to the signal processor once it has been created. Each scale step
 * goes to its onScale, and both gesture start and gesture end clear its pinching flag.
 */
package app.oscilloscope;

import lorvimex.androsns.MainActivity;

import android.view.ScaleGestureDetector;

public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    @Override
    public boolean onScale(ScaleGestureDetector gd) {
        if (MainActivity.isProcessorCreated()) {
            MainActivity.getSignalProcessor().onScale(gd);
        }
        // Returning true tells the detector the event was consumed.
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (MainActivity.isProcessorCreated()) {
            MainActivity.getSignalProcessor().pinching = false;
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (MainActivity.isProcessorCreated()) {
            MainActivity.getSignalProcessor().pinching = false;
        }
    }
}
