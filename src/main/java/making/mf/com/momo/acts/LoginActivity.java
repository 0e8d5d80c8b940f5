/*
 * Runs the login screen: it pre-fills the last saved account, checks that the account and password
 * are not empty, and sends them to the login endpoint with the channel, version, package and saved
 * location. On an OK reply the user is stored in UserSession, push time-window settings are
 * fetched in the background, and MomoAct replaces the whole task. On a rejected reply the server's
 * error text is shown. The time window that loadPushConfig stores in UserSession is what MomoAct's
 * message 1010 later checks before starting NotiService.
 */
package making.mf.com.momo.acts;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import making.mf.com.build.core.QiniuUploader;
import making.mf.com.build.core.UserSession;
import making.mf.com.build.data.struct.LoginResult;
import making.mf.com.build.data.struct.PushResult;
import making.mf.com.build.net.NetworkClient;
import making.mf.com.build.net.ResultCallback;
import making.mf.com.build.prefs.PrefsHelper;
import making.mf.com.momo.R;
import making.mf.com.momo.widget.ThrottledClickListener;

public class LoginActivity extends CheckPermissionsActivity {

    private EditText accountInput, passwordInput;
    private TextView registerButton, loginButton, forgetButton;
    /**
     * This is the fallback sent in the version parameters when the package lookup in onCreate
     * fails.
     */
    private String versionName = "1.0.0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QiniuUploader.getInstance().refreshToken(this);
        setContentView(R.layout.activity_login);
        bindViews();
        // This must follow bindViews, since it writes into accountInput.
        restoreAccount();
        try {
            versionName = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void bindViews() {
        accountInput = (EditText) findViewById(R.id.et_account);
        passwordInput = (EditText) findViewById(R.id.et_password);
        registerButton = (TextView) findViewById(R.id.btn_reg);
        loginButton = (TextView) findViewById(R.id.btn_login);
        forgetButton = (TextView) findViewById(R.id.btn_forget);

        registerButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegistActivity.class));
            }
        });

        loginButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                String account = accountInput.getText().toString();
                String password = passwordInput.getText().toString();

                // The account is checked before the password, so when both are empty only the
                // account message shows. login runs only when both are non-empty.
                if (TextUtils.isEmpty(account)) {
                    Toast.makeText(LoginActivity.this, "账号不能为空", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(password)) {
                    Toast.makeText(LoginActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    login(account, password);
                }
            }
        });

        forgetButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Whatever is typed in the account field, which may be empty, is passed as the
                // phone for the reset screen.
                ForgetActivity.startWithPhone(LoginActivity.this, accountInput.getText().toString());
            }
        });
    }

    private void login(String account, String password) {
        HashMap<String, String> params = new HashMap<>();
        params.put("name", account);
        params.put("password", password);
        params.put("channel", getChannel());
        // Joins the app version, SDK level and manufacturer with colons. For example, versionName
        // 1.2.0 on SDK 28 gives "1.2.0:28:" followed by the manufacturer string.
        params.put("version", versionName + ":" + Build.VERSION.SDK_INT + ":" + Build.MANUFACTURER);
        params.put("package", getApplicationInfo().packageName);
        // Location values come from preferences written elsewhere and are sent exactly as read.
        params.put("province", PrefsHelper.getString(this, "province"));
        params.put("real_city", PrefsHelper.getString(this, "city"));

        NetworkClient.getWithParams("https://service.example/api/v1/user/login", new ResultCallback<LoginResult>() {
            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Toast.makeText(LoginActivity.this, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
                // Progress is dismissed on both the failure and success paths, so the indicator is
                // cleared after any reply.
                LoginActivity.this.dismissProgress();
            }

            @Override
            public void onSuccess(LoginResult result) {
                if (result.isRequestOk()) {
                    UserSession.getInstance().saveUser(LoginActivity.this, result.getInfo());
                    // The result is not awaited, because this activity finishes right after. The
                    // push config reply only updates UserSession.
                    loadPushConfig();
                    // After a successful login, the entered password is kept in preferences under
                    // InfoPwd.
                    PrefsHelper.putString(LoginActivity.this, "InfoPwd", password);
                    Intent intent = new Intent(LoginActivity.this, MomoAct.class);
                    intent.putExtra("type", true);
                    // CLEAR_TASK with NEW_TASK makes MomoAct the root of a fresh task, so Back
                    // from it cannot return to this login screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    // A non-OK reply keeps the user on this screen and shows the server's error
                    // text.
                    Toast.makeText(LoginActivity.this, result.getErr(), Toast.LENGTH_SHORT).show();
                }
                LoginActivity.this.dismissProgress();
            }
        }, params);
    }

    private void restoreAccount() {
        String savedAccount = PrefsHelper.getString(this, "LoginAccount");
        if (!TextUtils.isEmpty(savedAccount)) {
            accountInput.setText(savedAccount);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPermissionCheckDone(int i) {
    }

    /**
     * Only success is handled. If the request fails or the reply is not OK, UserSession's time
     * window stays as it was.
     */
    private void loadPushConfig() {
        NetworkClient.getAuthorized(String.format(
                        "https://service.example/api/v1/other/push/config?channel=%s&version=%s",
                        getChannel(), versionName),
                new ResultCallback<PushResult>() {
                    @Override
                    public void onSuccess(PushResult result) {
                        if (result.isRequestOk()) {
                            // The status, start and stop values feed UserSession.isInTimeWindow,
                            // which MomoAct checks before starting its notification service.
                            UserSession.getInstance().setTimeWindow(result.getStatus(),
                                    result.getStartTime(), result.getStopTime());
                        }
                    }
                });
    }
}
