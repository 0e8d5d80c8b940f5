/*
 * Shows the account security screen: binding a phone, editing the wechat value, opening password
 * setup, and two toggles for whether the phone and wechat are shown. The toggle flags start false
 * and are fetched from the show-status endpoint when the title bar is set up. The handler draws
 * them onto the two rows a short delay after the reply. Taps flip the flags locally and mark them
 * changed, and nothing is posted until onPause, which sends both flags at once. The wechat value
 * is instead sent on its own as soon as its edit dialog is confirmed.
 */
package making.mf.com.momo.help;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.HashMap;

import making.mf.com.build.data.FragEvents;
import making.mf.com.build.data.struct.BaseResult;
import making.mf.com.build.data.struct.ShowResult;
import making.mf.com.build.net.NetworkClient;
import making.mf.com.build.net.ResultCallback;
import making.mf.com.momo.R;
import making.mf.com.momo.base.EditDialogFragment;

/**
 * Class Name : AccountSafeFragment
 * Obligation : 账号安全
 */
public class AccountSafeFragment extends EditDialogFragment {

    /**
     * Row whose first child is selected while the phone is shown and whose second child is
     * selected while it is hidden. It is assigned in initTitleBar, so the refresh methods need
     * that to have run first.
     */
    private LinearLayout phoneRow;
    private LinearLayout wechatRow;

    private String phone;
    private String wechat;

    /**
     * Set by either toggle tap and never cleared, so every onPause after the first tap posts the
     * status again.
     */
    private boolean changed = false;
    /**
     * Local copy of the phone show flag: false until loadShowStatus gets an OK reply, and sent as
     * "1" or "0".
     */
    private boolean phoneVisible = false;
    private boolean wechatVisible = false;

    /**
     * Any message redraws both toggles. loadShowStatus posts message 0 with a 300 ms delay, so the
     * rows pick up the fetched flags.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            refreshPhoneToggle();
            refreshWechatToggle();
        }
    };

    /**
     * Exactly one child is selected at a time. For example, phoneVisible false deselects child 0
     * and selects child 1.
     */
    private void refreshPhoneToggle() {
        phoneRow.getChildAt(0).setSelected(phoneVisible);
        phoneRow.getChildAt(1).setSelected(!phoneVisible);
    }

    private void refreshWechatToggle() {
        wechatRow.getChildAt(0).setSelected(wechatVisible);
        wechatRow.getChildAt(1).setSelected(!wechatVisible);
    }

    private void showWechatDialog() {
        // The dialog opens with the current wechat value. Confirming stores the input and saves it
        // at once, separately from the onPause status post.
        showEditDialog(wechat, "填写微信号", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                wechat = getInput();
                saveWechat();
            }
        });
    }

    private void loadShowStatus() {
        NetworkClient.getAuthorized("https://app.example/api/v1/user/show/status", new ResultCallback<ShowResult>() {
            @Override
            public void onSuccess(ShowResult result) {
                // A reply that is not OK leaves both flags and both rows as they were.
                if (result.isRequestOk()) {
                    phoneVisible = result.showPhone();
                    wechatVisible = result.showWechat();
                    if (handler != null) {
                        handler.sendEmptyMessageDelayed(0, 300);
                    }
                }
            }
        });
    }

    private void saveShowStatus() {
        HashMap<String, String> params = new HashMap<>();
        // Flags travel as strings. For example, phone shown and wechat hidden send phone_status=1
        // and wechat_status=0.
        params.put("phone_status", phoneVisible ? "1" : "0");
        params.put("wechat_status", wechatVisible ? "1" : "0");
        NetworkClient.getWithParams("https://app.example/api/v1/user/show/status", new ResultCallback<ShowResult>() {
            @Override
            public void onSuccess(ShowResult result) {
                // The screen is left only after an OK reply that arrives while the fragment is
                // still visible. Any other reply keeps the back stack as it is.
                if (result.isRequestOk() && isVisible()) {
                    getFragmentManager().popBackStack();
                }
            }
        }, params);
    }

    private void saveWechat() {
        // An empty input sends nothing, though the field already holds it because the dialog
        // assigns it before this call.
        if (!TextUtils.isEmpty(wechat)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("wechat", wechat);
            NetworkClient.getWithParams("https://app.example/api/v1/user/info/modify", new ResultCallback<BaseResult>() {
                @Override
                public void onFailure(Exception error) {
                    super.onFailure(error);
                }

                @Override
                public void onSuccess(BaseResult result) {
                    // An OK reply shows a toast and sets the reload-required flag on
                    // accountManager to false. Otherwise the server's error text is shown.
                    if (result.isRequestOk()) {
                        Toast.makeText(getActivity(), "设置成功", Toast.LENGTH_SHORT).show();
                        accountManager.setReloadRequired(false);
                    } else {
                        Toast.makeText(getActivity(), result.getErr(), Toast.LENGTH_SHORT).show();
                    }
                }
            }, params);
        }
    }

    @Override
    protected void initTitleBar(View layout, String title) {
        super.initTitleBar(layout, title);
        layout.findViewById(R.id.ll_set_phone).setOnClickListener(this);
        layout.findViewById(R.id.ll_set_weixin).setOnClickListener(this);
        layout.findViewById(R.id.ll_secrect_password).setOnClickListener(this);

        // Both toggle rows must be found before the refresh calls below, which read their
        // children.
        phoneRow = (LinearLayout) layout.findViewById(R.id.ll_secrect_phone);
        phoneRow.setOnClickListener(this);
        wechatRow = (LinearLayout) layout.findViewById(R.id.ll_secrect_weixin);
        wechatRow.setOnClickListener(this);
        // The fetch runs asynchronously, so the two refreshes below first draw the default hidden
        // state. The reply redraws later through the handler.
        loadShowStatus();
        refreshPhoneToggle();
        refreshWechatToggle();
    }

    /**
     * An empty argument leaves the stored value unchanged, so a call carrying only one value keeps
     * the other. The phone value decides what the password row does.
     */
    public void setContact(String wechat, String phone) {
        if (!TextUtils.isEmpty(wechat)) {
            this.wechat = wechat;
        }
        if (!TextUtils.isEmpty(phone)) {
            this.phone = phone;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_set_phone:
                sendEvent(FragEvents.Flag_Bind);
                break;
            case R.id.ll_secrect_phone:
                // A toggle tap changes only the local flag and the row. The server learns of it in
                // onPause.
                phoneVisible = !phoneVisible;
                changed = true;
                refreshPhoneToggle();
                break;
            case R.id.ll_set_weixin:
                showWechatDialog();
                break;
            case R.id.ll_secrect_weixin:
                wechatVisible = !wechatVisible;
                changed = true;
                refreshWechatToggle();
                break;
            case R.id.ll_secrect_password:
                // With no known phone, the password row shows a toast and sends the bind event
                // instead of opening password setup.
                if (!TextUtils.isEmpty(phone)) {
                    sendEvent(FragEvents.Flag_Pwd);
                } else {
                    Toast.makeText(getActivity(), "设置密码，请先绑定您的手机号", Toast.LENGTH_SHORT).show();
                    sendEvent(FragEvents.Flag_Bind);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_user_safe, null);
        initTitleBar(view, "账号安全");
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Posting here, not on each tap, sends a single request with both flags however many taps
        // came before.
        if (changed) {
            saveShowStatus();
        }
    }
}
