/*
 * Full-screen popup of option buttons over a dim backdrop. A button tap dismisses the popup and
 * then reports that button's number to the callback, while a tap elsewhere on the content only
 * dismisses it.
 */
package making.mf.com.momo.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import making.mf.com.momo.R;
import making.mf.com.momo.widget.ThrottledClickListener;

public class PickPopup extends PopupWindow {
    /**
     * Buttons 1 and 2 are always shown; button 3 and its divider only when showDelete is true.
     */
    public PickPopup(Context ctx, PickCallback callback, boolean showDelete) {
        super(ctx);
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the root's XML layout params are not applied; the width
        // and height set below decide the size.
        View content = inflater.inflate(R.layout.popup_layout_do_pick_dialog, null);

        //取消
        content.setOnClickListener(view -> dismiss());

        //btn by order
        content.findViewById(R.id.btn_1).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Dismisses before calling back, so the popup is already closed when the callback
                // runs. A null callback simply dismisses.
                dismiss();
                if (callback != null) {
                    callback.onPick(v, 1);
                }

            }
        });
        content.findViewById(R.id.btn_2).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                if (callback != null) {
                    callback.onPick(v, 2);
                }
            }
        });
        if (showDelete) {
            content.findViewById(R.id.btn_3_line).setVisibility(View.VISIBLE);
            content.findViewById(R.id.btn_3).setVisibility(View.VISIBLE);
            content.findViewById(R.id.btn_3).setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    dismiss();
                    if (callback != null) {
                        callback.onPick(v, 3);
                    }
                }
            });
        } else {
            // GONE, not INVISIBLE, so the hidden button and divider take no space.
            content.findViewById(R.id.btn_3_line).setVisibility(View.GONE);
            content.findViewById(R.id.btn_3).setVisibility(View.GONE);
        }

        setContentView(content);
        // Matching both dimensions covers the whole window, so the 0x7F000000 background, black at
        // about half opacity, dims everything beneath.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Focusable lets the back key dismiss it, and a set background lets outside touches
        // dismiss it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0x7F000000));
    }
}
