/*
 * Hosts a settings screen and its sub-pages as fragments in one container, R.id.ll_user_main.
 * initFragments builds every fragment up front and gives the shared messageHandler to the
 * fragments that post codes. It then adds either the settings page or, when the launching intent
 * carries ShowRule, a rule page as the first screen. Child fragments send integer codes to
 * messageHandler, which shows the matching fragment, applies a phone-binding result, or finishes
 * with a logout result. Activity results and the back key are routed to fragments, and pending
 * messages are dropped in onDestroy.
 */
package making.mf.com.momo.acts;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.List;

import making.mf.com.build.core.UserSession;
import making.mf.com.momo.R;
import making.mf.com.momo.base.BaseFragment;
import making.mf.com.momo.help.AuthFragment;
import making.mf.com.momo.help.HelpContentFragment;
import making.mf.com.momo.help.PhoneBindFragment;
import making.mf.com.momo.help.SettingsFragment;

public class SetInfoActivity extends CheckPermissionsActivity {

    private FragmentManager fragmentManager;
    private SettingsFragment settingsFragment;
    private AuthFragment authFragment;
    private PhoneBindFragment bindFragment;
    private HelpContentFragment feedbackFragment;
    /**
     * A single instance serves four codes (2010, 2012, 2013, 2014); each of them sets the page
     * type before showing it, so the type always matches the latest request.
     */
    private HelpContentFragment ruleFragment;
    private HelpContentFragment aboutFragment;
    private UserSession userManager;

    /**
     * Maps message codes from child fragments to screens. The tag string passed to showFragment
     * differs from the code, e.g. 2009 shows the feedback page under tag "11".
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2101: {
                    // A 2101 message whose obj is null changes nothing, and the back stack is not
                    // popped.
                    if (msg.obj != null) {
                        String phone = msg.obj.toString();
                        settingsFragment.updatePhone(phone);
                        Toast.makeText(SetInfoActivity.this, "手机号绑定成功", Toast.LENGTH_SHORT).show();
                        UserSession.getInstance().setReloadRequired(false);
                        getSupportFragmentManager().popBackStack();
                    }
                }
                break;
                case 2007:
                    bindFragment.showFragment(fragmentManager, R.id.ll_user_main, "7");
                    break;
                case 2005:
                    authFragment.showFragment(fragmentManager, R.id.ll_user_main, "5");
                    break;
                case 2009:
                    feedbackFragment.showFragment(fragmentManager, R.id.ll_user_main, "11");
                    break;
                case 2010:
                    ruleFragment.setPageType(12);
                    ruleFragment.showFragment(fragmentManager, R.id.ll_user_main, "12");
                    break;
                case 2012:
                    ruleFragment.setPageType(14);
                    ruleFragment.showFragment(fragmentManager, R.id.ll_user_main, "14");
                    break;
                case 2011:
                    aboutFragment.showFragment(fragmentManager, R.id.ll_user_main, "13");
                    break;
                case 2013:
                    ruleFragment.setPageType(15);
                    ruleFragment.showFragment(fragmentManager, R.id.ll_user_main, "15");
                    break;
                case 2014:
                    ruleFragment.setPageType(16);
                    ruleFragment.showFragment(fragmentManager, R.id.ll_user_main, "16");
                    break;
                case 2104: {
                    // The caller gets result code 1 with action ActionLogout in its
                    // onActivityResult, if it started this activity for a result; finish delivers
                    // it.
                    setResult(1, new Intent("ActionLogout"));
                    finish();
                }
                break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<Fragment> fragments = fragmentManager.getFragments();
        int size = fragments.size();
        // Walks from the last fragment to the first, so with three fragments the indices are 2, 1,
        // 0. The instanceof test also skips null slots, because instanceof is false for null.
        for (int i = size - 1; i >= 0; i--) {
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

    private void initFragments() {
        fragmentManager = getSupportFragmentManager();
        settingsFragment = new SettingsFragment();
        // Fragments that post codes need the handler before they are shown; feedback, about and
        // rule pages get none.
        settingsFragment.setHandler(messageHandler);
        authFragment = new AuthFragment();
        authFragment.setHandler(messageHandler);
        // The auth page gets the user held by the session at creation time; later session changes
        // are not pushed to it here.
        authFragment.setUser(userManager.getUser());
        authFragment.setLoggedIn(true);
        feedbackFragment = new HelpContentFragment();
        feedbackFragment.setPageType(11);
        ruleFragment = new HelpContentFragment();
        aboutFragment = new HelpContentFragment();
        aboutFragment.setPageType(13);
        bindFragment = new PhoneBindFragment();
        bindFragment.setHandler(messageHandler);
        // getIntent is checked for null before reading the extra. ShowRule defaults to false, so a
        // plain launch shows the settings page. Either first page is added without addToBackStack.
        if (getIntent() != null && getIntent().getBooleanExtra("ShowRule", false)) {
            ruleFragment.setPageType(16);
            fragmentManager.beginTransaction().add(R.id.ll_user_main, ruleFragment).commit();
        } else {
            fragmentManager.beginTransaction().add(R.id.ll_user_main, settingsFragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued messages so no fragment switch or finish runs after the activity is
        // destroyed; passing null matches every callback and message.
        messageHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // The back key is consumed only when the auth page is visible and itself asks to
            // intercept it; otherwise the default handling applies.
            if (authFragment.isVisible() && authFragment.shouldInterceptBack()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
