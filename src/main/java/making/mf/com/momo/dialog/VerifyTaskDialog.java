/*
 * Reuses the dialog_topic_vip layout and relabels its two buttons: the cancel button closes the
 * dialog, and the other starts InfoTaskActivity and then closes it. A fixed tip and a
 * caller-supplied message fill its two text lines.
 */
package making.mf.com.momo.dialog;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import making.mf.com.momo.R;
import making.mf.com.momo.acts.InfoTaskActivity;

public class VerifyTaskDialog extends BaseDialog {

    private TextView tipView, messageView;

    public VerifyTaskDialog(Activity context) {
        super(context, R.layout.dialog_topic_vip);

        TextView cancel = (TextView) dialog.findViewById(R.id.tv_vip_quit);
        cancel.setText("我再想想");
        cancel.setOnClickListener(v -> dialog.dismiss());

        TextView ok = (TextView) dialog.findViewById(R.id.tv_vip_pay);
        ok.setText("立即认证");
        ok.setOnClickListener(v -> {
            dialog.getContext().startActivity(new Intent(dialog.getContext(), InfoTaskActivity.class));
            dialog.dismiss();
        });

        tipView = (TextView) dialog.findViewById(R.id.tv_content_0);
        messageView = (TextView) dialog.findViewById(R.id.tv_content_1);

        // The tip is fixed once here, while the message text changes with each showMessage call.
        tipView.setText("您尚未完成认证任务");
    }

    public void showMessage(String message) {
        messageView.setText(message);
        // Calls dialog.show directly, bypassing BaseDialog.show's already-showing check.
        dialog.show();
    }

}
