/*
 * Sets up process-wide services when the app starts and tracks the activities that are alive. In
 * non-debuggable builds it installs a crash handler that writes the stack trace to a timestamped
 * file under cacheLog on external storage and then kills the process. In the main process and in
 * the io.rong.push process it initialises the IM client and a continuous location client, whose
 * listener saves province and city to preferences. Activity lifecycle callbacks keep the activity
 * list, register and unregister the home watcher around MomoAct, advance the ImManager counter,
 * and log out of IM once no tracked activity remains.
 */
package making.mf.com.momo.sers;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.umeng.analytics.MobclickAgent;

import io.rong.imlib.RongIMClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import making.mf.com.build.core.ImManager;
import making.mf.com.build.prefs.PrefsHelper;
import making.mf.com.momo.acts.MomoAct;

public class MyApplication extends Application {

    /**
     * Stays null until onCreate calls initLocation, which only happens in the main or push
     * process, so startLocation checks it first.
     */
    public AMapLocationClient locationClient = null;
    /**
     * Created on first registration and then reused, so unregisterHomeWatcher always removes the
     * same instance that was registered.
     */
    private HomeWatcherReceiver homeWatcher = null;

    /**
     * Holds activities that have been created and not yet destroyed, with no duplicates; the list
     * becoming empty is what triggers the IM logout.
     */
    private List<Activity> activities = new LinkedList<>();

    /**
     * Keeps the first fix that has both a province and a city, then stops updates. A null fix, or
     * one without them, leaves the client running, so it retries on the next 2000 ms interval.
     */
    AMapLocationListener locationListener = new AMapLocationListener() {

        @Override
        public void onLocationChanged(AMapLocation loca) {
            if (null != loca) {
                if(!TextUtils.isEmpty(loca.getProvince())&&!TextUtils.isEmpty(loca.getCity())){
                    Log.v("location","city:"+loca.getCity());
                    // Removes the character 市 from the city before storing it; the province line
                    // below removes both 省 and 市.
                    PrefsHelper.putString(getApplicationContext(), "city", loca.getCity().replace("市", ""));
                    PrefsHelper.putString(getApplicationContext(), "province", loca.getProvince().replace("省", "").replace("市",""));
                    // Only a fix with an address ends continuous mode; one without is retried.
                    locationClient.stopLocation();
                }
            } else {
                Log.v("location", "定位失败，loca is null");
            }
        }
    };

    /**
     * Must run before startLocation, which does nothing while the client is null; attaching the
     * listener here routes every fix to locationListener.
     */
    private void initLocation() {
        locationClient = new AMapLocationClient(getApplicationContext());
        locationClient.setLocationOption(createLocationOption());
        locationClient.setLocationListener(locationListener);
    }

    /**
     * Continuous mode with address lookup, one request every 2000 ms, which the listener stops
     * after the first fix that has both province and city.
     */
    private AMapLocationClientOption createLocationOption() {
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setGpsFirst(false);
        // A 30000 ms (30 s) limit for each network location request.
        mLocationOption.setHttpTimeOut(30000);
        mLocationOption.setInterval(2000);
        mLocationOption.setNeedAddress(true);
        mLocationOption.setOnceLocation(false);
        mLocationOption.setOnceLocationLatest(false);
        // This setter is static, so the protocol applies to every option object, not just this
        // one.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        mLocationOption.setSensorEnable(false);
        return mLocationOption;
    }

