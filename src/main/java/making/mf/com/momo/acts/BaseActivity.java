/*
 * Base for the app's activities. On every pause and resume it reports the lifecycle to the
 * analytics agent and then connects or drops the instant-messaging session, depending on whether
 * the screen is on. It also holds one progress dialog that subclasses open with showProgress and
 * close with dismissProgress, and it reads the distribution channel from manifest metadata.
 */
package making.mf.com.momo.acts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;

import making.mf.com.build.core.ImManager;
import making.mf.com.build.core.UserSession;

public class BaseActivity extends FragmentActivity {

    private ProgressDialog progressDialog;


    /**
     * Static, so it can run without an activity instance; it logs out the shared ImManager.
     */
    public static void disconnectIm() {
        ImManager.getInstance().logout();
    }

    /**
     * Screen state decides the outcome. A pause caused by the screen turning off drops the IM
     * link. A pause with the screen still on keeps it connected.
     */
    public void updateImConnection() {
        if (((PowerManager) getSystemService(Context.POWER_SERVICE)).isScreenOn())
            connectIm();
        else
            disconnectIm();
    }

    /**
     * Each call replaces the field, so dismissProgress can close only the most recently shown
     * dialog.
     */
    public void showProgress(String title, String message) {
        progressDialog = ProgressDialog.show(this, title, message);
        progressDialog.setCancelable(true);
    }

    public void connectIm() {
        String rcToken = UserSession.getInstance().getRcToken();
        // An empty token means no IM credentials, so no connection is attempted.
        if (!TextUtils.isEmpty(rcToken))
            ImManager.getInstance().connect(rcToken);
    }

    public void dismissProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    public String getChannel() {
        String channel = "";
        try {
            // Returns the UMENG_CHANNEL metadata value, null if that key is absent, or an empty
            // string if the package lookup throws.
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            channel = info.metaData.getString("UMENG_CHANNEL");

        } catch (PackageManager.NameNotFoundException e) {
        }
        return channel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        updateImConnection();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        updateImConnection();
    }


}
