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

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import making.mf.com.build.core.UserSession;
import making.mf.com.momo.acts.InfoSafeActivity;
import making.mf.com.momo.acts.InfoTaskActivity;
import making.mf.com.momo.acts.LoginActivity;
import making.mf.com.momo.acts.MomoAct;
import making.mf.com.momo.acts.RegistActivity;
import making.mf.com.momo.acts.SetInfoActivity;
import making.mf.com.momo.help.AccountSafeFragment;
import making.mf.com.momo.help.AuthFragment;
import making.mf.com.momo.help.AuthTaskFragment;
import making.mf.com.momo.help.HelpContentFragment;
import making.mf.com.momo.help.PhoneBindFragment;
import making.mf.com.momo.help.PhotoUploadFragment;
import making.mf.com.momo.help.ResetPasswordFragment;
import making.mf.com.momo.help.SettingsFragment;
import making.mf.com.momo.help.VerifyInfoFragment;
import server.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, help pages, account safety and verification, each reached from the me tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends AppRun {

    private ActivityController<MomoAct> main;
    private ActivityController<? extends Activity> child;

    /** A new process: no session in memory. */
    @Before
    public void freshProcess() throws Exception {
        Field instance = UserSession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (app.getNextStartedActivity() != null) {
            // pages started before are no longer of interest
        }
        app.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // ---- helpers ----

    private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup();
    }

    /** Logged in from the start; the main screen on its me tab. */
    private MomoAct meTab(String phone) {
        main = follow(loginFromStart(phone, "seed123"), MomoAct.class);
        return showMe();
    }

    /** A new user registered from the start (no phone bound, profile not filled in). */
    private MomoAct registered(String name) {
        LoginActivity login = next(launch(), LoginActivity.class);
        login.findViewById(R.id.btn_reg).performClick();
        RegistActivity regist = next(login, RegistActivity.class);
        ((TextView) regist.findViewById(R.id.tv_regist_name)).setText(name);
        regist.findViewById(R.id.tv_regist_btn).performClick();
        main = follow(regist, MomoAct.class);
        return showMe();
    }

    private MomoAct showMe() {
        MomoAct m = main.get();
        m.findViewById(R.id.menu_me_id).performClick();
        waitFor(() -> UserSession.getInstance().isReloadRequired());
        return m;
    }

    /** Taps a me-tab button and follows the page it opens. */
    private <T extends Activity> T open(int button, Class<T> page) {
        main.get().findViewById(button).performClick();
        main.pause().stop();
        ActivityController<T> opened = follow(main.get(), page);
        child = opened;
        return opened.get();
    }

    /** The opened page has finished: it goes away and the main screen comes back to the front. */
    private void closeChild() {
        assertTrue(child.get().isFinishing());
        child.pause();
        main.restart().resume();
        child.stop().destroy();
        idle();
    }

    /** Lets the queued work and a moment of time pass. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @SuppressWarnings("unchecked")
    private static <F extends Fragment> F page(FragmentActivity host, Class<F> type) {
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (F) f;
        }
        return null;
    }

    /** Waits for the page to be shown and returns its view. */
    private static View shown(FragmentActivity host, Class<? extends Fragment> type) {
        waitFor(() -> page(host, type) != null && page(host, type).isVisible());
        return page(host, type).getView();
    }

    private static String title(View page) {
        return ((TextView) page.findViewById(R.id.title_tv_0)).getText().toString();
    }

    /** The title bar's back. */
    private static void back(View page) {
        page.findViewById(R.id.iv_common_back).performClick();
        idle();
    }

    /** Fills the open edit dialog and confirms it. */
    private static void typeInDialog(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks the given first-level item in the open option picker (null keeps its selection). */
    private static void pick(String item) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> views = all(dialog.getWindow().getDecorView());
        for (View v : views) {
            if (item != null && v instanceof NumberPicker) {
                NumberPicker p = (NumberPicker) v;
                p.setValue(Arrays.asList(p.getDisplayedValues()).indexOf(item));
                item = null;
            }
        }
        for (View v : views) {
            if (v instanceof Button && "确定".contentEquals(((Button) v).getText())) v.performClick();
        }
    }

    private static List<View> all(View v) {
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** Taps the picture, chooses the camera in the popup and returns a shot as the camera app does. */
    private static void takePhoto(Activity host, View picture) {
        picture.performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_1).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(3023, camera.requestCode);
        Bitmap shot = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        shot.eraseColor(0xFF336699);
        shadowOf(host).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", shot));
    }

    /** The drawable resource the image view shows. */
    private static int image(View page, int id) {
        return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void save(View page) {
        page.findViewById(R.id.tv_title_save).performClick();
    }

    // ---- settings ----

    @Test
    public void helpPagesOpenFromSettingsAndCloseBack() {
        meTab("13800000101");
        SetInfoActivity set = open(R.id.tv_status_set, SetInfoActivity.class);
        View settings = shown(set, SettingsFragment.class);
        assertEquals("设置", title(settings));
        int[] rows = {R.id.ll_set_feedback, R.id.ll_set_about, R.id.ll_set_duty, R.id.ll_set_server, R.id.ll_set_active, R.id.ll_set_rule};
        String[] titles = {"吐槽", "关于我们", "免责声明", "在线客服", "活动相关", "使用规范"};
        String[] texts = {"同城交友", "同城交友", "不保证", "客服电话", "活动规则", "封号"};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            waitFor(() -> set.getSupportFragmentManager().getBackStackEntryCount() == 1);
            View help = null;
            for (Fragment f : set.getSupportFragmentManager().getFragments()) {
                if (f instanceof HelpContentFragment && f.isVisible()) help = f.getView();
            }
            assertEquals(titles[i], title(help));
            assertTrue(titles[i], ((TextView) help.findViewById(R.id.tv_set_msg)).getText().toString().contains(texts[i]));
            back(help);
            assertEquals(0, set.getSupportFragmentManager().getBackStackEntryCount());
            assertTrue(settings.isShown());
        }
        back(settings);
        assertTrue(set.isFinishing());
    }

    @Test
    public void clearingTheCacheEndsWithItsToast() {
        meTab("13800000102");
        SetInfoActivity set = open(R.id.tv_status_set, SetInfoActivity.class);
        shown(set, SettingsFragment.class).findViewById(R.id.ll_set_clear).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> "缓存清理完毕".equals(toast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void logoutReturnsToLoginWithTheAccountFilledIn() {
        meTab("13800000103");
        SetInfoActivity set = open(R.id.tv_status_set, SetInfoActivity.class);
        shown(set, SettingsFragment.class).findViewById(R.id.tv_set_logout).performClick();
        waitFor(set::isFinishing);
        assertNull(UserSession.getInstance().getUser());
        // the result reaches the main screen, as a device delivers it
        Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        shadowOf(main.get()).receiveResult(request, shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
        LoginActivity login = next(main.get(), LoginActivity.class);
        assertTrue(main.get().isFinishing());
        assertEquals("13800000103", ((TextView) login.findViewById(R.id.et_account)).getText().toString());
    }

    @Test
    public void logoutWithoutPhoneLeadsToBindingOne() {
        registered("无手机");
        SetInfoActivity set = open(R.id.tv_status_set, SetInfoActivity.class);
        View settings = shown(set, SettingsFragment.class);
        settings.findViewById(R.id.tv_set_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        bindPhone(set, "13911110001");
        assertEquals("手机号绑定成功", toast());
        waitFor(() -> set.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertEquals("13911110001", Server.findUser(UserSession.getInstance().getUserId()).phone);
        // now bound: logging out goes through
        settings.findViewById(R.id.tv_set_logout).performClick();
        waitFor(set::isFinishing);
        assertEquals(1, shadowOf(set).getResultCode());
    }

    private static void bindPhone(FragmentActivity host, String phone) {
        View bind = shown(host, PhoneBindFragment.class);
        ((EditText) bind.findViewById(R.id.et_phone)).setText(phone);
        bind.findViewById(R.id.tv_code).performClick();
        waitFor(() -> Server.lastCode(phone) != null);
        ((EditText) bind.findViewById(R.id.et_code)).setText(Server.lastCode(phone));
        bind.findViewById(R.id.tv_bind_btn).performClick();
        waitFor(() -> "手机号绑定成功".equals(toast()));
    }

    @Test
    public void profileEditedInSettingsShowsOnTheMeTab() {
        meTab("13800000104");
        SetInfoActivity set = open(R.id.tv_status_set, SetInfoActivity.class);
        shown(set, SettingsFragment.class).findViewById(R.id.ll_set_info).performClick();
        View editor = shown(set, AuthFragment.class);
        editor.findViewById(R.id.tv_auth_name).performClick();
        typeInDialog("梦洁改名");
        editor.findViewById(R.id.tv_auth_work).performClick();
        pick("医生");
        assertEquals("医生", ((TextView) editor.findViewById(R.id.tv_auth_work)).getText().toString());
        save(editor);
        waitFor(() -> "保存成功".equals(toast()));
        assertEquals("梦洁改名", Server.findUser("2000104").name);
        assertEquals("医生", Server.findUser("2000104").work);
        assertEquals(0, set.getSupportFragmentManager().getBackStackEntryCount());
        back(page(set, SettingsFragment.class).getView());
        closeChild();
        TextView name = (TextView) main.get().findViewById(R.id.tv_user_name);
        waitFor(() -> "梦洁改名".contentEquals(name.getText()));
    }

    // ---- account safety ----

    @Test
    public void showStatusSwitchedAndWechatSaved() {
        meTab("13800000105");
        View page = shown(open(R.id.tv_status_safe, InfoSafeActivity.class), AccountSafeFragment.class);
        ViewGroup phoneRow = page.findViewById(R.id.ll_secrect_phone);
        idle();
        assertTrue(phoneRow.getChildAt(1).isSelected());
        phoneRow.performClick();
        assertTrue(phoneRow.getChildAt(0).isSelected());
        page.findViewById(R.id.ll_set_weixin).performClick();
        typeInDialog("jingyi_wx");
        waitFor(() -> "设置成功".equals(toast()));
        assertEquals("jingyi_wx", Server.findUser("2000105").wechat);
        // leaving the page saves the switch; the next visit reads it back
        back(page);
        closeChild();
        waitFor(() -> "1".equals(Server.findUser("2000105").phone_status));
        assertEquals("0", Server.findUser("2000105").wechat_status);
        View again = shown(open(R.id.tv_status_safe, InfoSafeActivity.class), AccountSafeFragment.class);
        ViewGroup phoneAgain = again.findViewById(R.id.ll_secrect_phone);
        waitFor(() -> phoneAgain.getChildAt(0).isSelected());
        assertTrue(((ViewGroup) again.findViewById(R.id.ll_secrect_weixin)).getChildAt(1).isSelected());
    }

    @Test
    public void phoneBoundInAccountSafetyThenPasswordSet() {
        registered("要绑定");
        InfoSafeActivity safe = open(R.id.tv_status_safe, InfoSafeActivity.class);
        View page = shown(safe, AccountSafeFragment.class);
        page.findViewById(R.id.ll_secrect_password).performClick();
        assertEquals("设置密码，请先绑定您的手机号", toast());
        bindPhone(safe, "13911110002");
        waitFor(() -> safe.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertEquals("13911110002", Server.findUser(UserSession.getInstance().getUserId()).phone);
        // shown as bound: the password row now opens the password page
        page.findViewById(R.id.ll_secrect_password).performClick();
        View pwd = shown(safe, ResetPasswordFragment.class);
        assertEquals("设置登录密码", title(pwd));
        pwd.findViewById(R.id.tv_code).performClick();
        waitFor(() -> Server.lastCode("13911110002") != null);
        ((EditText) pwd.findViewById(R.id.et_code)).setText(Server.lastCode("13911110002"));
        ((EditText) pwd.findViewById(R.id.et_password)).setText("newpass1");
        ((EditText) pwd.findViewById(R.id.et_repeat)).setText("newpass1");
        pwd.findViewById(R.id.tv_change_btn).performClick();
        waitFor(() -> "密码设置成功".equals(toast()));
        assertEquals("newpass1", Server.findUser("13911110002").password);
        assertEquals(0, safe.getSupportFragmentManager().getBackStackEntryCount());
    }

    // ---- verification ----

    @Test
    public void profileCompletedThroughTheEditorIsAcceptedByTheTask() {
        registered("新来的");
        InfoTaskActivity task = open(R.id.tv_status_auth, InfoTaskActivity.class);
        View tasks = shown(task, AuthTaskFragment.class);
        waitFor(() -> tasks.findViewById(R.id.iv_btn_info).hasOnClickListeners());
        tasks.findViewById(R.id.iv_btn_info).performClick();
        assertEquals("请先完善个人资料", toast());
        tasks.findViewById(R.id.iv_btn_data).performClick();
        View editor = shown(task, AuthFragment.class);
        takePhoto(task, editor.findViewById(R.id.iv_auth_portrait));
        editor.findViewById(R.id.tv_auth_sign).performClick();
        typeInDialog("喜欢爬山");
        editor.findViewById(R.id.tv_auth_age).performClick();
        pick("27");
        editor.findViewById(R.id.tv_auth_city).performClick();
        pick(null);
        editor.findViewById(R.id.tv_auth_work).performClick();
        pick("教师");
        editor.findViewById(R.id.tv_auth_salary).performClick();
        pick("5000～10000");
        editor.findViewById(R.id.tv_auth_height).performClick();
        pick("170");
        save(editor);
        waitFor(() -> "保存成功".equals(toast()));
        Server.User me = Server.findUser(UserSession.getInstance().getUserId());
        assertTrue(me.portrait, me.portrait.startsWith("http://files.example/" + me.id));
        assertEquals("27", me.age);
        assertEquals(170, me.height);
        assertFalse(me.city.isEmpty());
        // the task reloads the user and takes the profile as done
        waitFor(() -> task.getSupportFragmentManager().getBackStackEntryCount() == 0
                && image(tasks, R.id.iv_btn_data) == R.drawable.ic_btn_done);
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
        assertEquals("请提交认证信息", toast());
        tasks.findViewById(R.id.iv_btn_info).performClick();
        View info = shown(task, VerifyInfoFragment.class);
        assertEquals("22", ((TextView) info.findViewById(R.id.tv_info_age)).getText().toString());
        save(info);
        assertEquals("请您上传照片", toast());
        takePhoto(task, info.findViewById(R.id.iv_info_photo));
        save(info);
        waitFor(() -> "请您填写姓名".equals(toast()));
        info.findViewById(R.id.ll_info_name).performClick();
        typeInDialog("赵可欣");
        save(info);
        waitFor(() -> "设置成功".equals(toast()));
        Server.User me = Server.findUser("2000106");
        assertEquals("赵可欣", me.real.get("real_name"));
        assertEquals("22", me.real.get("age"));
        assertTrue(me.real.get("pic").startsWith("http://files.example/2000106"));
        // the status shown afterwards: submitted, waiting for the review
        waitFor(() -> task.getSupportFragmentManager().getBackStackEntryCount() == 0
                && image(tasks, R.id.iv_btn_info) == R.drawable.ic_btn_comfirm);
        tasks.findViewById(R.id.iv_btn_photo).performClick();
        assertEquals("请等待审核完成", toast());

        // the review passes on the server; the app, started again, reads the user anew
        me.auth_status = 1;
        back(tasks);
        closeChild();
        freshProcess();
        main = follow(launch(), MomoAct.class);
        showMe();
        assertEquals(1, UserSession.getInstance().getUser().getAuth_status());
        InfoTaskActivity host = open(R.id.tv_status_auth, InfoTaskActivity.class);
        View tasks2 = shown(host, AuthTaskFragment.class);
        waitFor(() -> tasks2.findViewById(R.id.iv_btn_photo).hasOnClickListeners());
        tasks2.findViewById(R.id.iv_btn_photo).performClick();
        View photos = shown(host, PhotoUploadFragment.class);
        save(photos);
        assertEquals("请提交三张照片", toast());
        takePhoto(host, photos.findViewById(R.id.iv_photo_0));
        takePhoto(host, photos.findViewById(R.id.iv_photo_1));
        takePhoto(host, photos.findViewById(R.id.iv_photo_2));
        save(photos);
        waitFor(() -> "提交成功".equals(toast()));
        assertTrue(me.real.get("photo0").startsWith("http://files.example/2000106"));
        assertNotEquals(me.real.get("photo0"), me.real.get("photo1"));
        assertNotEquals(me.real.get("photo1"), me.real.get("photo2"));
        assertEquals("赵可欣", me.real.get("real_name"));
        waitFor(() -> host.getSupportFragmentManager().getBackStackEntryCount() == 0
                && image(tasks2, R.id.iv_btn_photo) == R.drawable.ic_btn_up);
    }
}
