/*
 * Shows a PickPopup without the third button at the parent window's top-left, offset 0,0.
 */
package making.mf.com.momo.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

public class PickPopupLauncher {
    public static void showPopup(Context ctx, View parent, PickCallback callback) {
        PickPopup mPopup = new PickPopup(ctx, callback, false);
        mPopup.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
    }
}
