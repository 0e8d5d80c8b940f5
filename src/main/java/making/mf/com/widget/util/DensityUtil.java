package making.mf.com.widget.util;

import android.app.Activity;
import android.content.Context;

public class DensityUtil {
    public static int getScreenWidth(Activity activity) {
        // In pixels, for the current orientation.
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * dp to px, rounded. For example, 8dp is 16px at density 2.0 and 12px at 1.5.
     */
    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to nearest, e.g. 5dp at 1.5 is 7.5, giving 8px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
