/*
 * Runs the identity verification task flow. AuthTaskFragment shows first and asks for the auth,
 * verify-info and photo-upload fragments with codes 2001 to 2003. Codes 2100 and 2103 reload the
 * verification record or the user profile from the server. Each fetch stores its result and posts
 * back to the same handler, with 0 or 100, so fragment updates run on the thread that created the
 * handler.
 */
package making.mf.com.momo.acts;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import java.util.List;

import making.mf.com.build.core.UserSession;
import making.mf.com.build.data.struct.LoginResult;
import making.mf.com.build.data.struct.RealResult;
import making.mf.com.build.net.NetworkClient;
import making.mf.com.build.net.ResultCallback;
import making.mf.com.momo.R;
import making.mf.com.momo.base.BaseFragment;
import making.mf.com.momo.help.AuthFragment;
import making.mf.com.momo.help.AuthTaskFragment;
import making.mf.com.momo.help.PhotoUploadFragment;
import making.mf.com.momo.help.VerifyInfoFragment;

public class InfoTaskActivity extends CheckPermissionsActivity {

    private FragmentManager fragmentManager;
    private UserSession userManager;
    private AuthTaskFragment taskFragment;
    private AuthFragment authFragment;
    private VerifyInfoFragment verifyFragment;
    private PhotoUploadFragment photoFragment;
    /**
     * The latest verification record from the server, or a default built from the user's age; null
     * until the first fetch succeeds.
     */
    private RealResult.RealInfo realInfo;

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2100:
                    fetchRealInfo();
                    break;
                // Sent by fetchUserInfo after the refreshed profile has been saved to the session.
                case 100:
                    taskFragment.setUser(userManager.getUser());
                    taskFragment.updateDataButton();
                    break;
                case 2001:
                    authFragment.showFragment(fragmentManager, R.id.ll_user_main, "1");
                    break;
                case 2002:
                    verifyFragment.showFragment(fragmentManager, R.id.ll_user_main, "2");
                    break;
                case 2003:
                    photoFragment.showFragment(fragmentManager, R.id.ll_user_main, "3");
                    break;
                case 2103:
                    fetchUserInfo();
                    break;
                // Sent by fetchRealInfo once realInfo is set; authFragment does not receive the
                // record.
                case 0:
                    taskFragment.setRealInfo(realInfo);
                    verifyFragment.setRealInfo(realInfo);
                    photoFragment.setRealInfo(realInfo);
                    break;
            }
        }

    };


    /**
     * The three fragments that show user data get the session's user at creation. photoFragment
     * receives only the verification record, later.
     */
    private void initFragments() {
        fragmentManager = getSupportFragmentManager();

        taskFragment = new AuthTaskFragment();
        taskFragment.setHandler(handler);
        taskFragment.setUser(userManager.getUser());

        authFragment = new AuthFragment();
        authFragment.setHandler(handler);
        authFragment.setUser(userManager.getUser());

        verifyFragment = new VerifyInfoFragment();
        verifyFragment.setHandler(handler);
        verifyFragment.setUser(userManager.getUser());

        photoFragment = new PhotoUploadFragment();
        photoFragment.setHandler(handler);

        fragmentManager.beginTransaction().add(R.id.ll_user_main, taskFragment).commit();
    }

    private void fetchRealInfo() {
        NetworkClient.getAuthorized("https://api.example/api/v1/user/real/info", new ResultCallback<RealResult>() {

            @Override
            public void onSuccess(RealResult result) {
                // A non-ok result returns early, leaving realInfo as it was and sending nothing.
                if (!result.isRequestOk())
                    return;
                realInfo = result.getRealInfo();
                /*未返回审核信息时按用户年龄创建默认信息*/
                if (realInfo == null)
                    realInfo = new RealResult.RealInfo(userManager.getUser().getAge());
                // The record reaches the fragments through message 0, 300 ms later, not by a
                // direct call from this callback.
                if (handler != null)
                    handler.sendEmptyMessageDelayed(0, 300);
            }
        });
    }

    /**
     * Public, so other code can force a profile reload. It saves the returned info into the
     * session and clears the reload flag. Message 100 then makes the task fragment read the user
     * again and update its button.
     */
    public void fetchUserInfo() {
        NetworkClient.getAuthorized("https://api.example/api/v1/user/info/" + userManager.getUserId(),
                new ResultCallback<LoginResult>() {

                    @Override
                    public void onSuccess(LoginResult result) {
                        if (!result.isRequestOk())
                            return;
                        userManager.saveUser(InfoTaskActivity.this, result.getInfo());
                        userManager.setReloadRequired(false);
                        if (handler != null)
                            handler.sendEmptyMessage(100);
                    }

                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result forwarding runs from the newest fragment to the oldest, and only BaseFragment
        // instances receive it.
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

        // realInfo is always null on a fresh instance, so the record is fetched on every creation.
        if (realInfo == null)
            fetchRealInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued messages, including a pending delayed 0, so none reach the fragments after
        // destroy.
        handler.removeCallbacksAndMessages(null);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back is offered only to the auth or verify fragment that is visible; the task and
            // photo fragments are never asked.
            if ((authFragment.isVisible() && authFragment.shouldInterceptBack()) ||
                    (verifyFragment.isVisible() && verifyFragment.shouldInterceptBack()))
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
