/*
 * Shows a GiftFragment in the shared container layout and adds nothing beyond the analytics and IM
 * handling inherited from BaseActivity.
 */
package making.mf.com.momo.acts;

import android.os.Bundle;

import making.mf.com.momo.R;
import making.mf.com.momo.user.GiftFragment;

public class GiftActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_frags);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.ll_user_main, new GiftFragment()).commit();
    }
}
