// Stand-in for the option picker of com.bigkoo.pickerview (not served), under the shrunk names the app calls:
// a_2 is the picker and a_2.a_3 its builder. A small working picker: a dialog with one NumberPicker per level
// showing the lists given (the second level follows the first), the selected indexes, and a "确定" button that
// reports the picked indexes to the select listener and closes the dialog.
// a(int) selects, a(List) / a(List, List) set one or two levels, e() shows.
package com.bigkoo.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.List;

public class a_2 {
    private final Context context;
    private final OptionsPickerView.OnOptionsSelectListener listener;
    private List<String> options1;
    private List<List<String>> options2;
    private int selected1;
    private Dialog dialog;

    public a_2(a_3 builder) {
        context = builder.context;
        listener = builder.listener;
    }

    /** Selects the first level's index; an index outside the list selects its nearest end. */
    public void a(int option1) {
        selected1 = option1;
    }

    public void a(List<String> options1) {
        a(options1, null);
    }

    public void a(List<String> options1, List<List<String>> options2) {
        this.options1 = options1;
        this.options2 = options2;
    }

    public void e() {
        final NumberPicker picker1 = new NumberPicker(context);
        fill(picker1, options1);
        picker1.setValue(Math.max(0, Math.min(selected1, picker1.getMaxValue())));

        LinearLayout pickers = new LinearLayout(context);
        pickers.addView(picker1, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        final NumberPicker picker2 = options2 == null ? null : new NumberPicker(context);
        if (picker2 != null) {
            fill(picker2, level2(picker1.getValue()));
            picker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                    fill(picker2, level2(newValue));
                    picker2.setValue(0);
                }
            });
            pickers.addView(picker2, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }

        Button confirm = new Button(context);
        confirm.setText("确定");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selected1 = picker1.getValue();
                // This stub shows at most two levels, so options3 is always 0, unlike the library
                // picker, which can show a third.
                listener.onOptionsSelect(selected1, picker2 == null ? 0 : picker2.getValue(), 0, v);
                dismiss();
            }
        });

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(pickers);
        root.addView(confirm);
        dismiss();
        dialog = new Dialog(context);
        dialog.setContentView(root);
        dialog.show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private List<String> level2(int option1) {
        return option1 < options2.size() ? options2.get(option1) : null;
    }

    /** Shows the items of one level; an empty level shows a single blank row. */
    private static void fill(NumberPicker picker, List<String> items) {
        String[] values = items == null || items.isEmpty() ? new String[]{""} : items.toArray(new String[0]);
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);
        picker.setWrapSelectorWheel(false);
    }

    public static class a_3 {
        final Context context;
        final OptionsPickerView.OnOptionsSelectListener listener;

        public a_3(Context context, OptionsPickerView.OnOptionsSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }
    }
}
