/*
 * Two-button dialog: quit closes it, and pay opens PayActivity with 1, 0 and the tag "topicdialog"
 * before closing.
 */
package making.mf.com.momo.dialog;

import android.app.Activity;

import making.mf.com.momo.R;
import making.mf.com.momo.acts.PayActivity;

public class TopicVipDialog extends BaseDialog {


    public TopicVipDialog(Activity context) {
        super(context, R.layout.dialog_topic_vip);

        dialog.findViewById(R.id.tv_vip_quit).setOnClickListener(v -> dialog.dismiss());

        dialog.findViewById(R.id.tv_vip_pay).setOnClickListener(v -> {
            PayActivity.start(dialog.getContext(), 1, 0, "topicdialog");
            dialog.dismiss();
        });
    }
}
