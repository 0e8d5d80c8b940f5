/*
 * Receives a PickPopup choice: the tapped view and its button number, 1, 2 or 3.
 */
package making.mf.com.momo.dialog;

import android.view.View;

public interface PickCallback {
    void onPick(View target, int index);
}
