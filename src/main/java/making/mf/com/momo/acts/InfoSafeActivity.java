/*
 * Account security screen. It starts with an AccountSafeFragment that shows the user's two stored
 * contact values. When that fragment posts 2007 or 2008 to the shared handler, it swaps in the
 * phone-binding or password-reset fragment. Message 2101 carries the newly bound phone number,
 * which is pushed into both the safety and reset fragments before the binding screen is popped.
 */
package making.mf.com.momo.acts;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import java.util.List;

import making.mf.com.build.core.UserSession;
import making.mf.com.build.data.entity.UserEntity;
import making.mf.com.momo.R;
import making.mf.com.momo.base.BaseFragment;
import making.mf.com.momo.help.AccountSafeFragment;
import making.mf.com.momo.help.PhoneBindFragment;
import making.mf.com.momo.help.ResetPasswordFragment;

public class InfoSafeActivity extends BaseActivity {

    private FragmentManager fragmentManager;
    private UserSession userManager;
    private AccountSafeFragment safeFragment;
    private PhoneBindFragment bindFragment;
    private ResetPasswordFragment passwordFragment;
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2007:
                    bindFragment.showFragment(fragmentManager, R.id.ll_user_main, "7");
                    break;
                case 2008:
                    passwordFragment.showFragment(fragmentManager, R.id.ll_user_main, "8");
                    break;
                case 2101:
                    // msg.obj must hold the bound phone; toString is applied to it without a null
                    // check.
                    safeFragment.setContact("", msg.obj.toString());
                    passwordFragment.setPhone(msg.obj.toString());
                    Toast.makeText(InfoSafeActivity.this, "手机号绑定成功", Toast.LENGTH_SHORT).show();
                    UserSession.getInstance().setReloadRequired(false);
                    getSupportFragmentManager().popBackStack();
                    break;
            }
        }

    };


    private void initFragments() {
        fragmentManager = getSupportFragmentManager();
        // The user is read once at creation; later changes reach the fragments only through
        // handler messages.
        UserEntity user = userManager.getUser();

        safeFragment = new AccountSafeFragment();
        safeFragment.setHandler(handler);
        safeFragment.setContact(user.getWechat(), user.getPhone());

        bindFragment = new PhoneBindFragment();
        bindFragment.setHandler(handler);

        passwordFragment = new ResetPasswordFragment();
        // The reset fragment is given no handler here.
        passwordFragment.setPhone(user.getPhone());

        fragmentManager.beginTransaction().add(R.id.ll_user_main, safeFragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Walks the attached fragments from last added to first and forwards the result to each
        // BaseFragment, so the one that started a request receives it whichever screen is on top.
        List<Fragment> fragments = fragmentManager.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) instanceof BaseFragment) {
                fragments.get(i).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_frags);
        userManager = UserSession.getInstance();

        initFragments();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued messages so none reach the fragments after destroy.
        handler.removeCallbacksAndMessages(null);
    }


}
