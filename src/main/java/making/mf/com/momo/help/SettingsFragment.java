/*
 * Runs the settings screen. Most rows only send a navigation event through sendEvent. Two rows
 * flip the notice and sound switches, which are kept in preferences. The clear row shows progress
 * and then a toast after a delay. Logout either asks for phone binding or clears the account. The
 * user is read from accountManager in onCreateView, after initTitleBar has run, and both logout
 * and updatePhone read that field.
 */
package making.mf.com.momo.help;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.Random;

import making.mf.com.build.data.FragEvents;
import making.mf.com.build.data.entity.UserEntity;
import making.mf.com.build.prefs.PrefsHelper;
import making.mf.com.momo.R;
import making.mf.com.momo.base.BaseFragment;
import making.mf.com.momo.sers.NotiService;

/**
 * Class Name : SettingsFragment
 * Obligation : 设置
 */
public class SettingsFragment extends BaseFragment {

    private View noticeIcon;
    private View soundIcon;

    private UserEntity user;

    @Override
    protected void initTitleBar(View layout, String title) {
        super.initTitleBar(layout, title);
        layout.findViewById(R.id.ll_set_notice).setOnClickListener(this);
        layout.findViewById(R.id.ll_set_feedback).setOnClickListener(this);
        layout.findViewById(R.id.ll_set_duty).setOnClickListener(this);
        layout.findViewById(R.id.ll_set_info).setOnClickListener(this);
        layout.findViewById(R.id.ll_set_about).setOnClickListener(this);
        layout.findViewById(R.id.ll_set_server).setOnClickListener(this);
        layout.findViewById(R.id.ll_set_clear).setOnClickListener(this);
        layout.findViewById(R.id.ll_set_sound).setOnClickListener(this);
        layout.findViewById(R.id.ll_set_active).setOnClickListener(this);
        layout.findViewById(R.id.ll_set_rule).setOnClickListener(this);
        layout.findViewById(R.id.tv_set_logout).setOnClickListener(this);

        noticeIcon = layout.findViewById(R.id.iv_set_notice);
        // Both switches show as on (selected) when nothing is stored under their keys.
        noticeIcon.setSelected(PrefsHelper.getBoolean(getActivity(), "SetNotice", true));

        soundIcon = layout.findViewById(R.id.iv_set_sound);
        soundIcon.setSelected(PrefsHelper.getBoolean(getActivity(), "SetSound", true));
    }

    /**
     * Sets the phone on the user taken in onCreateView, so a later logout tap sees the bound
     * phone. It needs onCreateView to have run first.
     */
    public void updatePhone(String phone) {
        user.setPhone(phone);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.ll_set_notice:
                // The icon's selection holds the state: it is flipped, and then the new value is
                // stored, so the stored flag matches the icon.
                noticeIcon.setSelected(!noticeIcon.isSelected());
                PrefsHelper.putBoolean(getActivity(), "SetNotice", noticeIcon.isSelected());
                break;
            case R.id.ll_set_feedback:
                sendEvent(FragEvents.Flag_Feedback);
                break;
            case R.id.ll_set_duty:
                sendEvent(FragEvents.Flag_Duty);
                break;
            case R.id.ll_set_info:
                sendEvent(FragEvents.Flag_Set);
                break;
            case R.id.ll_set_about:
                sendEvent(FragEvents.Flag_About);
                break;
            case R.id.ll_set_server:
                sendEvent(FragEvents.Flag_Online);
                break;
            case R.id.ll_set_clear:
                showProgress("清除缓存");
                // The delay is (0 to 2, plus 10) × 1100 ms, which gives 11000, 12100 or 13200 ms.
                // After it, the progress is dismissed and a toast is shown with the view's
                // context.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        Toast.makeText(v.getContext(), "缓存清理完毕", Toast.LENGTH_SHORT).show();
                    }
                }, (new Random().nextInt(3) + 10) * 1100);
                break;
            case R.id.ll_set_sound:
                soundIcon.setSelected(!soundIcon.isSelected());
                PrefsHelper.putBoolean(getActivity(), "SetSound", soundIcon.isSelected());
                break;
            case R.id.ll_set_active:
                sendEvent(FragEvents.Flag_Active);
                break;
            case R.id.ll_set_rule:
                sendEvent(FragEvents.Flag_Rule);
                break;
            case R.id.tv_set_logout:
                // With no bound phone, logout does not go ahead. Instead a dialog appears whose
                // only button sends the bind event.
                if (TextUtils.isEmpty(user.getPhone())) {
                    new android.support.v7.app.AlertDialog.Builder(getActivity())
                            .setTitle("您尚未绑定手机，退出登录将导致该账户无法登录，请先绑定手机")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendEvent(FragEvents.Flag_Bind);
                                }
                            }).show();
                } else {
                    // With a phone, the account is cleared first. Then the logout event is sent
                    // and the notification service is started with the logout action.
                    accountManager.clearUser(getActivity());
                    sendEvent(FragEvents.Action_Logout);
                    NotiService.start(getActivity(), "ActionLogout");
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_user_set, null);
        initTitleBar(view, "设置");
        // The user is read after initTitleBar, since none of the setup above uses it.
        user = accountManager.getUser();
        return view;
    }
}
