/*
 * Chooses the route at launch. A session restored from storage goes to the main screen after one
 * second, and saved credentials trigger a network login first. With neither, the login screen
 * opens. Every route to the main screen also fires a push-config request whose successful result
 * sets a time window on the user session. After the choice, onCreate always starts location
 * updates and the notification service with Action_Config.
 */
package making.mf.com.momo.acts;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.HashMap;

import making.mf.com.build.core.UserSession;
import making.mf.com.build.net.NetworkClient;
import making.mf.com.build.net.ResultCallback;
import making.mf.com.build.prefs.PrefsHelper;
import making.mf.com.build.data.struct.LoginResult;
import making.mf.com.build.data.struct.PushResult;
import making.mf.com.momo.sers.MyApplication;
import making.mf.com.momo.sers.NotiService;

public class SplashActivity extends CheckPermissionsActivity {
    /**
     * Sent with both the login and push-config requests; it keeps 1.0.0 if the package lookup
     * throws.
     */
    private String versionName = "1.0.0";
    private UserSession userManager;

    /**
     * On the restore path this activity is not finished directly. The NEW_TASK plus CLEAR_TASK
     * flags on the started intent clear the existing task when the main screen starts.
     */
    private void goToMainAfter(int delayMillis) {
        loadPushConfig();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, MomoAct.class);
                intent.putExtra("type", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                SplashActivity.this.startActivity(intent);
            }
        }, delayMillis);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPlaceholder();
        try {
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        userManager = UserSession.getInstance();
        String pwd = PrefsHelper.getString(this, "InfoPwd");
        // restoreUser is tried first. The saved ID and password are used only when it returns
        // false, and both must be non-empty to attempt a login.
        if (userManager.restoreUser(this)) {
            goToMainAfter(1000);
        } else if (!TextUtils.isEmpty(PrefsHelper.getString(this, "Self_UserID")) && !TextUtils.isEmpty(pwd)) {
            loginUser(PrefsHelper.getString(this, "Self_UserID"), pwd);
        } else {
            openLogin();
        }
        ((MyApplication) getApplication()).startLocation();
        NotiService.start(this, "Action_Config");
    }

    private void initPlaceholder() {
    }

    private void loginUser(String userId, String password) {
        HashMap<String, String> user = new HashMap<>();
        user.put("name", userId);
        user.put("password", password);
        user.put("channel", getChannel());
        // For example, version 1.0.0 on SDK 23 produces 1.0.0:23: followed by the device
        // manufacturer.
        user.put("version", versionName + ":" + Build.VERSION.SDK_INT + ":" + Build.MANUFACTURER);
        user.put("package", getApplicationInfo().packageName);
        user.put("province", PrefsHelper.getString(this, "province"));
        user.put("real_city", PrefsHelper.getString(this, "city"));
        NetworkClient.getWithParams("https://server.example/api/v1/user/login", new ResultCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                if (result.isRequestOk()) {
                    userManager.saveUser(SplashActivity.this, result.getInfo());
                    userManager.setReloadRequired(false);
                    goToMainAfter(1000);
                } else {
                    Toast.makeText(SplashActivity.this, result.getErr(), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    SplashActivity.this.startActivity(intent);
                }
                // Runs for both outcomes of a received response, so the splash closes either way.
                // On success, the delayed start of the main screen still fires after this finish.
                SplashActivity.this.finish();
            }

            @Override
            public void onFailure(Exception e) {
                Toast.makeText(SplashActivity.this, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
            }
        }, user);
    }

    private void openLogin() {
        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        SplashActivity.this.startActivity(intent);
        SplashActivity.this.finish();
    }

    private void loadPushConfig() {
        String url = String.format("https://server.example/api/v1/other/push/config?channel=%s&version=%s",
                getChannel(), versionName);
        // Only onSuccess is overridden here, and the session's time window is updated only when
        // the response reports success.
        NetworkClient.getAuthorized(url, new ResultCallback<PushResult>() {
            @Override
            public void onSuccess(PushResult result) {
                if (result.isRequestOk()) {
                    UserSession.getInstance().setTimeWindow(result.getStatus(),
                            result.getStartTime(), result.getStopTime());
                }
            }
        });
    }

}
