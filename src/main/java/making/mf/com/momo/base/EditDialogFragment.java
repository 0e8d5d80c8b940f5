/*
 * Adds a text-entry dialog: it is built once on first use and refilled with new content and hint
 * on each show, and getInput reads what was typed.
 */
package making.mf.com.momo.base;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import making.mf.com.momo.R;

public class EditDialogFragment extends BaseFragment {

    private AlertDialog dialog;
    private EditText editText;

    /**
     * showEditDialog must have run first, since editText is only assigned there.
     */
    protected String getInput() {
        return editText.getText().toString();
    }

    protected void showEditDialog(String content, String hint, DialogInterface.OnClickListener listener) {
        // Built only once, so the listener from the first call stays on the confirm button and
        // later listeners go unused.
        if (dialog == null) {
            LayoutInflater mInflater = LayoutInflater.from(getActivity());
            View layout = mInflater.inflate(R.layout.layout_dialog_edit, null);
            editText = (EditText) layout.findViewById(R.id.et_dialog);
            dialog = new AlertDialog.Builder(getActivity()).setView(layout)
                    .setPositiveButton("确定", listener).create();
        }
        if (TextUtils.isEmpty(content)) {
            editText.setText("");
        } else {
            editText.setText(content);
        }
        if (TextUtils.isEmpty(hint)) {
            editText.setHint("");
        } else {
            editText.setHint(hint);
        }
        // Places the cursor after the prefilled text.
        editText.setSelection(editText.getText().length());
        dialog.show();
    }
}
