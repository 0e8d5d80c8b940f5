/*
 * Dialog with the same two-way payment toggle as FeeDialog but with method codes 4 and 5.
 * Confirming opens PayActivity with the chosen code, and the info view opens it with code 0.
 * showWithDesc fills in a description before showing.
 */
package making.mf.com.momo.dialog;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import making.mf.com.momo.R;
import making.mf.com.momo.acts.PayActivity;

public class VipDialog extends BaseDialog {

    /**
     * 0 selects the first child and pay method 4; 1 selects the second child and method 5.
     */
    private int selectedIndex = 0;

    public VipDialog(Activity context) {
        super(context, R.layout.dialog_vip);

        dialog.findViewById(R.id.ll_pay_select).setOnClickListener(v -> {
            ViewGroup side = (ViewGroup) v;

            // Each tap flips between the two children, keeping selectedIndex and the selected
            // states in step.
            if (selectedIndex != 1) {
                selectedIndex = 1;
                side.getChildAt(0).setSelected(false);
                side.getChildAt(1).setSelected(true);
            } else {
                selectedIndex = 0;
                side.getChildAt(1).setSelected(false);
                side.getChildAt(0).setSelected(true);
            }
        });
        ((ViewGroup)dialog.findViewById(R.id.ll_pay_select)).getChildAt(0).setSelected(true);

        dialog.findViewById(R.id.iv_pay_ok).setOnClickListener(v -> {
            int payMethod = selectedIndex == 0 ? 4 : 5;
            PayActivity.start(dialog.getContext(), 1, payMethod, "vipdialog");
            dialog.dismiss();
        });

        dialog.findViewById(R.id.tv_vip_info).setOnClickListener(v -> {
            // Passes 1 as the first argument, unlike FeeDialog's info view, which passes 0.
            PayActivity.start(dialog.getContext(), 1, 0, "vipdialog");
            dialog.dismiss();
        });

        dialog.findViewById(R.id.iv_vip_close).setOnClickListener(v -> dialog.dismiss());
    }

    public void showWithDesc(String desc) {
        ((TextView)dialog.findViewById(R.id.tv_vip_des)).setText(desc);
        // Shows directly, without BaseDialog.show's already-showing check. Because the text is set
        // on each call, showing again updates it.
        dialog.show();
    }
}
