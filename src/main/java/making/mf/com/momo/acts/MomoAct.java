/*
 * Hosts the main screen after login: a four-page ViewPager driven by a RadioGroup, an
 * unread-message badge, and the IM connection listener. onCreate first makes sure UserSession
 * holds a user, either in memory or restored from storage, and otherwise sends the user to
 * SplashActivity. It then builds the tabs before initIm, so the handler's fragment and view
 * references exist when delayed messages arrive. A single Handler receives posts from
 * NewsFragment, from IM connection changes and from delayed self-posts. It updates the badge,
 * refreshes the letter list, switches tabs or starts NotiService. onDestroy drops all pending
 * messages.
 */
package making.mf.com.momo.acts;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import io.rong.imlib.RongIMClient;
import io.rong.message.VoiceMessageHandler;

import java.util.ArrayList;
import java.util.Calendar;

import making.mf.com.build.core.ImManager;
import making.mf.com.build.core.QiniuUploader;
import making.mf.com.build.core.UserSession;
import making.mf.com.build.data.FragEvents;
import making.mf.com.build.prefs.PrefsHelper;
import making.mf.com.momo.R;
import making.mf.com.momo.adapter.BaseViewPager;
import making.mf.com.momo.adapter.MainPagerAdapter;
import making.mf.com.momo.base.BaseFragment;
import making.mf.com.momo.chat.NewsFragment;
import making.mf.com.momo.fragment.feed.HomeTabFragment;
import making.mf.com.momo.fragment.feed.TopicFragment;
import making.mf.com.momo.fragment.user.UserInfoFragment;
import making.mf.com.momo.sers.MyApplication;
import making.mf.com.momo.sers.NotiService;
import making.mf.com.momo.widget.PhotoPicker;

public class MomoAct extends CheckPermissionsActivity implements RongIMClient.ConnectionStatusListener {

    private BaseViewPager viewPager;
    private RadioGroup tabGroup;
    private TextView unreadCountView;
    private MainPagerAdapter pagerAdapter;
    private NewsFragment letterFragment;
    private UserInfoFragment meFragment;
    private UserSession userManager;

    private void updateUnreadBadge(int count) {
        if (count > 0) {
            // Counts above 99 are capped: 150 shows "99+" and 7 shows "7". A count of zero or
            // below hides the badge.
            String badgeText = count > 99 ? "99+" : String.valueOf(count);
            unreadCountView.setVisibility(View.VISIBLE);
            unreadCountView.setText(badgeText);
        } else {
            unreadCountView.setVisibility(View.GONE);
        }
    }

    private void initIm() {
        QiniuUploader.getInstance().refreshToken(this);
        RongIMClient.setConnectionStatusListener(this);

        ImManager imManager = ImManager.getInstance();
        imManager.setVoiceHandler(new VoiceMessageHandler(getApplicationContext()));

        if (imManager.isConnected()) {
            // If the IM link is already up, no CONNECTED change may arrive. The connect event is
            // therefore posted here after 500 ms, the same way onChanged does.
            handler.sendEmptyMessageDelayed(FragEvents.Action_CONNECT.getFlag(), 500);
        }
        if (getIntent() != null && getIntent().getBooleanExtra("NoticePage", false)) {
            // When the activity is opened with NoticePage true, message 1001 switches to the
            // letter tab half a second later, after the tabs exist.
            handler.sendEmptyMessageDelayed(1001, 500);
        }
    }

    private void initTabs() {
        viewPager = (BaseViewPager) findViewById(R.id.viewpager);
        tabGroup = (RadioGroup) findViewById(R.id.home_radiogroup);
        unreadCountView = (TextView) findViewById(R.id.tvMsgCount);

        // The order in which fragments are added sets the page indices 0 to 3 that
        // tabCheckListener and message 1001 rely on.
        ArrayList<BaseFragment> fragments = new ArrayList<>();
        fragments.add(new HomeTabFragment());

        letterFragment = new NewsFragment();
        // NewsFragment receives this activity's handler, so it can post messages into
        // handleMessage below.
        letterFragment.setHandler(handler);
        fragments.add(letterFragment);

        fragments.add(new TopicFragment());

        meFragment = new UserInfoFragment();
        fragments.add(meFragment);

        // A limit of 4 with four pages keeps every fragment alive while swiping. This keeps
        // letterFragment and meFragment usable from the handler and from onActivityResult.
        viewPager.setOffscreenPageLimit(4);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        tabGroup.setOnCheckedChangeListener(tabCheckListener);
        // Checking the first button fires tabCheckListener, which shows page 0.
        tabGroup.check(R.id.menu_city_id);
    }

