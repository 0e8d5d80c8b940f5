/*
 * Robolectric tests that drive the app's me tab. Each test logs in or registers through the app,
 * then opens the settings, account-safety or verification page. It works the page's fragments by
 * tapping views, filling dialogs and pickers, and feeding camera results, then checks toasts, the
 * fragment back stack and the user records Server holds. The helpers share the controllers main
 * (the main screen) and child (the page opened from it): open must run before closeChild.
 * freshProcess resets the session before every test and once partway through one. Network loss is
 * simulated with Server.stop(), and Server.start(80) in a finally block keeps the server up for
 * later steps.
 */
package making.mf.com.momo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import making.mf.com.build.core.ImManager;
import making.mf.com.build.core.QiniuUploader;
import making.mf.com.build.core.UserSession;
import making.mf.com.momo.acts.*;
import making.mf.com.momo.help.*;
import making.mf.com.momo.sers.NotiService;
import server.Server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings, help pages, account safety and verification, each reached from the me tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends AppRun {

    /**
     * Set by meTab, registered or a direct follow. open stops it and closeChild restarts and
     * resumes it, so its lifecycle follows the order a device would use.
     */
    private ActivityController<MomoAct> main;
    /**
     * Controller of the page most recently opened by open. closeChild requires it to be finishing,
     * then stops and destroys it.
     */
    private ActivityController<? extends Activity> child;

    /** A new process: no session in memory, nothing started yet. */
    @Before
    public void freshProcess() throws Exception {
        // Clears UserSession's static instance through reflection, so no session survives from an
        // earlier test or from an earlier step of the same test.
        Field instance = UserSession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (app.getNextStartedActivity() != null) ;
        // Grants camera and storage permissions up front, so the photo flows in takePhoto are not
        // held back by runtime permission checks.
        app.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Waits until from has started an activity and asserts by class name that the intent targets
     * expected. It then builds that activity from the same intent with setup (create, start,
     * resume), so any extras the app put in reach the new screen. Each call consumes one queued
     * intent.
     */
    private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        Intent[] started = new Intent[1];
        // A one-element array lets the lambda keep the intent it dequeued, and the assignment
        // inside the condition stops at the first non-null one.
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup();
    }

    /** Logged in from the start; the main screen on its me tab. */
    private MomoAct meTab(String phone) {
        // The screen returned by loginFromStart must start MomoAct, otherwise follow fails. Every
        // account here logs in with the same password, "seed123".
        main = follow(loginFromStart(phone, "seed123"), MomoAct.class);
        return showMe();
    }

    /** A new user registered from the start (no phone bound, profile not filled in). */
    private MomoAct registered(String name) {
        // Goes launch, then login, then register, fills in only the name and submits. The account
        // therefore has no phone, which the tests about binding a phone depend on.
        LoginActivity login = next(launch(), LoginActivity.class);
        login.findViewById(R.id.btn_reg).performClick();
        RegistActivity regist = next(login, RegistActivity.class);
        ((TextView) regist.findViewById(R.id.tv_regist_name)).setText(name);
        regist.findViewById(R.id.tv_regist_btn).performClick();
        main = follow(regist, MomoAct.class);
        return showMe();
    }

    private MomoAct showMe() {
        main.get().findViewById(R.id.menu_me_id).performClick();
        // Taps the me tab, then waits for the session to report that a reload is required before
        // returning the main activity.
        waitFor(() -> UserSession.getInstance().isReloadRequired());
        return main.get();
    }

    /** Taps a me-tab button and follows the page it opens. */
    private <T extends Activity> T open(int button, Class<T> page) {
        main.get().findViewById(button).performClick();
        // The main screen is paused and stopped before following, as a device does when another
        // activity covers it; closeChild later restarts it.
        main.pause().stop();
        ActivityController<T> opened = follow(main.get(), page);
        // Stored so closeChild can finish this page's lifecycle.
        child = opened;
        return opened.get();
    }

    /** The opened page has finished: it goes away and the main screen comes back to the front. */
    private void closeChild() {
        // The page must already have called finish. The order then mirrors a device: the child
        // pauses, the main screen restarts and resumes, the child stops and is destroyed. idle
        // lets work posted on resume run.
        assertTrue(child.get().isFinishing());
        child.pause();
        main.restart().resume();
        child.stop().destroy();
        idle();
    }

    private static void idle() {
        // Advances the main looper by 500 ms, running posted tasks and any delayed ones that fall
        // due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Waits for the page to be shown and returns its view. */
    private static View shown(FragmentActivity host, Class<? extends Fragment> type) {
        Fragment[] page = new Fragment[1];
        // Polls the fragment manager for a visible fragment of the given type and keeps the last
        // match in list order. isVisible requires the fragment to be added, not hidden, and
        // attached with its view.
        waitFor(() -> {
            for (Fragment f : host.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.isVisible()) page[0] = f;
            }
            return page[0] != null;
        });
        return page[0].getView();
    }

    private static int stack(FragmentActivity host) {
        // Tests expect 0 once a page pushed on top of the root fragment has been popped again.
        return host.getSupportFragmentManager().getBackStackEntryCount();
    }

    /** The title bar's back. */
    private static void back(View page) {
        // After tapping back, idles so that the fragment pop or the activity finish has completed
        // before the next check.
        page.findViewById(R.id.iv_common_back).performClick();
        idle();
    }

    private static void setText(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /** Taps the row and fills the edit dialog it opens. */
    private static void typeIn(View page, int row, String text) {
        page.findViewById(row).performClick();
        // The row is expected to open an AlertDialog. The latest dialog shown is taken, its
        // et_dialog field is filled, and the positive button confirms.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the row and picks the item in the option picker it opens (null keeps the selection). */
    private static void pick(View page, int row, String item) {
        page.findViewById(row).performClick();
        // Walks every view of the latest dialog's window, picking the confirm button by its label
        // and setting the first NumberPicker found.
        View confirm = null;
        for (View v : all(ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
            if (v instanceof NumberPicker && item != null) {
                NumberPicker first = (NumberPicker) v;
                // Sets the picker to the position of item among its displayed values. item is then
                // cleared, so any later pickers keep their values; a null item leaves every picker
                // as shown.
                first.setValue(Arrays.asList(first.getDisplayedValues()).indexOf(item));
                item = null;
            }
            // The last Button whose text matches the confirm label is the one clicked.
            if (v instanceof Button && "确定".contentEquals(((Button) v).getText())) confirm = v;
        }
        confirm.performClick();
    }

    /** Taps the picture, chooses the camera in the popup and returns a shot as the camera app does. */
    private static void takePhoto(Activity host, View picture) {
        picture.performClick();
        // Taps btn_1 in the popup the picture opened; the test expects this to be the camera
        // choice.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_1).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(host).getNextStartedActivityForResult();
        // The camera must be started for a result with request code 3023, so the result handed
        // back reaches the code that handles that code.
        assertEquals(3023, camera.requestCode);
        // A 16×16 ARGB_8888 bitmap filled with one colour is returned under the "data" extra, the
        // key a camera app uses for the thumbnail of an image-capture intent.
        Bitmap shot = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        shot.eraseColor(0xFF336699);
        shadowOf(host).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", shot));
    }

    /** The drawable resource the image view shows. */
    private static int image(View page, int id) {
        // Reads back the resource id the drawable was created from. Tests compare it with
        // R.drawable ids to see which state a task button shows.
        return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void bindPhone(View bind, String phone) {
        setText(bind, R.id.et_phone, phone);
        bind.findViewById(R.id.tv_code).performClick();
        // Waits until Server has recorded a code for this phone, then types that same code, so the
        // bind is expected to pass and end in the bind toast.
        waitFor(() -> Server.lastCode(phone) != null);
        setText(bind, R.id.et_code, Server.lastCode(phone));
        bind.findViewById(R.id.tv_bind_btn).performClick();
        waitFor(() -> "手机号绑定成功".equals(toast()));
    }

    // ---- settings ----

    @Test
    public void helpPagesOpenFromSettingsAndCloseBack() {
        // The two arrays are parallel: rows[i] must open a HelpContentFragment whose texts contain
        // pages[i]. back must empty the stack and show the settings again each time, and the last
        // back finishes the activity.
        meTab("13800000101");
        SetInfoActivity set = open(R.id.tv_status_set, SetInfoActivity.class);
        View settings = shown(set, SettingsFragment.class);
        int[] rows = {R.id.ll_set_feedback, R.id.ll_set_about, R.id.ll_set_duty, R.id.ll_set_server, R.id.ll_set_active, R.id.ll_set_rule};
        String[] pages = {"吐槽\n同城交友", "关于我们\n同城交友", "免责声明\n1. 同城交友软件不保证", "在线客服\n尊敬的用户",
                "活动相关\n充100送30话费", "使用规范\n封号"};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            View help = shown(set, HelpContentFragment.class);
            // texts(help) doubles as the failure message, so a mismatch prints the page's actual
            // text.
            assertTrue(texts(help), texts(help).contains(pages[i]));
            back(help);
            assertEquals(0, stack(set));
            assertTrue(settings.isShown());
        }
        back(settings);
        assertTrue(set.isFinishing());
    }

    @Test
    public void clearingTheCacheEndsWithItsToast() {
        meTab("13800000102");
        SetInfoActivity set = open(R.id.tv_status_set, SetInfoActivity.class);
        View settings = shown(set, SettingsFragment.class);
        // The first clear shows a progress dialog, and it must be closed once the toast arrives.
        settings.findViewById(R.id.ll_set_clear).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> "缓存清理完毕".equals(toast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // cleared again, the progress closed with back and the page left before the toast: it still comes
        ShadowToast.reset();
        settings.findViewById(R.id.ll_set_clear).performClick();
        ShadowDialog.getLatestDialog().onBackPressed();
        back(settings);
        closeChild();
        // Fourteen seconds of looper time are run after the page is destroyed; the toast must
        // still be posted, so the clearing work outlives both the dialog and the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals("缓存清理完毕", toast());
    }

    @Test
    public void logoutReturnsToLoginWithTheAccountFilledIn() {
        meTab("13800000103");
        SetInfoActivity set = open(R.id.tv_status_set, SetInfoActivity.class);
        // After logout the page must finish and the session must no longer hold a user.
        shown(set, SettingsFragment.class).findViewById(R.id.tv_set_logout).performClick();
        waitFor(set::isFinishing);
        assertNull(UserSession.getInstance().getUser());
        // the service the page started logs the IM client out
        Intent service;
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!"ActionLogout".equals(service.getStringExtra("action")));
        assertTrue(ImManager.getInstance().isConnected());
        // Robolectric records started services but does not run them, so the test builds
        // NotiService itself and runs handleIntent on the captured intent.
        Robolectric.buildIntentService(NotiService.class, service).create().handleIntent();
        assertFalse(ImManager.getInstance().isConnected());
        // the result reaches the main screen, as a device delivers it
        Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // Robolectric does not route a finished activity's result back on its own. The main
        // screen's pending request is answered with the code and data that set left behind.
        shadowOf(main.get()).receiveResult(request, shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
        LoginActivity login = next(main.get(), LoginActivity.class);
        assertTrue(main.get().isFinishing());
        // The login screen must open with the account field holding the phone just logged out.
        assertEquals("13800000103", ((TextView) login.findViewById(R.id.et_account)).getText().toString());
    }

    @Test
    public void logoutWithoutPhoneLeadsToBindingOne() {
        registered("无手机");
        SetInfoActivity set = open(R.id.tv_status_set, SetInfoActivity.class);
        View settings = shown(set, SettingsFragment.class);
        // Without a phone, logout first shows a dialog. Its positive button opens
        // PhoneBindFragment in the same activity, and after binding the stack must return to 0 and
        // the server record must hold the phone.
        settings.findViewById(R.id.tv_set_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        bindPhone(shown(set, PhoneBindFragment.class), "13911110001");
        waitFor(() -> stack(set) == 0);
        assertEquals("13911110001", Server.findUser(UserSession.getInstance().getUserId()).phone);
    }

    @Test
    public void profileEditedInSettingsShowsOnTheMeTab() {
        meTab("13800000104");
        SetInfoActivity set = open(R.id.tv_status_set, SetInfoActivity.class);
        View settings = shown(set, SettingsFragment.class);
        settings.findViewById(R.id.ll_set_info).performClick();
        View editor = shown(set, AuthFragment.class);
        // The name is changed through the edit dialog and the work through the picker. The row
        // must show the picked value before saving.
        typeIn(editor, R.id.tv_auth_name, "梦洁改名");
        pick(editor, R.id.tv_auth_work, "医生");
        assertEquals("医生", ((TextView) editor.findViewById(R.id.tv_auth_work)).getText().toString());
        editor.findViewById(R.id.tv_title_save).performClick();
        waitFor(() -> "保存成功".equals(toast()));
        // The account logged in with 13800000104 is expected to be user 2000104 on the server.
        assertEquals("梦洁改名", Server.findUser("2000104").name);
        assertEquals("医生", Server.findUser("2000104").work);
        assertEquals(0, stack(set));
        back(settings);
        closeChild();
        TextView name = main.get().findViewById(R.id.tv_user_name);
        // The me tab picks up the new name only after the main screen comes back, so the test
        // waits rather than asserting at once.
        waitFor(() -> "梦洁改名".contentEquals(name.getText()));
    }

    // ---- account safety ----

    @Test
    public void showStatusSwitchedAndWechatSaved() {
        meTab("13800000105");
        View page = shown(open(R.id.tv_status_safe, InfoSafeActivity.class), AccountSafeFragment.class);
        ViewGroup phoneRow = page.findViewById(R.id.ll_secrect_phone);
        // Lets the page apply the loaded status before the initial selection, child 1, is checked.
        idle();
        assertTrue(phoneRow.getChildAt(1).isSelected());
        // Tapping the row moves the selection to child 0.
        phoneRow.performClick();
        assertTrue(phoneRow.getChildAt(0).isSelected());
        typeIn(page, R.id.ll_set_weixin, "jingyi_wx");
        waitFor(() -> "设置成功".equals(toast()));
        assertEquals("jingyi_wx", Server.findUser("2000105").wechat);
        // leaving the page saves the switch; the next visit reads it back
        back(page);
        closeChild();
        // The switch reaches the server only after the page is left, so the wait follows
        // closeChild and not the tap. The phone status must read "1" while the WeChat status stays
        // "0".
        waitFor(() -> "1".equals(Server.findUser("2000105").phone_status));
        assertEquals("0", Server.findUser("2000105").wechat_status);
        View again = shown(open(R.id.tv_status_safe, InfoSafeActivity.class), AccountSafeFragment.class);
        // On the second visit the selection is rebuilt from the stored statuses.
        waitFor(() -> ((ViewGroup) again.findViewById(R.id.ll_secrect_phone)).getChildAt(0).isSelected());
        assertTrue(((ViewGroup) again.findViewById(R.id.ll_secrect_weixin)).getChildAt(1).isSelected());
    }

    @Test
    public void phoneBoundInAccountSafetyThenPasswordSet() {
        registered("要绑定");
        InfoSafeActivity safe = open(R.id.tv_status_safe, InfoSafeActivity.class);
        View page = shown(safe, AccountSafeFragment.class);
        page.findViewById(R.id.ll_secrect_password).performClick();
        // Without a bound phone, the password row gives a toast and opens the bind page instead.
        assertEquals("设置密码，请先绑定您的手机号", toast());
        View bind = shown(safe, PhoneBindFragment.class);
        setText(bind, R.id.et_phone, "1391111");
        // A seven-digit number is refused before any code is requested.
        bind.findViewById(R.id.tv_code).performClick();
        assertEquals("请输入正确手机号", toast());
        setText(bind, R.id.et_phone, "13911110002");
        bind.findViewById(R.id.tv_code).performClick();
        waitFor(() -> Server.lastCode("13911110002") != null);
        // Types whichever of the two fixed codes differs from the one sent. For example, if "1111"
        // was sent, "2222" is typed, so the bind must fail and the phone must stay null.
        setText(bind, R.id.et_code, "1111".equals(Server.lastCode("13911110002")) ? "2222" : "1111");
        bind.findViewById(R.id.tv_bind_btn).performClick();
        waitFor(() -> "验证码错误".equals(toast()));
        assertNull(Server.findUser(UserSession.getInstance().getUserId()).phone);
        bindPhone(bind, "13911110002");
        waitFor(() -> stack(safe) == 0);
        // shown as bound: the password row now opens the password page
        page.findViewById(R.id.ll_secrect_password).performClick();
        View pwd = shown(safe, ResetPasswordFragment.class);
        // With a phone bound, the password page opens under its set-password title.
        assertTrue(texts(pwd).contains("设置登录密码"));
        pwd.findViewById(R.id.tv_code).performClick();
        waitFor(() -> Server.lastCode("13911110002") != null);
        setText(pwd, R.id.et_code, Server.lastCode("13911110002"));
        setText(pwd, R.id.et_password, "newpass1");
        setText(pwd, R.id.et_repeat, "newpass1");
        pwd.findViewById(R.id.tv_change_btn).performClick();
        waitFor(() -> "密码设置成功".equals(toast()));
        // The server record, looked up by the bound phone, must now hold the new password.
        assertEquals("newpass1", Server.findUser("13911110002").password);
        assertEquals(0, stack(safe));
        // the password page opened again sends a new code
        page.findViewById(R.id.ll_secrect_password).performClick();
        shown(safe, ResetPasswordFragment.class).findViewById(R.id.tv_code).performClick();
        // Only checks that a code is again recorded for the number once the reopened page is asked
        // for one.
        waitFor(() -> Server.lastCode("13911110002") != null);
    }

    // ---- verification ----

    @Test
    public void verifyInfoTurnedBackKeepsItsPhotoAndIsSentAgain() {
        // the review was turned back on the server: the photo and age stay, the name is asked again
        Server.User me = Server.findUser("2000107");
        // The real-info map is prepared before login with a photo and an age but no real_name, so
        // the page opens with that photo and age in place.
        me.real = new HashMap<>();
        me.real.put("pic", "http://files.example/p63016407g");
        me.real.put("age", "29");
        meTab("13800000107");
        InfoTaskActivity task = open(R.id.tv_status_auth, InfoTaskActivity.class);
        View tasks = shown(task, AuthTaskFragment.class);
        // Waits until the task button has a listener, since a tap before one is attached would do
        // nothing.
        waitFor(() -> tasks.findViewById(R.id.iv_btn_info).hasOnClickListeners());
        tasks.findViewById(R.id.iv_btn_info).performClick();
        View info = shown(task, VerifyInfoFragment.class);
        typeIn(info, R.id.ll_info_name, "周子轩");
        Server.stop(); // the network is down
        try {
            // the stored photo is sent without a new one
            info.findViewById(R.id.tv_title_save).performClick();
            waitFor(() -> "提交失败，请确认网络连接".equals(toast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            takePhoto(task, info.findViewById(R.id.iv_info_photo));
            info.findViewById(R.id.tv_title_save).performClick();
            waitFor(() -> "提交失败，请确认网络连接或选择其他图片上传".equals(toast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            Server.start(80);
        }
        info.findViewById(R.id.tv_title_save).performClick();
        waitFor(() -> "设置成功".equals(toast()));
        assertEquals("周子轩", me.real.get("real_name"));
        // The stored photo address is replaced by a new upload under the user's id, unlike the
        // preset value.
        assertTrue(me.real.get("pic").startsWith("http://files.example/2000107"));
    }

    @Test
    public void photoUploadFailuresAreShownAndSavingAgainSendsThePhotos() {
        // the review has passed on the server: the photo task is open
        Server.User me = Server.findUser("2000108");
        // auth_status 1 is set before login, so the photo task is open when the page loads.
        me.auth_status = 1;
        me.real = new HashMap<>();
        me.real.put("real_name", "吴浩然");
        me.real.put("pic", "http://files.example/p63016408h");
        me.real.put("age", "31");
        meTab("13800000108");
        InfoTaskActivity task = open(R.id.tv_status_auth, InfoTaskActivity.class);
        View tasks = shown(task, AuthTaskFragment.class);
        waitFor(() -> tasks.findViewById(R.id.iv_btn_photo).hasOnClickListeners());
        tasks.findViewById(R.id.iv_btn_photo).performClick();
        View photos = shown(task, PhotoUploadFragment.class);
        takePhoto(task, photos.findViewById(R.id.iv_photo_0));
        takePhoto(task, photos.findViewById(R.id.iv_photo_1));
        takePhoto(task, photos.findViewById(R.id.iv_photo_2));
        Server.stop(); // the network is down
        try {
            photos.findViewById(R.id.tv_title_save).performClick();
            waitFor(() -> "提交失败，请确认网络连接或选择其他图片上传".equals(toast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            Server.start(80);
        }
        // the photos go up, but the server refuses the submit: the session has ended there
        String token = me.token;
        // The token is kept so it can be restored; clearing it on the server's record makes the
        // server refuse the submit once the photos are up.
        me.token = null;
        photos.findViewById(R.id.tv_title_save).performClick();
        waitFor(() -> "请先登录".equals(toast()));
        // The refusal must close the progress dialog, and the next save after the token is
        // restored must succeed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        me.token = token;
        photos.findViewById(R.id.tv_title_save).performClick();
        waitFor(() -> "提交成功".equals(toast()));
        assertTrue(me.real.get("photo2").startsWith("http://files.example/2000108"));
    }

    @Test
    public void verifyTaskDialogLeadsToTheTask() {
        MomoAct m = meTab("13800000101");
        m.findViewById(R.id.menu_city_id).performClick();
        // With verification not done, the greet-all button opens a dialog. Its button must close
        // the dialog and open InfoTaskActivity on AuthTaskFragment.
        m.findViewById(R.id.iv_btn_hiall).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("您尚未完成认证任务\n完成认证任务无限给男神打招呼！"));
        dialog.findViewById(R.id.tv_vip_pay).performClick();
        assertFalse(dialog.isShowing());
        shown(next(m, InfoTaskActivity.class), AuthTaskFragment.class);
    }

    @Test
    public void profileCompletedThroughTheEditorIsAcceptedByTheTask() {
        registered("新来的");
        InfoTaskActivity task = open(R.id.tv_status_auth, InfoTaskActivity.class);
        View tasks = shown(task, AuthTaskFragment.class);
        waitFor(() -> tasks.findViewById(R.id.iv_btn_info).hasOnClickListeners());
        tasks.findViewById(R.id.iv_btn_info).performClick();
        // The info task is refused with a toast until the profile is complete, and the data button
        // opens the profile editor.
        assertEquals("请先完善个人资料", toast());
        tasks.findViewById(R.id.iv_btn_data).performClick();
        View editor = shown(task, AuthFragment.class);
        takePhoto(task, editor.findViewById(R.id.iv_auth_portrait));
        typeIn(editor, R.id.tv_auth_sign, "喜欢爬山");
        pick(editor, R.id.tv_auth_age, "27");
        // A null item keeps the picker's initial city, and the test only requires a non-empty city
        // on the server.
        pick(editor, R.id.tv_auth_city, null);
        pick(editor, R.id.tv_auth_work, "教师");
        pick(editor, R.id.tv_auth_salary, "5000～10000");
        pick(editor, R.id.tv_auth_height, "170");
        Server.stop(); // the network is down
        try {
            editor.findViewById(R.id.tv_title_save).performClick();
            // With the server down the portrait upload fails first, and the dialog must close.
            waitFor(() -> "头像上传失败，请确认网络已连接".equals(toast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            Server.start(80);
        }
        editor.findViewById(R.id.tv_title_save).performClick();
        waitFor(() -> "保存成功".equals(toast()));
        Server.User me = Server.findUser(UserSession.getInstance().getUserId());
        assertTrue(me.portrait, me.portrait.startsWith("http://files.example/" + me.id));
        // the verification photo, sent next, is keyed generateKeyU(id): it must not take the portrait's address
        assertNotEquals(QiniuUploader.buildUrl(QiniuUploader.getInstance().generateKeyU(me.id)), me.portrait);
        assertEquals("27", me.age);
        // The age is stored as the string "27" and the height as the number 170.
        assertEquals(170, me.height);
        assertFalse(me.city.isEmpty());
        // the task reloads the user and takes the profile as done
        waitFor(() -> stack(task) == 0 && image(tasks, R.id.iv_btn_data) == R.drawable.ic_btn_done);
        tasks.findViewById(R.id.iv_btn_info).performClick();
        shown(task, VerifyInfoFragment.class);
    }

    @Test
    public void realInfoThenPhotosAreSentAndTheStatusShown() throws Exception {
        meTab("13800000106");
        InfoTaskActivity task = open(R.id.tv_status_auth, InfoTaskActivity.class);
        View tasks = shown(task, AuthTaskFragment.class);
        waitFor(() -> tasks.findViewById(R.id.iv_btn_info).hasOnClickListeners());
        tasks.findViewById(R.id.iv_btn_photo).performClick();
        // Photos are refused before the real info has been submitted.
        assertEquals("请提交认证信息", toast());
        tasks.findViewById(R.id.iv_btn_info).performClick();
        View info = shown(task, VerifyInfoFragment.class);
        // The age field is filled in advance with "22".
        assertEquals("22", ((TextView) info.findViewById(R.id.tv_info_age)).getText().toString());
        info.findViewById(R.id.tv_title_save).performClick();
        // Saving without a photo is stopped before any upload. Once a photo is taken, a missing
        // name stops the save.
        assertEquals("请您上传照片", toast());
        takePhoto(task, info.findViewById(R.id.iv_info_photo));
        info.findViewById(R.id.tv_title_save).performClick();
        waitFor(() -> "请您填写姓名".equals(toast()));
        typeIn(info, R.id.ll_info_name, "赵可欣");
        info.findViewById(R.id.tv_title_save).performClick();
        waitFor(() -> "设置成功".equals(toast()));
        Server.User me = Server.findUser("2000106");
        assertEquals("赵可欣", me.real.get("real_name"));
        assertEquals("22", me.real.get("age"));
        assertTrue(me.real.get("pic").startsWith("http://files.example/2000106"));
        // the status shown afterwards: submitted, waiting for the review
        waitFor(() -> stack(task) == 0 && image(tasks, R.id.iv_btn_info) == R.drawable.ic_btn_comfirm);
        tasks.findViewById(R.id.iv_btn_photo).performClick();
        assertEquals("请等待审核完成", toast());

        // the review passes on the server; the app, started again, reads the user anew
        me.auth_status = 1;
        back(tasks);
        closeChild();
        // Dropping the in-memory session makes the app read the user from the server again, which
        // is how it sees auth_status 1. The launch must still lead straight to MomoAct, as follow
        // asserts.
        freshProcess();
        main = follow(launch(), MomoAct.class);
        showMe();
        InfoTaskActivity host = open(R.id.tv_status_auth, InfoTaskActivity.class);
        View tasks2 = shown(host, AuthTaskFragment.class);
        waitFor(() -> tasks2.findViewById(R.id.iv_btn_photo).hasOnClickListeners());
        tasks2.findViewById(R.id.iv_btn_photo).performClick();
        View photos = shown(host, PhotoUploadFragment.class);
        photos.findViewById(R.id.tv_title_save).performClick();
        // Saving needs all three photos.
        assertEquals("请提交三张照片", toast());
        takePhoto(host, photos.findViewById(R.id.iv_photo_0));
        takePhoto(host, photos.findViewById(R.id.iv_photo_1));
        takePhoto(host, photos.findViewById(R.id.iv_photo_2));
        photos.findViewById(R.id.tv_title_save).performClick();
        waitFor(() -> "提交成功".equals(toast()));
        assertTrue(me.real.get("photo0").startsWith("http://files.example/2000106"));
        // Each photo must get its own address; only neighbouring pairs are compared, and the
        // real_name sent earlier must survive the photo submit.
        assertNotEquals(me.real.get("photo0"), me.real.get("photo1"));
        assertNotEquals(me.real.get("photo1"), me.real.get("photo2"));
        assertEquals("赵可欣", me.real.get("real_name"));
        waitFor(() -> stack(host) == 0 && image(tasks2, R.id.iv_btn_photo) == R.drawable.ic_btn_up);
    }
}
