/*
 * Base for full-screen dialogs. It builds a Dialog from a layout in the given Activity, lets an
 * outside tap cancel it, and shows it only when it is not already showing. Subclasses work with
 * the protected dialog directly.
 */
package making.mf.com.momo.dialog;

import android.app.Activity;
import android.app.Dialog;

import making.mf.com.momo.R;

public class BaseDialog {

    protected Dialog dialog;

    public BaseDialog(Activity context, int layoutRes) {
        dialog = new Dialog(context, R.style.Dialog_Fullscreen);
        // Subclasses may override this; WelcomeDialog turns it off.
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().getAttributes();
        dialog.setContentView(layoutRes);
    }

    public void show() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }
}
