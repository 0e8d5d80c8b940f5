/*
 * Fee dialog with a two-way payment toggle on one container. Confirming opens PayActivity with the
 * matching method code, and the info view opens it with zeros.
 */
package making.mf.com.momo.dialog;

import android.app.Activity;
import android.view.ViewGroup;

import making.mf.com.momo.R;
import making.mf.com.momo.acts.PayActivity;

public class FeeDialog extends BaseDialog {

    /**
     * 0 means the container's first child is selected and maps to pay method 2; 1 means the second
     * child and maps to method 3.
     */
    private int selectedIndex = 0;

    public FeeDialog(Activity context) {
        super(context, R.layout.dialog_fee);

        dialog.findViewById(R.id.ll_pay_select).setOnClickListener(v -> {
            ViewGroup side = (ViewGroup) v;

            // Each tap on the container flips between its first two children, keeping
            // selectedIndex and the selected states in step.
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
            int payMethod = selectedIndex == 0 ? 2 : 3;
            // Passes 1 and the chosen method code; the fee info view below passes 0 for both.
            PayActivity.start(dialog.getContext(), 1, payMethod, "feedialog");
            dialog.dismiss();
        });

        dialog.findViewById(R.id.tv_fee_info).setOnClickListener(v -> {
            PayActivity.start(dialog.getContext(), 0, 0, "feedialog");
            dialog.dismiss();
        });

        dialog.findViewById(R.id.iv_fee_close).setOnClickListener(v -> dialog.dismiss());
    }
}
