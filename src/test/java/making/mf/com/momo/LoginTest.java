/*
 * Drives the sign-in screens under Robolectric from a cold start and checks both what the user
 * sees and the state left behind: the user session, saved preferences and the in-memory server's
 * user records. Each test begins with empty preferences, launches from the start screen and
 * follows every activity a tap opens, using tap and type in place of a user's fingers on the
 * paused main looper. The test that overrides system properties puts the previous values back in a
 * finally block so later tests see the same environment.
 */
package making.mf.com.momo;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import making.mf.com.build.core.UserSession;
import making.mf.com.build.prefs.PrefsHelper;
import making.mf.com.momo.acts.ForgetActivity;
import making.mf.com.momo.acts.LoginActivity;
import making.mf.com.momo.acts.MomoAct;
import making.mf.com.momo.acts.RegistActivity;
import making.mf.com.momo.acts.SetInfoActivity;
import server.Server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first screens: splash, login, register, forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppRun {

    /**
     * The Robolectric application shared by the whole class; it holds the preferences, the queue
     * of started activities and the shadows used for popups and permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Each test starts as a freshly started process (AppRun ends the session in memory) on a new install: nothing saved. */
    @Before
    public void freshProcess() {
        // Wiping preferences is what makes each launch reach the login screen instead of signing
        // in on its own, unless a test seeds preferences itself afterwards.
        PrefsHelper.clear(app);
    }

    /** A tap, after enough time for the buttons' double-tap guard. */
    private static void tap(View v) {
        // Advancing the paused main looper by one second runs posted work and moves the clock past
        // the guard window, so consecutive taps in one test are each accepted; performClick
        // returns false when no click listener is set, so the assertion also catches an unwired
        // button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(v.performClick());
    }

    /**
     * The empty loop body pops every queued started-activity intent until none is left, so a later
     * lookup sees only activities opened after this point.
     */
    private void drainStarted() {
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    /**
     * Sets the text directly without key events; TextView.setText still notifies any text watchers
     * on the field.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Signs in a seeded account and checks where that leads: the main screen started as a new
     * task, the session's user id, the password kept in preferences, backup turned off, and the
     * server record's province and city, which the assertions expect without the last character of
     * each property value.
     */
    @Test
    public void rightPairOpensMainScreenWithTheLocationFix() {
        // The previous values are read first so the finally block can restore them exactly; a
        // property that was unset is cleared rather than set, because System.setProperty rejects a
        // null value.
        String province = System.getProperty("amap.province"), city = System.getProperty("amap.city");
        System.setProperty("amap.province", "湖南省");
        System.setProperty("amap.city", "长沙市");
        try {
            LoginActivity login = loginFromStart("13800000101", "seed123");
            MomoAct main = next(login, MomoAct.class);
            // Only the FLAG_ACTIVITY_NEW_TASK bit is tested; other flags on the intent may be set
            // as well.
            assertTrue("a new task, clearing the screens under it", (main.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            assertEquals("2000101", UserSession.getInstance().getUserId());
            assertEquals("seed123", PrefsHelper.getString(main, "InfoPwd"));
            // Masking the application flags with FLAG_ALLOW_BACKUP gives 0 only when backup is
            // disabled for the app, which matters because the password sits in plain preferences.
            assertEquals("the saved password goes into no backup", 0, main.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
            Server.User user = Server.findUser("2000101");
            assertEquals("湖南", user.province);
            assertEquals("长沙", user.real_city);
        } finally {
            if (province == null) System.clearProperty("amap.province"); else System.setProperty("amap.province", province);
            if (city == null) System.clearProperty("amap.city"); else System.setProperty("amap.city", city);
        }
    }

    /**
     * Walks the login button through its failures in order: empty account, empty password, then a
     * wrong pair rejected by the server; no activity may start and no user may be loaded.
     */
    @Test
    public void loginChecksAndWrongPair() {
        LoginActivity login = next(launch(), LoginActivity.class);
        tap(login.findViewById(R.id.btn_login));
        // With both fields empty, the account check runs first, so only its message appears.
        assertEquals("账号不能为空", toast());
        type(login, R.id.et_account, "13800000101");
        tap(login.findViewById(R.id.btn_login));
        assertEquals("密码不能为空", toast());
        type(login, R.id.et_password, "wrong99");
        tap(login.findViewById(R.id.btn_login));
        // The wrong-pair message arrives after the asynchronous server call, so it is polled
        // instead of asserted right after the tap like the two local checks above.
        waitFor(() -> "账号或密码错误".equals(toast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(UserSession.getInstance().getUser());
    }

    /**
     * Signs in once so a session is saved, then starts again from the launcher, which must skip
     * login and open the main screen; the push config fetched on the way sets the session's time
     * window.
     */
    @Test
    public void savedSessionOpensMainAfterPushConfig() {
        next(loginFromStart("13800000107", "seed123"), MomoAct.class);
        // the push config (status 1, 0..8 h) decides the time window; start from the other answer
        boolean inWindow = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) > 8;
        UserSession.getInstance().setTimeWindow(inWindow ? 2 : 0, 0, 0);
        drainStarted(); // what the main screen opened
        // A second start in the same test: the preferences written by the first login are still
        // present, since clearing happens only before each test.
        MomoAct main = next(launch(), MomoAct.class);
        assertTrue("a new task, clearing the splash", (main.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Polled because the config is applied asynchronously after the main screen opens.
        waitFor(() -> UserSession.getInstance().isInTimeWindow() == inWindow);
        assertEquals("2000107", UserSession.getInstance().getUserId());
    }

    /**
     * Seeds only a user id and password, with no token, and expects the launch to sign in again
     * without the login screen.
     */
    @Test
    public void savedAccountAndPasswordLogInAgain() {
        // an account saved without its session token, with its saved password
        PrefsHelper.putString(app, "Self_UserID", "2000102");
        PrefsHelper.putString(app, "InfoPwd", "seed123");
        next(launch(), MomoAct.class);
        assertEquals("2000102", UserSession.getInstance().getUserId());
        // Preferences held no token before the launch, so a match with the server's record shows
        // the repeated login stored the token it received.
        assertEquals(Server.findUser("2000102").token, PrefsHelper.getString(app, "Self_Token"));
    }

    /**
     * Follows the forgotten-password path end to end: the account typed on the login screen
     * carries over, a code is requested and read back from the in-memory server, the new password
     * reaches the server, and the login screen still open underneath then signs in with it.
     */
    @Test
    public void forgottenPasswordIsResetAndLogsIn() {
        LoginActivity login = next(launch(), LoginActivity.class);
        type(login, R.id.et_account, "13800000105");
        tap(login.findViewById(R.id.btn_forget));
        ForgetActivity forget = next(login, ForgetActivity.class);
        // The reset screen must prefill its phone field from the account typed on the login
        // screen.
        assertEquals("13800000105", ((TextView) forget.findViewById(R.id.et_phone)).getText().toString());
        tap(forget.findViewById(R.id.tv_code));
        // The code request is asynchronous; lastCode stays null until the server has issued one,
        // so the form cannot be filled before that.
        waitFor(() -> Server.lastCode("13800000105") != null);
        type(forget, R.id.et_code, Server.lastCode("13800000105"));
        type(forget, R.id.et_password, "newpass1");
        type(forget, R.id.et_repeat, "newpass1");
        tap(forget.findViewById(R.id.tv_change_btn));
        waitFor(() -> "密码设置成功".equals(toast()));
        // On success the reset screen finishes itself, returning to the login activity whose
        // fields are reused below.
        assertTrue(forget.isFinishing());
        assertEquals("newpass1", Server.findUser("13800000105").password);

        // The account typed earlier is still in the login field, so only the password is retyped.
        type(login, R.id.et_password, "newpass1");
        tap(login.findViewById(R.id.btn_login));
        next(login, MomoAct.class);
        assertEquals("2000105", UserSession.getInstance().getUserId());
    }

    /**
     * Checks each validation message of the reset form in turn; each step makes the previously
     * failing field valid and leaves the next one wrong, so the first failing check decides which
     * toast appears.
     */
    @Test
    public void resetPasswordChecks() {
        LoginActivity login = next(launch(), LoginActivity.class);
        // Seven digits, too short for a phone number; it is carried to the reset screen, where
        // both the code button and the submit button reject it.
        type(login, R.id.et_account, "1380000");
        tap(login.findViewById(R.id.btn_forget));
        ForgetActivity forget = next(login, ForgetActivity.class);
        tap(forget.findViewById(R.id.tv_code));
        assertEquals("请输入正确手机号", toast());
        tap(forget.findViewById(R.id.tv_change_btn));
        assertEquals("请输入正确手机号", toast());

        type(forget, R.id.et_phone, "13800000106");
        // Five characters fail while twelve pass, and the eight-character password in the other
        // test was accepted, so the minimum length lies between 6 and 8.
        type(forget, R.id.et_password, "12345");
        tap(forget.findViewById(R.id.tv_change_btn));
        assertEquals("请正确填写密码", toast());
        type(forget, R.id.et_password, "longpassword");
        // A three-digit code fails this check and a four-digit one passes it.
        type(forget, R.id.et_code, "123");
        tap(forget.findViewById(R.id.tv_change_btn));
        assertEquals("请正确填写验证码", toast());
        type(forget, R.id.et_code, "1234");
        // Phone, password and code are now valid, so only the repeat mismatch is left to report.
        type(forget, R.id.et_repeat, "otherpassword");
        tap(forget.findViewById(R.id.tv_change_btn));
        assertEquals("请输入相同密码", toast());

        // a second tap while it counts down sends nothing more
        TextView code = forget.findViewById(R.id.tv_code);
        // Plain performClick rather than tap, so no time passes between the two clicks; the phone
        // field holds a valid number, so the first click starts the countdown.
        code.performClick();
        code.performClick();
        // Idling 1.5 seconds puts the assertion between ticks of a one-second countdown instead of
        // on one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("（等待59s）", code.getText().toString());
    }

    /**
     * Fills in the registration form the way a user would: nickname, gender switch, a gallery
     * avatar that uploads, five picker rows, a look at the rules page, then submit; the server
     * record must match every choice and the uploaded avatar bytes must match the local file.
     */
    @Test
    public void filledFormRegistersWithAvatarAndPicks() throws Exception {
        LoginActivity login = next(launch(), LoginActivity.class);
        tap(login.findViewById(R.id.btn_reg));
        RegistActivity reg = next(login, RegistActivity.class);

        tap(reg.findViewById(R.id.tv_regist_btn));
        // Submitting the untouched form fails on the nickname first.
        assertEquals("请填写昵称", toast());

        TextView male = reg.findViewById(R.id.tv_regist_1), female = reg.findViewById(R.id.tv_regist_0);
        // Male is selected by default and the two gender labels behave as a pair: selecting one
        // clears the other.
        assertTrue(male.isSelected());
        tap(female);
        assertTrue(female.isSelected());
        assertFalse(male.isSelected());

        // The suffix is nanoTime modulo 100000, at most five digits, which makes a clash with a
        // name registered earlier on the same server unlikely; the new user is later looked up by
        // this name.
        String nick = "小雪" + System.nanoTime() % 100000;
        tap(reg.findViewById(R.id.ll_regist_name));
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) nameDialog.findViewById(R.id.et_dialog)).setText(nick);
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the callbacks the dialog posted so the chosen name reaches the form before it is
        // read back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(nick, ((TextView) reg.findViewById(R.id.tv_regist_name)).getText().toString());

        // the avatar, from the gallery
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Tapping the avatar opens a popup whose btn_2 entry starts the gallery for a result.
        tap(reg.findViewById(R.id.iv_regist_avatar));
        tap(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_2));
        ShadowActivity.IntentForResult gallery = shadowOf(reg).getNextStartedActivityForResult();
        // Pins the request code the screen sends for the gallery pick; the reply below is
        // delivered against this same intent.
        assertEquals(3025, gallery.requestCode);
        File photo = new File(reg.getCacheDir(), "me.png");
        // A real 8x8 PNG is written so image decoding and upload receive valid bytes.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(reg).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // infoValues is private, so reflection opens it for the completion check below.
        Field values = RegistActivity.class.getDeclaredField("infoValues");
        values.setAccessible(true);
        waitFor(() -> !((String[]) values.get(reg))[5].isEmpty()); // the upload has completed

        // the pickers: age, province-city, work, salary, height
        ExpandableListView list = reg.findViewById(R.id.elv_regist_new);
        // Group 0 is expanded so its child rows become views that row can find once the list is
        // laid out.
        list.expandGroup(0);
        // Each inner array holds the values for one dialog's NumberPickers in view-tree order, one
        // picker for age, two for province then city, one each for work, salary and height;
        // shown[i] is the text expected for picks[i], e.g. {2, 1} should yield 广东-深圳.
        int[][] picks = {{5}, {2, 1}, {0}, {2}, {30}};
        String[] shown = {"25", "广东-深圳", "教师", "5000～10000", "170cm"};
        for (int i = 0; i < 5; i++) {
            // An ExpandableListView creates its child views only during layout, so the list is
            // laid out before each lookup and again after the dialog to pick up the new text.
            layout(list);
            View row = row(list, new String[]{"年龄", "城市", "职业", "收入", "身高"}[i]);
            list.performItemClick(row, list.getPositionForView(row), 0);
            Dialog picker = ShadowDialog.getLatestDialog();
            List<View> found = all(picker.getWindow().getDecorView());
            int p = 0;
            // p walks picks[i] in step with the pickers found, so each inner array must have as
            // many entries as that dialog has pickers, or the index runs past its end.
            for (View v : found) if (v instanceof NumberPicker) ((NumberPicker) v).setValue(picks[i][p++]);
            // The confirm button is found by its text while walking the dialog's whole view tree.
            for (View v : found) if (v instanceof Button && "确定".equals(((Button) v).getText().toString())) v.performClick();
            layout(list);
            // The row is looked up again by its label after relayout, since the list may have
            // rebound the old row view to another position.
            assertEquals(shown[i], ((TextView) row(list, ((TextView) row.findViewById(R.id.tv_regist_label)).getText().toString())
                    .findViewById(R.id.tv_regist_input)).getText().toString());
        }

        drainStarted(); // the gallery
        // The rules link opens a separate info page, whose view tree must contain its title text.
        tap(reg.findViewById(R.id.tv_regist_rule));
        SetInfoActivity rules = next(reg, SetInfoActivity.class);
        assertTrue(texts(rules.getWindow().getDecorView()).contains("使用规范"));

        // Every check now passes, so submitting leads to the main screen.
        tap(reg.findViewById(R.id.tv_regist_btn));
        next(reg, MomoAct.class);
        Server.User user = Server.findUser(nick);
        assertEquals(user.id, UserSession.getInstance().getUserId());
        assertEquals(user.password, PrefsHelper.getString(app, "InfoPwd"));
        assertEquals(0, user.gender);
        // Joining the five fields into one string shows them all in a single failure message;
        // height is stored as the bare number 170 while the form showed 170cm.
        assertEquals("25 广东-深圳 教师 5000～10000 170", user.age + " " + user.city + " " + user.work + " "
                + user.salary + " " + user.height);
        // The portrait must be an address on the test file server, and the bytes fetched from it
        // must equal the PNG written earlier.
        assertTrue(user.portrait, user.portrait.startsWith("http://files.example/"));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), fetch(user.portrait));
    }

    /**
     * Forces an exact 1080x4000 measure and layout so the list gives views to the rows of its
     * expanded group.
     */
    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 4000);
    }

    /** The list row whose label is the given text. */
    private static View row(ExpandableListView list, String label) {
        // Only rows attached as children right now are searched, so the group must be expanded and
        // laid out first; the label must match exactly.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView l = list.getChildAt(i).findViewById(R.id.tv_regist_label);
            if (l != null && label.equals(l.getText().toString())) return list.getChildAt(i);
        }
        // Fails with the missing label's name instead of a null pointer later in the test.
        throw new AssertionError("no row " + label);
    }
}
