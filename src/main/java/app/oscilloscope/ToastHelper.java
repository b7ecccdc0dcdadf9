package app.oscilloscope;

import lorvimex.androsns.MainActivity;
import lorvimex.androsns.R;

import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * Показывает всплывающие подсказки (тосты), с ограничением частоты их показа для предотвращения
 * накопления.
 */
public final class ToastHelper {
    /**
     * Keyed by string resource id: lastShownMs holds the start of the current burst, lastRequestMs
     * the time of the last call.
     */
    public static final Map<Integer, Long> lastShownMs = new LinkedHashMap<>();
    public static final Map<Integer, Long> lastRequestMs = new LinkedHashMap<>();
    /**
     * Обычный показ тоста.\n
     * Если {@code duration} равно {@code true}, то показывается короткий, иначе длинный.
     */
    public static final void showToast(final int resourceId,
                                       final boolean duration
    ) {
        // Nothing is shown when no activity is attached.
        final ScopeController plot = ScopeController.getInstance();
        final Lock usbLocker = plot.usbLock;
        usbLocker.lock();
        try {
            MainActivity a = plot.activity;
            if (a != null)
                Toast.makeText(
                    a,
                    MainActivity.getAppResources().getString(resourceId),
                    duration
                        ? Toast.LENGTH_SHORT
                        : Toast.LENGTH_LONG
                ).show();
        }
        finally {
            usbLocker.unlock();
        }
    }

    // Максимальная пауза между вызовами одной серии, мс
    private static final int burstGapMs = 1_000;
    // Длительность серии вызовов, после которой показывается тост, мс
    private static final int burstMinMs = 1_500;
    /**
     * Показ тоста с ограничением. Тост показывается, только если вызовы идут непрерывно
     * (с паузами не более секунды) не менее полутора секунд; после показа серия начинается заново.
     */
    public final static void showThrottled(final int resId,
                                           final boolean duration
    ) {
        Calendar calTmp = Calendar.getInstance();
        final long ts = calTmp.getTimeInMillis();
        Long boxed = lastShownMs.get(resId);
        // A missing entry counts as 0, so the first call for an id starts a new burst.
        final long lastShown = ((boxed != null) ? boxed : 0);
        boxed = lastRequestMs.get(resId);
        final long lastRequest = ((boxed != null) ? boxed : 0);
        // A gap of more than 1 s between calls starts a new burst at ts.
        if (ts - lastRequest > burstGapMs) {
            lastShownMs.put(resId, ts);
        }
        else if (ts - lastShown >= burstMinMs) {
            // Request time 0 makes the next call start a new burst. Example: with calls every 500
            // ms from 0, toasts show at 1500 and again at 3500.
            lastRequestMs.put(resId, 0L);
            showToast(resId, duration);
            return;
        }
        lastRequestMs.put(resId, ts);
    }

    /**
     * Same throttling as the other overscale toasts, plus a debug log line.
     */
    public final static void showMaxVertToast() {
        Log.d("!!!", "!!!");
        showThrottled(R.string.toast_OverscaledMaxVert, true);
    }
}
