/*
 * Exercises the main screen after sign-in: tab switching and the unread badge, the home key and
 * logout, the home feed with its welcome dialog and VIP gate, the guide pages, the message list,
 * topics, and the me tab with image uploads. Incoming chat is injected through receive, which
 * builds a Rong text message and passes it to ImManager's saveAndDispatch, so badges and lists
 * react to it. Views inside fragments are reached through the recursive fragment lookup, and
 * RecyclerView items through item, which lays the list out first. Tests that change server records
 * or system properties mostly restore them in finally blocks.
 */
package making.mf.com.momo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;
import making.mf.com.build.core.ImManager;
import making.mf.com.build.core.UserSession;
import making.mf.com.momo.acts.*;
import making.mf.com.momo.adapter.GuidePagerAdapter;
import making.mf.com.momo.chat.NewsFragment;
import making.mf.com.momo.fragment.feed.FirstPageFragment;
import making.mf.com.momo.fragment.feed.SuggestGridFragment;
import making.mf.com.momo.fragment.feed.TopicFragment;
import making.mf.com.momo.fragment.user.UserInfoFragment;
import making.mf.com.momo.sers.NotiService;
import server.Server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen and its four tabs, each reached from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest extends AppRun {

    /** A new process starts with the IM client offline and no profile loaded. */
    @Before
    public void freshProcess() {
        // Logging the IM client out and clearing the reload flag resets singletons that outlive
        // each test, so no connection or pending profile reload carries into the next one.
        RongIMClient.getInstance().logout();
        UserSession.getInstance().setReloadRequired(false);
    }

    /** A text from another user arriving for the logged-in one, saved and dispatched as IMService does. */
    static void receive(String fromId, String name, String text) {
        // The sender goes both into the extra JSON and onto the content, the two places this
        // message carries who sent it.
        UserInfo from = new UserInfo(fromId, name, null);
        TextMessage content = TextMessage.obtain(text);
        content.setExtra(ImManager.getInstance().getExtraJson(from));
        content.setUserInfo(from);
        Message message = Message.obtain(fromId, Conversation.ConversationType.PRIVATE, content);
        // Stamped with the current time, the moment the row texts in these tests expect.
        message.setReceivedTime(System.currentTimeMillis());
        ImManager.getInstance().saveAndDispatch(message);
    }

    /**
     * Builds a fresh row view from the adapter with no view to reuse and returns its visible text,
     * so it reflects current data even for rows not on screen.
     */
    static String rowText(ListView list, int i) {
        return seen(list.getAdapter().getView(i, null, list));
    }

    /**
     * Measures and lays out the list first so the holder for this position is bound;
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, and the
     * itemView access would then throw.
     */
    static View item(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (f != null && f.getClass() == type) return (T) f;
            T inner = f == null ? null : fragment(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    /**
     * Throws NullPointerException when the fragment is absent or its view not yet created, which
     * is why some tests first wait for getView.
     */
    static View view(MomoAct main, Class<? extends Fragment> type, int id) {
        return fragment(main.getSupportFragmentManager(), type).getView().findViewById(id);
    }

    /**
     * Checks the tab buttons against the pager, the unread badge at 1 and at its cap, that volume
     * keys pass through, and that back must be pressed twice to leave.
     */
    @Test
    public void tabsSwitchBadgeCountsAndBackTwiceLeaves() {
        MomoAct main = mainAs("13800000108");
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        int[] tabs = {R.id.menu_letter_id, R.id.menu_dynamics_id, R.id.menu_me_id, R.id.menu_city_id};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            // The expected page is (i + 1) % 4: letters go to 1, dynamics 2, me 3, and city wraps
            // to 0.
            assertEquals((i + 1) % 4, pager.getCurrentItem());
        }
        TextView badge = (TextView) main.findViewById(R.id.tvMsgCount);
        assertEquals(View.GONE, badge.getVisibility());
        receive("2000104", "刘梦洁", "在吗");
        waitFor(() -> badge.isShown() && "1".equals(badge.getText().toString()));
        // Ninety-nine more messages make 100 unread, above 99, so the badge text is capped at 99+.
        for (int i = 0; i < 99; i++) receive("2000104", "刘梦洁", "在吗" + i);
        waitFor(() -> "99+".equals(badge.getText().toString()));

        // dispatchKeyEvent returning false means the activity did not consume the key.
        assertFalse("volume keys are left to the system", main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // The first back press only shows a hint and keeps the activity; the second, straight
        // after, finishes it.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", toast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    /**
     * Sends the system broadcast a home press produces, which must drop the IM connection; then a
     * logout reply from the settings screen must open login and finish the main screen.
     */
    @Test
    public void homeKeyLogsImOutAndLogoutResultReturnsToLogin() {
        MomoAct main = mainAs("13800000108");
        main.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        waitFor(() -> !ImManager.getInstance().isConnected());

        main.findViewById(R.id.tv_status_set).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SetInfoActivity.class.getName(), settings.intent.getComponent().getClassName());
        // Result code 1 with action ActionLogout is the reply handled here as a logout.
        shadowOf(main).receiveResult(settings.intent, 1, new Intent("ActionLogout"));
        opened(main, LoginActivity.class);
        assertTrue(main.isFinishing());
    }

    /**
     * Runs the notice-config fetch by hand so the home feed opens with its welcome dialog, then
     * checks the dialog's names, the first feed card and what it opens, the VIP gate, and a card
     * in the suggestion grid.
     */
    @Test
    public void homeFeedWelcomeDialogCardsGridAndVip() {
        LoginActivity login = loginFromStart("13800000107", "seed123");
        Intent config; // the notice config the splash asked NotiService for, run as a device would
        // Skips queued service intents until the config request; if none was queued, config
        // becomes null and the loop stops with a NullPointerException.
        do config = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!"Action_Config".equals(config.getStringExtra("action")));
        // Starts the intent service directly so the config is fetched here, as the service on a
        // device would.
        Robolectric.buildIntentService(NotiService.class, config).create().startCommand(0, 1);
        waitFor(() -> UserSession.getInstance().getNoticeConfig(login) != null);
        MomoAct main = next(login, MomoAct.class);

        Dialog welcome = dialogShowing("今日为你推荐");
        String names = seen(welcome.getWindow().getDecorView());
        for (String name : new String[]{"林晓雨", "陈思琪", "王雅婷"}) assertTrue(names, names.contains(name));
        welcome.findViewById(R.id.tv_welcome_ok).performClick();
        assertFalse(welcome.isShowing());

        RecyclerView feed = (RecyclerView) view(main, FirstPageFragment.class, R.id.rv_main_list);
        // The first card's text joins the name, age with height, and the profile line.
        assertTrue(seen(item(feed, 0)).startsWith("林晓雨\n24岁  165cm\n喜欢旅行和烘焙"));
        item(feed, 0).performClick();
        // The card hands the profile page the id, name and portrait address as a string list.
        assertEquals(Arrays.asList("2000101", "林晓雨", "http://files.example/p63016401a"),
                opened(main, PageActivity.class).getStringArrayListExtra("Data_Info"));

        view(main, FirstPageFragment.class, R.id.iv_btn_hiall).performClick();
        dialogShowing("开通VIP即可无限畅聊").dismiss();

        // Tapping the title_tv_1 tab is expected to leave title_tv_0 selected and the suggestion
        // grid showing.
        main.findViewById(R.id.title_tv_1).performClick();
        assertTrue(main.findViewById(R.id.title_tv_0).isSelected());
        RecyclerView grid = (RecyclerView) view(main, SuggestGridFragment.class, R.id.rv_main_list);
        // The grid loads asynchronously; at least two items are needed before position 1 is read.
        waitFor(() -> grid.getAdapter().getItemCount() > 1);
        assertEquals("陈思琪\n26岁\n", seen(item(grid, 1)));
        item(grid, 1).findViewById(R.id.iv_card_bg).performClick();
        assertEquals("2000102", opened(main, PageActivity.class).getStringArrayListExtra("Data_Info").get(0));
    }

    /**
     * Keeps the intent the login used for the main screen, points the server property at closed
     * local port 1, then builds the main screen from that intent so the feed request fails; the
     * refresh spinner must still stop.
     */
    @Test
    public void homeFeedSpinnerStopsWhenTheNetworkIsDown() {
        Intent started = opened(loginFromStart("13800000104", "seed123"), MomoAct.class);
        String server = System.getProperty("momo.server");
        System.setProperty("momo.server", "http://127.0.0.1:1"); // the network is down while the feed loads
        try {
            MomoAct main = Robolectric.buildActivity(MomoAct.class, started).setup().get();
            waitFor(() -> fragment(main.getSupportFragmentManager(), FirstPageFragment.class).getView() != null);
            SwipeRefreshLayout spinner = (SwipeRefreshLayout) view(main, FirstPageFragment.class, R.id.rl_layout_news);
            waitFor(() -> !spinner.isRefreshing());
        } finally {
            System.setProperty("momo.server", server);
        }
    }

    @Test
    public void guidePageOfAUserWithoutPortraitShowsNoOtherAvatar() {
        // Making three seeded users male for the test gives the guide five pages, the last of
        // which is a user whose portrait is removed below.
        String[] menForNow = {"2000101", "2000103", "2000104"}; // the guide pages 0-2, then 周子轩 and 吴浩然
        for (String id : menForNow) Server.findUser(id).gender = 1;
        String portrait = Server.findUser("2000107").portrait;
        Server.findUser("2000107").portrait = null;
        try {
            MomoAct main = mainAs("13800000102");
            GuideActivity guide = open(main, GuideActivity.class);
            ViewPager pager = (ViewPager) guide.findViewById(R.id.vp_guide_question);
            // Pages are added asynchronously, so the count is polled until all five are present.
            waitFor(() -> pager.getAdapter().getCount() == 5);
            waitFor(() -> ((ImageView) page(pager, "林晓雨").findViewById(R.id.iv_guide_avatar_l)).getDrawable() != null);
            // Answers q0 on the current page until the pager reaches 周子轩; each answer moves the
            // pager to the next user.
            while (!"周子轩".equals(((GuidePagerAdapter) pager.getAdapter()).getUser(pager.getCurrentItem()).getName())) {
                page(pager, ((GuidePagerAdapter) pager.getAdapter()).getUser(pager.getCurrentItem()).getName())
                        .findViewById(R.id.tv_guide_q0).performClick();
            }
            // A user with no portrait must leave the other avatar empty instead of keeping the
            // image from an earlier page.
            assertNull(((ImageView) page(pager, "周子轩").findViewById(R.id.iv_guide_avatar_l)).getDrawable());
        } finally {
            // Restoring gender 0 assumes these users were not male in the seed data.
            for (String id : menForNow) Server.findUser(id).gender = 0;
            Server.findUser("2000107").portrait = portrait;
        }
    }

    /** The guide's page that shows this user. */
    static View page(ViewPager pager, String name) {
        // Only pages currently attached as ViewPager children are searched, so an off-screen page
        // gives null; the match is on the start of the page's visible text.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (seen(pager.getChildAt(i)).startsWith(name)) return pager.getChildAt(i);
        }
        return null;
    }

    /**
     * Greets each guide page with prompt q1 until the guide closes itself, records the row text
     * each greeting should produce, then destroys the guide and checks the message list still
     * updates.
     */
    @Test
    public void guideGreetsRecommendedMenAndListStaysLive() {
        MomoAct main = mainAs("13800000102");
        ActivityController<GuideActivity> controller =
                Robolectric.buildActivity(GuideActivity.class, opened(main, GuideActivity.class)).setup();
        GuideActivity guide = controller.get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.vp_guide_question);
        waitFor(() -> pager.getAdapter().getCount() > 0);
        GuidePagerAdapter users = (GuidePagerAdapter) pager.getAdapter();
        List<String> greetings = new ArrayList<>();
        while (!guide.isFinishing()) {
            String name = users.getUser(pager.getCurrentItem()).getName();
            View page = null;
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (seen(pager.getChildAt(i)).startsWith(name)) page = pager.getChildAt(i);
            }
            TextView prompt = (TextView) page.findViewById(R.id.tv_guide_q1);
            // The expected row text is the name, the just-now time label and the prompt text, in
            // the order rowText reads them.
            greetings.add(name + "\n刚刚\n" + prompt.getText());
            prompt.performClick();
        }
        // The guide shows two users for this account before it finishes.
        assertEquals(2, greetings.size());
        // The guide goes through its full teardown before the next message, so the update below
        // cannot depend on the guide being alive.
        controller.pause().stop().destroy();

        ListView list = (ListView) view(main, NewsFragment.class, R.id.lv_news_list);
        for (String greeting : greetings) waitFor(() -> row(list, greeting) >= 0);
        // the message list keeps receiving after the guide has closed
        receive("2000107", "周子轩", "你好，很高兴认识你");
        TextView badge = (TextView) main.findViewById(R.id.tvMsgCount);
        waitFor(() -> badge.isShown() && "1".equals(badge.getText().toString()));
        assertEquals("周子轩\n刚刚\n你好，很高兴认识你\n1\n", rowText(list, row(list, "周子轩")));
    }

    @Test
    public void messagesListUnreadAndOpeningClearsIt() {
        MomoAct main = mainAs("13800000108");
        main.findViewById(R.id.menu_letter_id).performClick();
        receive("2000105", "张静怡", "今天好热");
        receive("2000105", "张静怡", "你在做什么");
        ListView list = (ListView) view(main, NewsFragment.class, R.id.lv_news_list);
        // Two messages from one sender make a single row with the latest text and an unread count
        // of 2.
        waitFor(() -> row(list, "张静怡\n刚刚\n你在做什么\n2\n") >= 0);
        TextView badge = (TextView) main.findViewById(R.id.tvMsgCount);
        assertEquals("2", badge.getText().toString());

        int r = row(list, "张静怡");
        // The row view comes straight from the adapter and is clicked by position, so it works
        // whether or not the row is on screen.
        list.performItemClick(list.getAdapter().getView(r, null, list), r, 0);
        ChatActivity chat = next(main, ChatActivity.class);
        assertTrue(seen(chat.getWindow().getDecorView()).contains("你在做什么"));
        waitFor(() -> badge.getVisibility() == View.GONE);
        // After the chat is opened the row ends after the message, with no unread count line.
        assertEquals("张静怡\n刚刚\n你在做什么\n", rowText(list, r));
    }

    @Test
    public void topicsPraiseTogglesAndPhotoOpensViewer() {
        // Marking her verification as approved lets the photo open, unlike the unverified case
        // tested below.
        Server.findUser("2000106").auth_status = 2; // her verification was approved
        MomoAct main = mainAs("13800000106");
        main.findViewById(R.id.menu_dynamics_id).performClick();
        RecyclerView topics = (RecyclerView) view(main, TopicFragment.class, R.id.rv_main_list);
        waitFor(() -> topics.getAdapter().getItemCount() > 0);
        assertTrue(seen(item(topics, 0)).startsWith("林晓雨\n24岁\n165cm\n"));
        assertFalse(praise(topics).isSelected());
        praise(topics).performClick();
        waitFor(() -> praise(topics).isSelected());
        // The count after praising is read back so unpraising can be checked to lower it by
        // exactly one, e.g. 5 then 4.
        int praised = Integer.parseInt(praise(topics).getText().toString());
        praise(topics).performClick();
        waitFor(() -> !praise(topics).isSelected());
        assertEquals("" + (praised - 1), praise(topics).getText());

        item(topics, 0).findViewById(R.id.iv_news_photo).performClick();
        assertEquals("http://files.example/t63016506a", opened(main, PhotoActivity.class).getStringExtra("Flag_Imageurl"));
    }

    /**
     * Looks the praise view up afresh on every call, since a rebind after a change can replace the
     * item's view.
     */
    static TextView praise(RecyclerView topics) {
        return (TextView) item(topics, 0).findViewById(R.id.tv_news_praise);
    }

    /**
     * An unverified user is stopped by a verification dialog both when greeting everyone and when
     * opening a topic photo, and the photo viewer must not start.
     */
    @Test
    public void unverifiedUserMeetsTheVerificationGates() {
        MomoAct main = mainAs("13800000104");
        View hiAll = view(main, FirstPageFragment.class, R.id.iv_btn_hiall);
        waitFor(hiAll::isShown);
        hiAll.performClick();
        dialogShowing("完成认证任务无限给男神打招呼！").dismiss();

        main.findViewById(R.id.menu_dynamics_id).performClick();
        RecyclerView topics = (RecyclerView) view(main, TopicFragment.class, R.id.rv_main_list);
        waitFor(() -> topics.getAdapter().getItemCount() > 0);
        // Clears earlier intents so the loop below sees only what the photo tap started.
        shadowOf(main).clearNextStartedActivities();
        item(topics, 0).findViewById(R.id.iv_news_photo).performClick();
        dialogShowing("完成认证任务无限制浏览用户动态");
        Intent i;
        // Drains every started activity and requires that none is the photo viewer.
        while ((i = shadowOf(main).getNextStartedActivity()) != null) {
            assertNotEquals(PhotoActivity.class.getName(), i.getComponent().getClassName());
        }
    }

    /**
     * Checks the me tab's own data, then that two failed avatar uploads, an empty file and then a
     * one-byte file with the server stopped, leave no unuploaded address as the portrait after a
     * background change, and that later successful uploads set portrait and background on the
     * server separately.
     */
    @Test
    public void meTabShowsOwnDataAndChangesAvatarAndBackground() throws Exception {
        MomoAct main = mainAs("13800000103");
        main.findViewById(R.id.menu_me_id).performClick();
        View me = fragment(main.getSupportFragmentManager(), UserInfoFragment.class).getView();
        waitFor(() -> seen(me).contains("ID:2000103"));
        assertTrue(seen(me), seen(me).startsWith("王雅婷\nID:2000103\n1\n照片\n0\n动态\n0\n余额\n认证任务\n提现\n"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // an avatar whose upload fails (an empty file), then a new background: the avatar shown
        // keeps no address of a file that was never uploaded
        File empty = new File(main.getCacheDir(), "empty.png");
        assertTrue(empty.createNewFile());
        pick(main, me.findViewById(R.id.iv_user_avatar), empty, "图片上传失败，请确认网络已连接");
        File photo = new File(main.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) { out.write('p'); }
        Server.stop(); // the network is down
        try {
            pick(main, me.findViewById(R.id.iv_user_avatar), photo, "图片上传失败，请确认网络已连接");
        } finally {
            // The server is started again on port 80 for the remaining uploads.
            Server.start(80);
        }
        pick(main, me.findViewById(R.id.iv_user_bg), 0xFF9C27B0);
        String shown = UserSession.getInstance().getUser().getPortrait();
        // This prefix is the form of this user's uploaded files, as the successful upload below
        // asserts.
        assertFalse(shown, shown.startsWith("http://files.example/2000103u"));

        pick(main, me.findViewById(R.id.iv_user_avatar), 0xFF2196F3);
        String portrait = Server.findUser("2000103").portrait;
        assertTrue(portrait, portrait.startsWith("http://files.example/2000103u"));
        assertEquals(portrait, UserSession.getInstance().getUser().getPortrait());
        pick(main, me.findViewById(R.id.iv_user_bg), 0xFF4CAF50);
        // A later background upload must leave the portrait on the server unchanged.
        assertEquals(portrait, Server.findUser("2000103").portrait);
        assertTrue(Server.findUser("2000103").background.startsWith("http://files.example/2000103u"));
    }

    /** Taps the image, picks "gallery" in the popup and returns a small photo from it. */
    static void pick(MomoAct main, View target, int color) throws Exception {
        // The color is part of the file name, so each color gets its own file; eraseColor fills
        // all 8x8 pixels with it.
        File file = new File(main.getCacheDir(), "photo" + color + ".png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pick(main, target, file, "修改成功");
    }

    /** Taps the image, picks "gallery" in the popup and returns this file from it, then waits for the toast. */
    static void pick(MomoAct main, View target, File file, String toast) {
        // Reset first so the wait below cannot match a toast left by an earlier pick with the same
        // text.
        ShadowToast.reset();
        target.performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_2).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> toast.equals(toast()));
    }

    /**
     * Each button on the me tab must be visible and open its own page, while the gift-0 label
     * stays hidden for this user.
     */
    @Test
    public void meTabButtonsOpenTheirPages() {
        MomoAct main = mainAs("13800000107");
        main.findViewById(R.id.menu_me_id).performClick();
        View me = fragment(main.getSupportFragmentManager(), UserInfoFragment.class).getView();
        waitFor(() -> seen(me).contains("ID:2000107"));
        assertFalse(me.findViewById(R.id.tv_status_gift_0).isShown());
        Object[][] buttons = {{R.id.tv_status_pic, PageActivity.class}, {R.id.tv_status_view, PageActivity.class},
                {R.id.tv_status_auth, InfoTaskActivity.class}, {R.id.tv_status_check, PayActivity.class},
                {R.id.tv_status_gift, WithdrawActivity.class}, {R.id.tv_status_recent, RecentActivity.class},
                {R.id.tv_status_safe, InfoSafeActivity.class}, {R.id.tv_status_set, SetInfoActivity.class}};
        for (Object[] button : buttons) {
            View v = me.findViewById((Integer) button[0]);
            assertTrue(v.isShown());
            // Clears queued intents before each click so the page checked is the one this button
            // opened.
            shadowOf(main).clearNextStartedActivities();
            v.performClick();
            opened(main, (Class<?>) button[1]);
        }
    }
}