    private void registerHomeWatcher() {
        if (homeWatcher == null)
            homeWatcher = new HomeWatcherReceiver();
        // Runs on every MomoAct creation and reuses the same receiver; the filtered broadcast is
        // sent when system dialogs are dismissed, for example on a home key press.
        registerReceiver(homeWatcher, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public void startLocation() {
        if (locationClient != null)
            locationClient.startLocation();
    }

    /**
     * Appends one line per call to cacheLog/logmsg under the external storage root, in the form
     * "yyyy-MM-dd HH:mm:ss /tag=====>>[msg]". Nothing is written when the root does not exist, and
     * I/O errors are printed rather than thrown.
     */
    public void writeLog(String tag, String msg) {
        FileOutputStream writer = null;
        // The trailing space in the pattern separates the timestamp from the "/" that follows it.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
        File dirRoot = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        File cacheDir = null;

        if (dirRoot.exists()) {
            cacheDir = new File(dirRoot, "cacheLog");
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }
        }
        if (cacheDir != null) {
            try {
                File logFile = new File(cacheDir, "logmsg");

                if (logFile == null || !logFile.exists()) {
                    logFile.getParentFile().mkdirs();
                    logFile.createNewFile();
                }

                // Append mode, so the file keeps growing across calls and across runs.
                writer = new FileOutputStream(logFile, true);
                writer.write((format.format(new Date()) + "/"
                        + tag + "=====>>[" + msg + "]\n").getBytes());
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing in finally releases the stream even when the write fails.
                if (writer != null)
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }
    }

    /**
     * Writes the stack trace, then a summary line with the versionCode, SDK level, manufacturer
     * and epoch milliseconds, and then ends the process.
     */
    private class CrashHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            try {
                // 捕获到发生了错误后，写到文件中
                int ver = android.os.Build.VERSION.SDK_INT;
                String vendor = android.os.Build.MANUFACTURER;

                long curTime = System.currentTimeMillis();
                // 写文件
                int curCode = 0;
                try {
                    PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                    curCode = pi.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    //do nothing
                }


                File root = new File(Environment.getExternalStorageDirectory()
                        .getAbsolutePath());
                File cacheDir;
                if (root.exists()) {
                    cacheDir = new File(root, "cacheLog");
                    if (!cacheDir.exists()) {
                        cacheDir.mkdir();
                    }
                }

                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy-MM-dd-HH:mm:ss-SSS");
                // File names use a fixed UTC+8 clock whatever the device zone is, and millisecond
                // precision keeps crashes within the same second from sharing a name.
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
                File errorFile = new File(new File(root, "cacheLog")
                        .getAbsolutePath(), "LogError_"
                        + sdf.format(curTime) + ".log");
                // Only FileNotFoundException is caught here; the process is killed whether or not
                // the file was written.
                PrintWriter pw = new PrintWriter(errorFile);
                throwable.printStackTrace(pw);
                StringBuilder sbInfo = new StringBuilder();
                sbInfo.append("------").append("YUXI:").append(curCode).append("--------version:").append(ver)
                        .append("-------factory:").append(vendor).append("-------time:")
                        .append(curTime);
                pw.append(sbInfo.toString());
				pw.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // 结束进程
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    /**
     * Calls finish on every tracked activity; the list itself shrinks later, as
     * onActivityDestroyed arrives for each one. After that it tells analytics the process is
     * ending, and any exception is printed and swallowed.
     */
    public void finishActivities() {
        try {

            for (Activity activity : activities) {
                if (activity != null)
                    activity.finish();
            }
            MobclickAgent.onKillProcess(this);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        }

    }

    /**
     * Leaves the field set, so a later registerHomeWatcher re-registers the same receiver.
     */
    public void unregisterHomeWatcher() {
        if (homeWatcher != null)
            unregisterReceiver(homeWatcher);
    }

    /**
     * Looks for this pid among the running processes and returns that process's name, or null if
     * it is not found.
     */
    public String getCurrentProcessName() {
        int pid = android.os.Process.myPid();

        ActivityManager mActivityManager =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
                .getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }

        }
        return null;
    }

    public boolean isDebuggable() {
        try {
            // Tests the FLAG_DEBUGGABLE bit of the manifest flags; any exception counts as not
            // debuggable.
            return 0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Debuggable builds keep the default crash behaviour.
        if (!isDebuggable()) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        }

        // Application.onCreate runs in every process of the app, so IM and location setup are
        // limited to the main process, whose name equals the package name, and to the push
        // process.
        if (getApplicationInfo().packageName.equals(getCurrentProcessName()) ||
                "io.rong.push".equals(getCurrentProcessName())) {
            RongIMClient.init(this,"YOUR_RONG_APP_KEY");
            initLocation();
        }



      MobclickAgent.setDebugMode(true);
      MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);


        // 通过这个接口可以统计应用的活动情况，记录用户的活动数量
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStopped(Activity activity) {
                // Start and stop both advance the same counter, so every visibility change is
                // counted.
                ImManager.getInstance().advanceCounter();

            }

            @Override
            public void onActivityStarted(Activity activity) {
                ImManager.getInstance().advanceCounter();

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity,
                                                    Bundle outState) {

            }

            @Override
            public void onActivityResumed(Activity activity) {


            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Pairs with the registration in onActivityCreated, so leaving MomoAct removes the
                // receiver.
                if (activity instanceof MomoAct)
                    unregisterHomeWatcher();
                if (activities.contains(activity)) {
                    activities.remove(activity);
                }

                // Logs out of IM once the last tracked activity is destroyed, which includes the
                // end of finishActivities.
                if (activities.isEmpty()) {
                    ImManager.getInstance().logout();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activity instanceof MomoAct) {
                    registerHomeWatcher();
                }

                // The contains check keeps the list free of duplicates.
                if (!activities.contains(activity)) {
                    activities.add(activity);
                }


            }
        });
    }

}
