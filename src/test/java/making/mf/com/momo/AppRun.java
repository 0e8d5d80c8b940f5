package making.mf.com.momo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import making.mf.com.build.core.ImManager;
import making.mf.com.build.core.UserSession;
import making.mf.com.momo.acts.LoginActivity;
import making.mf.com.momo.acts.MomoAct;
import making.mf.com.momo.acts.SplashActivity;
import server.Server;

import static org.junit.Assert.assertTrue;

/** Test helpers: the backend replacement, the app's start, following the screens it opens. */
public abstract class AppRun {

    @BeforeClass
    public static void startServer() {
        Server.start(80);
    }

    /** Each test starts as a freshly started process: the session an earlier test left is logged out, as the settings page does. */
    @Before
    public void endPreviousSession() {
        if (UserSession.getInstance().getUser() != null) UserSession.getInstance().clearUser(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper, letting simulated and real time pass, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The activity that the given one starts next, created and resumed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null);
        assertTrue("opened " + started[0].getComponent(),
                started[0].getComponent().getClassName().equals(expected.getName()));
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** The app's launcher, as a device starts it. */
    public static SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** From the start: the login screen, filled and sent. */
    public static LoginActivity loginFromStart(String account, String password) {
        LoginActivity login = next(launch(), LoginActivity.class);
        ((TextView) login.findViewById(R.id.et_account)).setText(account);
        ((TextView) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** Logged in from the start: the main screen, once its IM connection is up. */
    public static MomoAct mainAs(String phone) {
        MomoAct main = next(loginFromStart(phone, "seed123"), MomoAct.class);
        waitFor(() -> ImManager.getInstance().isConnected());
        return main;
    }

    /** The intent of the first activity of this class that `from` starts, passing over others (the daily guide). */
    public static Intent opened(Activity from, Class<?> cls) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            while (found[0] == null && (i = Shadows.shadowOf(from).getNextStartedActivity()) != null) {
                if (cls.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The activity of this class that `from` starts, passing over others it starts first, created and resumed. */
    public static <T extends Activity> T open(Activity from, Class<T> expected) {
        return Robolectric.buildActivity(expected, opened(from, expected)).setup().get();
    }

    /** The latest dialog, once it shows with this text. */
    public static Dialog dialogShowing(String text) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && seen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        return ShadowDialog.getLatestDialog();
    }

    /** The bytes at this address; the backend's file host is this one. */
    public static byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url.replace("files.example", "127.0.0.1")).openStream()) {
            return in.readAllBytes();
        }
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Every text shown under the view, joined by newlines. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.isShown()) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Texts of the visible views under v, one a line (a list row need not be on screen). */
    public static String seen(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) out.append(seen(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    /** The position of the list's first row that shows this text, -1 if none. */
    public static int row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (seen(list.getAdapter().getView(i, null, list)).contains(text)) return i;
        return -1;
    }

    /** The view and every view under it. */
    public static List<View> all(View v) {
        List<View> out = new ArrayList<>(Collections.singletonList(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(all(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