    /**
     * Starting at zero means the first Back press always falls outside the 2000 ms window.
     */
    private long lastBackPressTime = 0;

    public void handleBackPress() {
        // Two presses within 2000 ms exit the app. The first press shows a hint and records its
        // time; a second press inside the window finishes every activity through MyApplication.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            ((MyApplication) getApplication()).finishActivities();
            userManager.setReloadRequired(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // A child screen that returns resultCode 1 with the action ActionLogout sends the user
        // back to LoginActivity and closes this screen. This check runs before the request-code
        // branches.
        if (resultCode == 1 && data != null && TextUtils.equals(data.getAction(), "ActionLogout")) {
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            finish();
        } else if (requestCode == PhotoPicker.REQUEST_GALLERY || requestCode == PhotoPicker.REQUEST_CAMERA || requestCode == PhotoPicker.REQUEST_CONTENT) {
            // Photo picker results belong to the profile tab, so they are forwarded straight to
            // meFragment.
            meFragment.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus) {
        if (connectionStatus
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT) {
            Toast.makeText(this, "该账号在其它设备登录，请确认是否存在安全隐患", Toast.LENGTH_SHORT).show();
        } else if (connectionStatus == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            // Each reconnect posts the connect event after 500 ms. Repeated CONNECTED changes each
            // post their own message.
            handler.sendEmptyMessageDelayed(FragEvents.Action_CONNECT.getFlag(), 500);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_momo);

        userManager = UserSession.getInstance();
        // The in-memory user is tried first, then restoreUser from storage. Only if both fail does
        // the app go to SplashActivity and skip tab and IM setup.
        if (userManager.getUser() == null && !userManager.restoreUser(this)) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        } else {
            initTabs();
            initIm();
            // Stores today's day of year under LoginDay on each successful start.
            PrefsHelper.putInt(this, "LoginDay", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
            MobclickAgent.onProfileSignIn(userManager.getUserId());
        }

        // Schedules message 1010 for 250 seconds later, only if none is already pending and
        // today's day of year differs from the stored NotiCall value. If the activity was finished
        // for SplashActivity, onDestroy removes this message.
        if (!handler.hasMessages(1010) && Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
                != PrefsHelper.getInt(this, "NotiCall")) {
            handler.sendEmptyMessageDelayed(1010, 250000);
        }

        ((MyApplication) getApplication()).startLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MobclickAgent.onProfileSignOff();
        // Removes delayed messages, so none reach fragments or views after the activity is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and routed to handleBackPress, so the default finishing behaviour
        // does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            handleBackPress();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    RadioGroup.OnCheckedChangeListener tabCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Radio ids map to page indices in the order the fragments were added. Any other id
            // leaves the page unchanged.
            switch (checkedId) {
                case R.id.menu_city_id:
                    viewPager.setCurrentItem(0);
                    break;
                case R.id.menu_letter_id:
                    viewPager.setCurrentItem(1);
                    break;
                case R.id.menu_dynamics_id:
                    viewPager.setCurrentItem(2);
                    break;
                case R.id.menu_me_id:
                    viewPager.setCurrentItem(3);
                    break;
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2102:
                    updateUnreadBadge(letterFragment.getUnreadCount());
                    break;
                case 2107:
                    letterFragment.refreshIfEmpty();
                    break;
                case 1010:
                    // NotiService is started only when gender is 1, membership is not valid, and
                    // UserSession reports the current time inside its window, which
                    // LoginActivity.loadPushConfig sets.
                    if (userManager.getGender() == 1 && !userManager.isValidMember()
                            && userManager.isInTimeWindow()) {
                        NotiService.start(MomoAct.this, "Action_Vedio");
                    }
                    break;
                case 1001:
                    // This sets the page and also checks the radio button, whose listener then
                    // selects the same page again.
                    viewPager.setCurrentItem(1);
                    tabGroup.check(R.id.menu_letter_id);
                    break;
            }
        }
    };
}
