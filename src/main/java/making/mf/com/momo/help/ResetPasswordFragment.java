/*
 * Sets or resets the login password with an SMS code. The user requests a code for a phone number,
 * then submits the code and a new password to the reset endpoint. A 60-second countdown on
 * countdownHandler blocks repeat code requests and relabels the code button while it runs. The
 * caller picks the mode with setTitle and setPhone before the view is created. Only the reset
 * title shows an editable phone field, and its text keeps phone in sync.
 */
package making.mf.com.momo.help;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import making.mf.com.build.data.struct.BaseResult;
import making.mf.com.build.net.NetworkClient;
import making.mf.com.build.net.ResultCallback;
import making.mf.com.build.prefs.PrefsHelper;
import making.mf.com.momo.R;
import making.mf.com.momo.base.BaseFragment;

/**
 * 修改登录密码
 */

public class ResetPasswordFragment extends BaseFragment {

    private EditText codeInput, phoneInput, passwordInput, repeatInput;
    private TextView sendCodeButton;
    /**
     * Seconds left before another code may be requested; 0 means a request is allowed.
     */
    private int countdown = 0;
    private String phone, title = "设置登录密码";
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Ticks once a second: each tick shows the current value, then lowers it. Starting
            // from 60, the label reads 60s down to 1s, and the tick after that restores the label
            // and stops posting.
            if (countdown == 0) {
                sendCodeButton.setText("获取验证码");
            } else {
                sendCodeButton.setText("（等待" + countdown-- + "s）");
                countdownHandler.sendEmptyMessageDelayed(1, 1000);
            }
        }
    };

    /**
     * The response is not read.
     */
    private void sendCode() {
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", phone);
        NetworkClient.getWithParams("https://api.example/api/v1/user/send/msg", new ResultCallback<BaseResult>() {
            @Override
            public void onSuccess(BaseResult result) {

            }
        }, params);
        // The countdown starts as soon as the request is sent, not when it succeeds.
        countdown = 60;
        countdownHandler.sendEmptyMessage(1);
    }

    private void resetPassword() {
        // Checks run in order and only the first failure is shown: a phone of at least 11
        // characters, a password of at least 6, a code of exactly 4, then both password fields
        // equal.
        if (TextUtils.isEmpty(phone) || phone.length() < 11) {
            Toast.makeText(getActivity(), "请输入正确手机号", Toast.LENGTH_SHORT).show();
        } else if (passwordInput.getText().length() < 6) {
            Toast.makeText(getActivity(), "请正确填写密码", Toast.LENGTH_SHORT).show();
        } else if (codeInput.getText().length() != 4) {
            Toast.makeText(getActivity(), "请正确填写验证码", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.equals(passwordInput.getText(), repeatInput.getText())) {
            HashMap<String, String> params = new HashMap<>();
            params.put("phone", phone);
            params.put("code", codeInput.getText().toString());
            params.put("password", passwordInput.getText().toString());
            NetworkClient.getWithParams("https://api.example/api/v1/user/reset/pwd", new ResultCallback<BaseResult>() {
                @Override
                public void onSuccess(BaseResult result) {
                    // A response that is not ok shows nothing and leaves the screen open.
                    if (result.isRequestOk()) {
                        // On success the new password is saved in preferences under InfoPwd.
                        PrefsHelper.putString(getActivity(), "InfoPwd", passwordInput.getText().toString());
                        Toast.makeText(getActivity(), "密码设置成功", Toast.LENGTH_SHORT).show();
                        // Returns to the previous fragment if there is one; otherwise it closes
                        // the hosting activity.
                        if (getFragmentManager().getBackStackEntryCount() > 0)
                            getFragmentManager().popBackStack();
                        else
                            getActivity().finish();
                        // Cancels any pending tick and clears the countdown once the screen is
                        // left.
                        if (countdownHandler != null)
                            countdownHandler.removeMessages(1);
                        countdown = 0;
                    }
                }
            }, params);
        } else {
            Toast.makeText(getActivity(), "请输入相同密码", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void initTitleBar(View view, String title) {
        super.initTitleBar(view, title);
        codeInput = (EditText) view.findViewById(R.id.et_code);
        sendCodeButton = (TextView) view.findViewById(R.id.tv_code);
        sendCodeButton.setOnClickListener(this);
        passwordInput = (EditText) view.findViewById(R.id.et_password);
        repeatInput = (EditText) view.findViewById(R.id.et_repeat);
        view.findViewById(R.id.tv_change_btn).setOnClickListener(this);

        // The phone row is shown only in reset mode. In any other mode phone keeps the value given
        // to setPhone and cannot be edited here.
        if (TextUtils.equals(this.title, "重置登录密码")) {
            view.findViewById(R.id.ll_user_phone).setVisibility(View.VISIBLE);
            phoneInput = (EditText) view.findViewById(R.id.et_phone);
            if (!TextUtils.isEmpty(phone))
                phoneInput.setText(phone);
            phoneInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Keeps phone equal to the field text, since both sending the code and
                    // resetting read phone rather than the field.
                    phone = s.toString();
                }
            });
        }
    }

    /**
     * Call before the view is created so that the phone field is prefilled.
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Call before the view is created. The title also chooses the mode that initTitleBar checks.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_code:
                if (TextUtils.isEmpty(phone) || phone.length() < 11) {
                    Toast.makeText(getActivity(), "请输入正确手机号", Toast.LENGTH_SHORT).show();
                } else if (countdown == 0) {
                    sendCode();
                }
                break;
            case R.id.tv_change_btn:
                InputMethodManager inputManger = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard before validating and sending.
                inputManger.hideSoftInputFromWindow(repeatInput.getWindowToken(), 0);
                resetPassword();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_user_password, null);
        initTitleBar(root, title);
        return root;
    }
}
