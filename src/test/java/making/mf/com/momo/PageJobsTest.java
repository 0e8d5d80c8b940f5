/*
 * Robolectric tests for the profile page, the own album and its upload flow, the posts list, the
 * photo viewer and the recent-visitors screen, each driven from a logged-in main activity.
 * Expected values come from the local Server's user records or straight from its HTTP topic API,
 * not from the app's own parsing. The helpers log in and open the me tab, wait for an album grid
 * of a given size, and run one full upload up to its progress dialog. Tests change Server user
 * fields and the "momo.server" system property, and put the token and the property back in finally
 * blocks.
 */
package making.mf.com.momo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import io.rong.imlib.model.UserInfo;
import making.mf.com.build.prefs.PrefsHelper;
import making.mf.com.momo.acts.ChatActivity;
import making.mf.com.momo.acts.MomoAct;
import making.mf.com.momo.acts.PageActivity;
import making.mf.com.momo.acts.PayActivity;
import making.mf.com.momo.acts.PhotoActivity;
import making.mf.com.momo.acts.RecentActivity;
import making.mf.com.momo.fragment.user.ScanFragment;
import server.Server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageJobsTest extends AppRun {

    /**
     * Logs in with this phone and the shared password, takes the resulting MomoAct and taps the me
     * menu. It returns once tv_status_pic exists, so callers can tap the me tab's status entries
     * right away.
     */
    static MomoAct meTab(String phone) {
        MomoAct main = next(loginFromStart(phone, "seed123"), MomoAct.class);
        main.findViewById(R.id.menu_me_id).performClick();
        waitFor(() -> main.findViewById(R.id.tv_status_pic) != null);
        return main;
    }

    /**
     * Reads texts from the whole decor view, so assertions can match titles and labels anywhere on
     * the activity.
     */
    static String shown(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The user's post URLs as the server lists them, newest first. */
    static List<String> posts(String uid) throws Exception {
        // Asks the local server for the topic list directly, sending the token the Server holds
        // for this uid, so the expected list does not depend on the app.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/api/v1/topic/user/list/" + uid).openConnection();
        c.setRequestProperty("Authorization", Server.findUser(uid).token);
        List<String> urls = new ArrayList<>();
        try (InputStream in = c.getInputStream()) {
            // Each element of "list" must carry a "url" string; the server's order is kept, so
            // get(0) is the newest post.
            for (JsonElement e : JsonParser.parseReader(new InputStreamReader(in, "UTF-8")).getAsJsonObject().getAsJsonArray("list"))
                urls.add(e.getAsJsonObject().get("url").getAsString());
        }
        return urls;
    }

    /**
     * The condition needs the grid to exist and to hold exactly count child views; a count the
     * layout never reaches keeps the wait going.
     */
    static RecyclerView album(PageActivity page, int count) {
        waitFor(() -> page.findViewById(R.id.rv_album_list) != null
                && ((RecyclerView) page.findViewById(R.id.rv_album_list)).getChildCount() == count);
        return (RecyclerView) page.findViewById(R.id.rv_album_list);
    }

    /**
     * Gives "" when no dialog was shown or the latest one was closed, so contains() checks fail
     * instead of throwing.
     */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? texts(d.getWindow().getDecorView()) : "";
    }

    /** The own album's upload button, the popup's gallery choice, the file picked, the publish dialog confirmed: its progress. */
    static Dialog upload(PageActivity page, File file, RecyclerView grid) {
        // The tile count before the pick; picking must add exactly one tile before publishing is
        // confirmed.
        int shown = grid.getAdapter().getItemCount();
        page.findViewById(R.id.tv_title_save).performClick();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // The popup is the newest window on screen, and btn_2 on it is the gallery choice.
        windows.get(windows.size() - 1).findViewById(R.id.btn_2).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        // The pick must use request code 3025; the result then comes back to the page as if the
        // picker had returned this file's Uri.
        assertEquals(3025, pick.requestCode);
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> dialogText().contains("发布照片"));
        assertEquals(shown + 1, grid.getAdapter().getItemCount());
        // A file named "gone…" is deleted after the pick but before confirmation, so the upload
        // that follows finds no file.
        if (file.getName().startsWith("gone")) file.delete();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The returned dialog is the progress shown after confirming; callers wait for it to close
        // to know the upload ended, whether it succeeded or failed.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void profileFromHomeCard() {
        MomoAct main = next(loginFromStart("13800000107", "seed123"), MomoAct.class);
        RecyclerView cards = (RecyclerView) main.findViewById(R.id.rv_main_list);
        waitFor(() -> cards.getChildCount() > 0);
        // The expected user is looked up by the name the first card shows, so every check below
        // compares against that same record.
        Server.User u = Server.findUser(((TextView) cards.getChildAt(0).findViewById(R.id.tv_card_name)).getText().toString());
        cards.getChildAt(0).performClick();
        PageActivity page = open(main, PageActivity.class);
        TextView info = (TextView) page.findViewById(R.id.tv_page_info);
        // Both the info text and the photos row must be in place, because the page fills in after
        // loading.
        waitFor(() -> info.getText().length() > 0 && page.findViewById(R.id.ll_page_photos).isShown());
        // The expected text is built field by field from the server record, so any change to
        // labels, order or the "cm" suffix fails here.
        assertEquals("ID：" + u.id + "\n年龄：" + u.age + "\n城市：" + u.city + "\n职业：" + u.work + "\n身高：" + u.height + "cm",
                info.getText().toString());
        // For this viewer the phone and WeChat fields show the VIP-only notice instead of values.
        assertEquals("个性签名：" + u.interest + "\n手机：仅对VIP用户开放\n微信：仅对VIP用户开放",
                ((TextView) page.findViewById(R.id.tv_page_info_1)).getText().toString());
        assertTrue(shown(page).contains(u.name));
        assertFalse(page.findViewById(R.id.tv_page_nophoto).isShown());

        page.findViewById(R.id.iv_page_chat).performClick();
        Intent chat = shadowOf(page).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat intent carries the profile user's id inside a UserInfo parcelable under
        // "UserInfo".
        assertEquals(u.id, ((UserInfo) chat.getParcelableExtra("UserInfo")).getUserId());

        page.findViewById(R.id.ll_page_photos).performClick();
        // The album holds one tile per topic, so topic_num serves as both the expected child count
        // and the adapter size.
        assertEquals(u.topic_num, album(page, u.topic_num).getAdapter().getItemCount());
    }

    @Test
    public void albumUploadPostsTopic() throws Exception {
        Server.User me = Server.findUser("2000102");
        me.auth_status = 5; // the backend lets this user upload
        // The baseline topic count: each failed upload below must leave it unchanged, and the
        // single successful one adds one.
        int before = me.topic_num;
        MomoAct main = meTab("13800000102");
        main.findViewById(R.id.tv_status_pic).performClick();
        PageActivity page = open(main, PageActivity.class);
        RecyclerView grid = album(page, before);
        assertTrue(shown(page).contains("我的照片"));

        // With camera and storage already granted, the gallery path runs without a permission
        // prompt.
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = File.createTempFile("pick", ".png");
        // A 40x30 PNG with one red pixel; its bytes are kept to compare with what the file host
        // serves back.
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        img.setRGB(5, 5, 0xFF0000);
        ImageIO.write(img, "png", photo);
        photo.deleteOnExit();
        byte[] bytes = Files.readAllBytes(photo.toPath());

        // the picked file is gone when the upload starts: the upload fails and nothing is posted
        File gone = File.createTempFile("gone", ".png");
        Files.write(gone.toPath(), bytes);
        Dialog progress = upload(page, gone, grid);
        waitFor(() -> !progress.isShowing());
        // The failed upload must not add a topic on the server.
        assertEquals(before, me.topic_num);

        upload(page, photo, grid);
        // Success is judged by the toast and by the server's topic count, not by the grid.
        waitFor(() -> "照片发布成功".equals(toast()));
        assertEquals(before + 1, me.topic_num);
        String url = posts(me.id).get(0);
        // The new post is first in the server list, and its URL begins with the file host prefix,
        // then "2000102p".
        assertTrue(url, url.startsWith("http://files.example/2000102p"));
        // The hosted file must match the picked file byte for byte.
        assertArrayEquals(bytes, fetch(url));

        // publishing fails offline, then the server turns it down: the progress closes each time
        String server = System.getProperty("momo.server");
        System.setProperty("momo.server", "http://127.0.0.1:1");
        try {
            Dialog offline = upload(page, photo, grid);
            waitFor(() -> !offline.isShowing());
        } finally {
            System.setProperty("momo.server", server);
        }
        // The real token is kept and put back in finally, so later tests still log in as this
        // user.
        String token = me.token;
        me.token = "expired"; // the server no longer knows the session
        try {
            Dialog refused = upload(page, photo, grid);
            waitFor(() -> !refused.isShowing());
            // When the server refuses the session, the app shows a login prompt as a toast.
            assertEquals("请先登录", toast());
        } finally {
            me.token = token;
        }
        // Neither failed publish adds a topic: the count still reflects only the one success.
        assertEquals(before + 1, me.topic_num);
    }

    @Test
    public void albumGates() {
        // This user's album shows 2 tiles. Without verification the upload button opens the
        // verification dialog instead of the picker.
        MomoAct main = meTab("13800000101");
        main.findViewById(R.id.tv_status_pic).performClick();
        PageActivity page = open(main, PageActivity.class);
        RecyclerView grid = album(page, 2);
        page.findViewById(R.id.tv_title_save).performClick();
        assertTrue(dialogText().contains("完成认证的用户才能上传照片，请先认证"));
        ShadowDialog.getLatestDialog().dismiss();

        // Tapping the second tile shows the verification dialog; the loop drains every started
        // activity and checks that none is PhotoActivity.
        grid.getChildAt(1).performClick();
        assertTrue(dialogText().contains("完成认证任务无限制浏览用户动态！"));
        Intent i;
        while ((i = shadowOf(page).getNextStartedActivity()) != null)
            assertNotEquals(PhotoActivity.class.getName(), i.getComponent().getClassName());
    }

    @Test
    public void myPostsList() throws Exception {
        MomoAct main = meTab("13800000103");
        // The status view entry opens the posts list, and its row count must equal the server's
        // post count for 2000103.
        main.findViewById(R.id.tv_status_view).performClick();
        PageActivity page = open(main, PageActivity.class);
        ListView list = (ListView) page.findViewById(R.id.lv_friend_list);
        List<String> posts = posts("2000103");
        waitFor(() -> list.getAdapter().getCount() == posts.size());
        assertTrue(shown(page).contains("我的动态"));
        // The first row passes the newest post's URL on under "Flag_Imageurl".
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(posts.get(0), shadowOf(page).getNextStartedActivity().getStringExtra("Flag_Imageurl"));
    }

    @Test
    public void photoViewerShowsPicture() throws Exception {
        MomoAct main = meTab("13800000105");
        // The newest post's URL, which the single album tile below must pass on to the viewer.
        String url = posts("2000105").get(0);
        main.findViewById(R.id.tv_status_pic).performClick();
        PageActivity page = open(main, PageActivity.class);
        album(page, 1).getChildAt(0).performClick();
        // A real PhotoActivity is built through its full lifecycle from the intent returned by
        // opened(page, PhotoActivity.class).
        ActivityController<PhotoActivity> controller =
                Robolectric.buildActivity(PhotoActivity.class, opened(page, PhotoActivity.class)).setup();
        PhotoActivity viewer = controller.get();
        assertEquals(url, viewer.getIntent().getStringExtra("Flag_Imageurl"));
        ImageView photo = (ImageView) viewer.findViewById(R.id.pv_info_scan);
        waitFor(() -> photo.getDrawable() != null);

        controller.recreate(); // as a rotation does: the viewer the system restores shows the photo too
        // After recreation the image is looked up in each ScanFragment, because the restored
        // activity's fragments hold new views.
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof ScanFragment) {
                ImageView restored = (ImageView) f.getView().findViewById(R.id.pv_info_scan);
                waitFor(() -> restored.getDrawable() != null);
            }
        }
        controller.get().findViewById(R.id.iv_scan_back).performClick();
        // The back button finishes the viewer.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void recentVisitorsVipGate() {
        // For this user the VIP panel shows and the visitor list stays hidden.
        MomoAct main = meTab("13800000108");
        main.findViewById(R.id.tv_status_recent).performClick();
        RecentActivity recent = open(main, RecentActivity.class);
        waitFor(() -> recent.findViewById(R.id.sv_recent_vip) != null && recent.findViewById(R.id.sv_recent_vip).isShown());
        assertFalse(recent.findViewById(R.id.rv_recent_list).isShown());
        recent.findViewById(R.id.tv_recent_btn0).performClick();
        Intent pay = shadowOf(recent).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        // The pay page is told its origin through "from" set to "recentact".
        assertEquals("recentact", pay.getStringExtra("from"));
    }

    @Test
    public void recentVisitorsListForVerified() {
        Server.findUser("2000104").auth_status = 2; // verified by the backend
        MomoAct main = meTab("13800000104");
        // the second visit, within ten minutes, shows the stored list; the third, later, the same users fetched anew, once each
        for (int visit = 0; visit < 3; visit++) {
            if (visit == 2) PrefsHelper.putLong(main, "RecentMark", 0); // the last load is over ten minutes old
            main.findViewById(R.id.tv_status_recent).performClick();
            RecentActivity recent = open(main, RecentActivity.class);
            RecyclerView list = (RecyclerView) recent.findViewById(R.id.rv_recent_list);
            // Each visit must show exactly the two visitors; on the third visit, a count of 2 also
            // shows that the refetch adds no duplicate rows.
            waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
            assertTrue(shown(recent).contains("周子轩"));
            assertTrue(shown(recent).contains("吴浩然"));
            list.getChildAt(0).performClick();
            assertEquals(PageActivity.class.getName(), shadowOf(recent).getNextStartedActivity().getComponent().getClassName());
            // The activity is finished so that each pass opens a fresh RecentActivity.
            recent.finish();
        }
    }
}
