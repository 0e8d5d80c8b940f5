/*
 * Shows a single WithdrawFragment in the shared fragment container layout, added once when the
 * activity is created.
 */
package making.mf.com.momo.acts;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import making.mf.com.momo.R;
import making.mf.com.momo.user.WithdrawFragment;

public class WithdrawActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_frags);
        FragmentManager manager = getSupportFragmentManager();
        WithdrawFragment fragment = new WithdrawFragment();
        manager.beginTransaction().add(R.id.ll_user_main, fragment).commit();
    }

}
