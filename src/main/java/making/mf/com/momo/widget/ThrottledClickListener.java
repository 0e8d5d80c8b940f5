package making.mf.com.momo.widget;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that passes a tap on to onSingleClick only when at least 800 ms have passed
 * since the last tap it passed on; a quick second tap (a double tap) is dropped.
 */
public abstract class ThrottledClickListener implements View.OnClickListener {
    private static final long MIN_INTERVAL = 800;
    /**
     * Starting at -800 lets the first tap pass even right after boot.
     */
    private long lastClickTime = -MIN_INTERVAL;

    public abstract void onSingleClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // Measured from the last tap passed on, e.g. taps at 1000, 1500 and 1800 ms pass the first
        // and third.
        if (now - lastClickTime >= MIN_INTERVAL) {
            lastClickTime = now;
            onSingleClick(v);
        }
    }
}
