/*
 * Dialog that reports a drawn amount. It writes the amount both as the balance text and inside a
 * congratulation message, then shows the dialog.
 */
package making.mf.com.momo.dialog;

import android.app.Activity;
import android.widget.TextView;

import making.mf.com.momo.R;

public class RedPacketDialog extends BaseDialog {

    private TextView balanceView, resultView;

    public RedPacketDialog(Activity context) {
        super(context, R.layout.dialog_user_gift);

        balanceView = (TextView) dialog.findViewById(R.id.tv_dialog_blance);
        resultView = (TextView) dialog.findViewById(R.id.tv_dialog_result);
    }


    public void showResult(float result) {
        // Float concatenation gives Java's float text; for example, 1.5f gives "1.5" and 2f gives
        // "2.0".
        balanceView.setText("" + result);
        resultView.setText("恭喜您～\n"  + "成功抽到" + result + "元红包");
        show();
    }


}
