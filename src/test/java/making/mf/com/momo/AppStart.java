package making.mf.com.momo;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import making.mf.com.momo.acts.LoginActivity;
import making.mf.com.momo.acts.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, not a test: the host's part of a device. AppRun starts the backend replacement
 * (Server.start(80)); Robolectric creates MyApplication; then the launcher SplashActivity runs and
 * each activity it starts is followed in turn, each screen printed. Given an account and a password,
 * the login screen's own fields are filled and its button tapped.
 * Run: mvn -B -q test-compile exec:exec [-Dstart.args="ACCOUNT PASSWORD"]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppRun {

    /** How long a screen is left to itself, in real time, before it counts as settled. */
    private static final long SETTLE_MS = 3000;

    public static void main(String[] args) {
        if (args.length == 2) {
            System.setProperty("start.account", args[0]);
            System.setProperty("start.password", args[1]);
        }
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void host() throws Exception {
        String account = System.getProperty("start.account");
        boolean tapped = false;
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(SplashActivity.class).setup();
        while (true) {
            Activity activity = screen.get();
            Intent next = settle(activity);
            print(activity);
            if (next == null && activity instanceof LoginActivity && account != null && !tapped) {
                ((TextView) activity.findViewById(R.id.et_account)).setText(account);
                ((TextView) activity.findViewById(R.id.et_password)).setText(System.getProperty("start.password"));
                activity.findViewById(R.id.btn_login).performClick();
                tapped = true;
                continue;
            }
            if (next == null) {
                return;
            }
            screen.pause();
            ActivityController<? extends Activity> opened = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            if (activity.isFinishing()) {
                screen.stop().destroy();
            } else {
                screen.stop();
            }
            screen = opened;
        }
    }

    /** Runs the screen until it starts another activity (returned) or SETTLE_MS pass (null). */
    private static Intent settle(Activity activity) {
        Intent[] started = new Intent[1];
        long end = System.currentTimeMillis() + SETTLE_MS;
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null
                || System.currentTimeMillis() > end);
        return started[0];
    }

    private static int toastsSeen;

    /** The activity, its support fragments (children of visible ones too), its visible texts. */
    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getName());
        if (activity instanceof FragmentActivity) {
            fragments(((FragmentActivity) activity).getSupportFragmentManager(), "  ");
        }
        for (String line : texts(activity.getWindow().getDecorView()).split("\n")) {
            if (!line.isEmpty()) {
                System.out.println("  | " + line);
            }
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("  toast: " + toast());
        }
    }

    private static void fragments(FragmentManager manager, String indent) {
        List<Fragment> list = manager.getFragments();
        if (list == null) {
            return;
        }
        for (Fragment fragment : list) {
            if (fragment != null) {
                System.out.println(indent + "fragment " + fragment.getClass().getName()
                        + (fragment.isVisible() ? "" : " (not shown)"));
                if (fragment.isVisible()) {
                    fragments(fragment.getChildFragmentManager(), indent + "  ");
                }
            }
        }
    }
}
