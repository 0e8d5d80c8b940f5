/*
 * Dialog whose gift button opens PayActivity with 1, 0 and "giftdialog" and leaves the dialog
 * open.
 */
package making.mf.com.momo.dialog;

import android.app.Activity;

import making.mf.com.momo.R;
import making.mf.com.momo.acts.PayActivity;

public class VipGiftDialog extends BaseDialog {

    public VipGiftDialog(Activity context) {
        super(context, R.layout.dialog_vip_gift);

        dialog.findViewById(R.id.tv_gift_vip).setOnClickListener(v -> {
            PayActivity.start(dialog.getContext(), 1, 0, "giftdialog");
        });
    }
}
