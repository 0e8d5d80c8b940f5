/*
 * Binds a phone number using an SMS code. The code button sends the number to the send-code
 * endpoint and starts a 60-second countdown, which a Handler drives by re-posting itself every
 * second. The bind button checks the input lengths and then sends the phone and code to the modify
 * endpoint. On success it updates the user held by the account manager and fires the bind event.
 * onDestroyView halts the countdown.
 */
package making.mf.com.momo.help;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import making.mf.com.build.data.FragEvents;
import making.mf.com.build.data.struct.BaseResult;
import making.mf.com.build.net.NetworkClient;
import making.mf.com.build.net.ResultCallback;
import making.mf.com.momo.R;
import making.mf.com.momo.base.BaseFragment;

/**
 * 绑定手机：手机号加短信验证码。绑定成功后以 Action_Bind 把手机号交给宿主，由宿主关闭本页。
 */
public class PhoneBindFragment extends BaseFragment {

    private EditText phoneInput, codeInput;
    private TextView sendCodeButton;
    /**
     * Seconds left before another code may be requested; 0 means idle, and onClick calls sendCode
     * only while it is 0.
     */
    private int countdown = 0;
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (countdown == 0) {
                sendCodeButton.setText("获取验证码");
            } else {
                // Post-decrement shows the value first, so starting at 60 the button reads 60, 59,
                // … 1, and the tick after 1 finds 0 and restores the idle text without re-posting.
                sendCodeButton.setText("（等待" + countdown-- + "s）");
                countdownHandler.sendEmptyMessageDelayed(1, 1000);
            }
        }
    };

    private void sendCode() {
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", phoneInput.getText().toString());
        NetworkClient.getWithParams("https://api.example/api/v1/user/send/msg", new ResultCallback<BaseResult>() {
            @Override
            public void onSuccess(BaseResult result) {
                if (!result.isRequestOk()) {
                    Toast.makeText(getActivity(), result.getErr(), Toast.LENGTH_SHORT).show();
                }
            }
        }, params);
        // The countdown starts at once, whatever the server answers; a failed request only adds a
        // toast.
        countdown = 60;
        countdownHandler.sendEmptyMessage(1);
    }

    private void bindPhone() {
        final String phone = phoneInput.getText().toString();
        // Only the length is checked: 11 or more characters passes.
        if (phone.length() < 11) {
            Toast.makeText(getActivity(), "请输入正确手机号", Toast.LENGTH_SHORT).show();
        } else if (codeInput.getText().length() != 4) {
            Toast.makeText(getActivity(), "请正确填写验证码", Toast.LENGTH_SHORT).show();
        } else {
            HashMap<String, String> params = new HashMap<>();
            params.put("phone", phone);
            params.put("code", codeInput.getText().toString());
            NetworkClient.getWithParams("https://app.example/api/v1/user/info/modify", new ResultCallback<BaseResult>() {
                @Override
                public void onSuccess(BaseResult result) {
                    if (result.isRequestOk()) {
                        // The local user's phone is changed only after the server accepts the
                        // code.
                        accountManager.getUser().setPhone(phone);
                        sendEventWithText(FragEvents.Action_Bind, phone);
                    } else {
                        Toast.makeText(getActivity(), result.getErr(), Toast.LENGTH_SHORT).show();
                    }
                }
            }, params);
        }
    }

    @Override
    protected void initTitleBar(View view, String title) {
        super.initTitleBar(view, title);
        phoneInput = (EditText) view.findViewById(R.id.et_phone);
        codeInput = (EditText) view.findViewById(R.id.et_code);
        sendCodeButton = (TextView) view.findViewById(R.id.tv_code);
        // The fragment itself listens for both buttons; onClick tells them apart by view id.
        sendCodeButton.setOnClickListener(this);
        view.findViewById(R.id.tv_bind_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_code:
                // Same length rule as bindPhone; taps while the countdown runs are ignored without
                // a message.
                if (phoneInput.getText().length() < 11) {
                    Toast.makeText(getActivity(), "请输入正确手机号", Toast.LENGTH_SHORT).show();
                } else if (countdown == 0) {
                    sendCode();
                }
                break;
            case R.id.tv_bind_btn:
                bindPhone();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_phone_bind, null);
        initTitleBar(root, "绑定手机");
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the count and removing pending ticks keeps the handler from touching the old
        // button after the view is gone, and lets a re-created view request a code immediately.
        countdown = 0;
        countdownHandler.removeMessages(1);
    }
}
