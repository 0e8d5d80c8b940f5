/*
 * Shows the GuideFragment and records that the guide was seen today.
 */
package making.mf.com.momo.acts;

import android.os.Bundle;
import android.view.KeyEvent;

import java.util.Calendar;

import making.mf.com.build.prefs.PrefsHelper;
import making.mf.com.momo.R;
import making.mf.com.momo.fragment.feed.GuideFragment;

public class GuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_frags);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.ll_user_main, new GuideFragment()).commit();
        // Only the day of year is stored, so the same date in a different year reads as equal.
        PrefsHelper.putInt(this, "NotiWelcome", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
    }

    // 拦截所有按键,包括返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }
}
