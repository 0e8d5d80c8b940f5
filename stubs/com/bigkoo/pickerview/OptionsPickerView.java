// Stand-in for com.bigkoo.pickerview.OptionsPickerView (not served), under the names the app calls: the option
// picker (its working part is a_2, the shrunk name the app's ProfilePicker extends), its Builder (a() builds) and
// its select listener.
package com.bigkoo.pickerview;

import android.content.Context;
import android.view.View;

public class OptionsPickerView extends a_2 {
    public OptionsPickerView(Builder builder) {
        super(builder);
    }

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    public static class Builder extends a_2.a_3 {
        public Builder(Context context, OnOptionsSelectListener listener) {
            super(context, listener);
        }

        public OptionsPickerView a() {
            return new OptionsPickerView(this);
        }
    }
}
