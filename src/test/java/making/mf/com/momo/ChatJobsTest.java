/*
 * Robolectric tests that drive the app from SplashActivity through login into chat, the message
 * list, payment and the call screen, as a device would. Each test keeps its own activity stack in
 * two lists: show adds a started and resumed controller to shown, follow opens the activity the
 * current one started and then stops the one below, and close brings back the newest stopped
 * screen before destroying the finished one. Services are run by taking the intent the app itself
 * started and building the service from it. Results are read from freshly built list rows, from
 * the IM's stored history, and from the Server replacement's user records and file host.
 */
package making.mf.com.momo;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.*;
import android.widget.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;
import io.rong.message.InformationNotificationMessage;
import making.mf.com.build.core.ImManager;
import making.mf.com.build.core.UserSession;
import making.mf.com.build.prefs.PrefsHelper;
import making.mf.com.momo.acts.*;
import making.mf.com.momo.fragment.feed.TopicFragment;
import making.mf.com.momo.help.PhoneBindFragment;
import making.mf.com.momo.sers.*;
import server.Server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Chat and the IM services, from the app's start. Screens come and go as on a device (the one below is stopped). */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest extends AppRun {
    /**
     * shown holds the controllers of resumed screens in the order they came up; stopped holds
     * paused and stopped screens that are still alive, its last entry being the one close resumes.
     * hide and comeBack move a controller from one list to the other, so a screen is in at most
     * one list at a time.
     */
    private final List<ActivityController<?>> shown = new ArrayList<>(), stopped = new ArrayList<>();
    /**
     * Set on every poll of login's wait; the notice-config test compares it with the file the
     * backend serves.
     */
    private String configSaved; // the notice config as NotiService saved it at the start

    @Test
    public void textEmojiPhotoAndVoiceAreSentShownAndKeptInHistory() throws Exception {
        Server.findUser("2000105").auth_status = 2; // a verified woman: the code lets her chat freely
        MomoAct main = login("13800000105");
        ChatActivity chat = chatFromTopics(main, "林晓雨");
        ListView msgs = chat.findViewById(R.id.lv_chat_list);
        TextView input = chat.findViewById(R.id.et_keyboard_content);
        input.setText("你好");
        chat.findViewById(R.id.iv_keyboard_emoji).performClick();
        idle(1);
        // The first GridView found under the emoji pager is its first page; clicking position 0
        // must put 😀 into the input, as the next line checks.
        find(chat.findViewById(R.id.vp_keyboard_emoji), GridView.class).performItemClick(null, 0, 0);
        assertTrue(input.getText().toString().contains("😀"));
        // onKeyDown returns true when the back key was used to close the panel rather than leave
        // the screen.
        assertTrue("back closes the emoji panel", chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, chat.findViewById(R.id.rl_keyboard_emoji).getVisibility());
        chat.findViewById(R.id.iv_keyboard_send).performClick();
        waitFor(() -> row(msgs, "😀") >= 0);
        // The text is looked up in the IM's stored conversation with 1000010, while the photo
        // below is looked up under 2000101.
        assertTrue("sent through the IM to a member's channel", history("1000010").stream().anyMatch(m ->
                m.getContent() instanceof io.rong.message.TextMessage && ((io.rong.message.TextMessage) m.getContent()).getContent().contains("😀")));

        // Granted before the media and voice buttons are used, so the app's permission checks for
        // camera, audio and storage pass in the simulator.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult pick = photoPicker(chat);
        File photo = jpeg(chat, "beach.jpg");
        // The picker's request is answered as a gallery would answer it: OK, with the photo file's
        // Uri as data.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(() -> imageSent("2000101") != null);
        assertArrayEquals("the photo is uploaded and served back", Files.readAllBytes(photo.toPath()),
                fetch(imageSent("2000101").getRemoteUri().toString()));
        // Done when some row shows the picture and no row still shows the upload progress view.
        waitFor(() -> rowWith(msgs, R.id.iv_chat_pic) >= 0 && rowWith(msgs, R.id.iv_chat_pgb) < 0);

        chat.findViewById(R.id.iv_keyboard_voice).performClick();
        View voice = chat.findViewById(R.id.ab_keyboard_voice);
        int clipsBefore = rowsWith(msgs, R.id.iv_chat_voice).size();
        // Two clips are recorded. Each press is held for three simulated seconds between down and
        // up, the events timed t and t + 3000; with no voice rows before, the count must then
        // reach 1 and then 2.
        for (int clips = 1; clips <= 2; clips++) {
            long t = SystemClock.uptimeMillis();
            voice.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            idle(3);
            voice.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, 10, 10, 0));
            // Copied into its own local so the lambda can use it.
            int n = clipsBefore + clips;
            waitFor(() -> rowsWith(msgs, R.id.iv_chat_voice).size() == n);
        }

        chat.findViewById(R.id.iv_chat_back).performClick(); // history: leave, come back through the message list
        close(chat);
        main.findViewById(R.id.menu_letter_id).performClick();
        ListView news = main.findViewById(R.id.lv_news_list);
        // seen joins each visible text with a newline, so the name, the time and the [语音] preview
        // must follow one another in that row.
        waitFor(() -> row(news, "林晓雨\n刚刚\n[语音]") >= 0);
        news.performItemClick(null, row(news, "林晓雨"), 0);
        ListView again = follow(main, ChatActivity.class).findViewById(R.id.lv_chat_list);
        waitFor(() -> row(again, "😀") >= 0 && rowWith(again, R.id.iv_chat_pic) >= 0 && rowWith(again, R.id.iv_chat_voice) >= 0);

        // Every media source reports 2000 ms long with no preparation delay, so a clip ends after
        // two seconds of looper time and idle(3) passes its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // row is the last voice row and first the first one, so after two recordings clip and
        // first belong to different messages.
        View row = again.getAdapter().getView(rowWith(again, R.id.iv_chat_voice), null, again);
        ImageView clip = row.findViewById(R.id.iv_chat_voice);
        ImageView first = again.getAdapter().getView(rowsWith(again, R.id.iv_chat_voice).get(0), null, again).findViewById(R.id.iv_chat_voice);
        first.performClick();
        idle(0);
        // A running AnimationDrawable on the clip's image is how playing is observed.
        assertTrue("the first clip plays", ((AnimationDrawable) first.getDrawable()).isRunning());
        clip.performClick();
        idle(0);
        assertTrue("the clip plays", ((AnimationDrawable) clip.getDrawable()).isRunning());
        assertFalse("in place of the first", ((AnimationDrawable) first.getDrawable()).isRunning());
        idle(3);
        assertFalse("and stops at its end", ((AnimationDrawable) clip.getDrawable()).isRunning());

        clip.performClick(); // plays; the list draws the row again (as a new message comes), then two taps: stop, play
        // Passing row as the convert view binds the same View objects again, so clip is still the
        // view inside row when it is tapped next.
        again.getAdapter().getView(rowWith(again, R.id.iv_chat_voice), row, again);
        clip.performClick();
        clip.performClick();
        idle(3); // the clip ends
        assertFalse(((AnimationDrawable) clip.getDrawable()).isRunning());
    }

    @Test
    public void aPhotoWhoseUploadFailsIsNotSentAndItsRowGoes() throws Exception {
        Server.findUser("2000105").auth_status = 2; // a verified woman: the code lets her chat freely
        ChatActivity chat = chatFromTopics(login("13800000105"), "林晓雨");
        ListView msgs = chat.findViewById(R.id.lv_chat_list);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult pick = photoPicker(chat);
        File photo = jpeg(chat, "lake.jpg");
        // The count before the attempt, so that no new remote image can be shown afterwards.
        int before = imagesSent("2000101");
        // The server is started again in finally, so later tests still have a backend even when an
        // assert here fails.
        Server.stop(); // the network is down
        try {
            shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            // one task at a time: the row shows with its progress before the upload's answer is taken
            for (int i = 0; i < 100 && rowWith(msgs, R.id.iv_chat_pgb) < 0; i++) shadowOf(Looper.getMainLooper()).runOneTask();
            assertTrue(rowWith(msgs, R.id.iv_chat_pgb) >= 0);
            // The progress view going away shows that the failed upload's answer has been handled.
            waitFor(() -> rowWith(msgs, R.id.iv_chat_pgb) < 0);
        } finally {
            Server.start(80);
        }
        // One more simulated second lets tasks queued after the failure run before the checks.
        idle(1);
        assertEquals("no image row is left", -1, rowWith(msgs, R.id.iv_chat_pic));
        assertEquals("none is sent", before, imagesSent("2000101"));
        // all walks the ListView's attached children, not freshly built rows, so a stale picture
        // still on screen would be caught.
        assertFalse("nor stays on screen", all(msgs).stream().anyMatch(v -> v.getId() == R.id.iv_chat_pic && v.isShown()));
    }

    @Test
    public void theTypingTitleEndsWithTheChatScreen() {
        MomoAct main = login("13800000108"); // a man with no lollipops
        ChatActivity chat = chatFromTopics(main, "陈思琪");
        sent(chat, "周末有空吗");
        // Each message of the conversation gets a received time three minutes back before the chat
        // is opened again.
        for (Message m : history("2000102")) m.setReceivedTime(System.currentTimeMillis() - 3 * 60 * 1000); // three minutes ago
        chat.findViewById(R.id.iv_chat_back).performClick();
        close(chat);
        ChatActivity again = chatFromTopics(main, "陈思琪");
        TextView title = again.findViewById(R.id.tv_chat_title);
        waitFor(() -> title.getText().toString().startsWith("输入中"));
        again.findViewById(R.id.iv_chat_back).performClick();
        close(again);
        // Once the chat is closed, its title must stay as it was through twenty simulated seconds,
        // checked one second at a time, so nothing goes on writing to the closed screen.
        String last = title.getText().toString();
        for (int i = 0; i < 20; i++) {
            idle(1);
            assertEquals(last, title.getText().toString());
        }
    }

    @Test
    public void leavingRightAfterTheMessageListLoadsIsSafe() {
        MomoAct main = login("13800000102");
        // hide then destroys main if the two presses finished it, or keeps it stopped otherwise.
        main.handleBackPress(); // back twice: the app exits
        main.handleBackPress();
        hide(main);
        // No login screen this time: SplashActivity must lead straight to MomoAct.
        main = follow(show(SplashActivity.class, null), MomoAct.class); // started again, the saved session goes on
        waitFor(() -> ImManager.getInstance().isConnected());
        idle(1); // the message list loads
        main.handleBackPress();
        main.handleBackPress();
        // The screen goes right after the list loaded; two more seconds let pending work run, and
        // the test passes if nothing throws.
        hide(main);
        idle(2);
    }

    @Test
    public void incomingMessageReachesListBadgeAndBackgroundNotification() {
        MomoAct main = login("13800000108"); // a man with no lollipops: IMService writes to him
        // The notice service is run only once the session reports isReloadRequired, the same point
        // the call test waits for.
        waitFor(() -> UserSession.getInstance().isReloadRequired());
        runNoti("Action_Chat");
        // The IMService intent the app started, created and given one start command (no flags,
        // start id 1).
        Robolectric.buildService(IMService.class, startedService(IMService.class, null)).create().startCommand(0, 1);
        main.findViewById(R.id.menu_letter_id).performClick();
        ListView news = main.findViewById(R.id.lv_news_list);
        TextView badge = main.findViewById(R.id.tvMsgCount);
        waitFor(() -> rowWith(news, R.id.tv_news_unread) >= 0);
        // One unread message before going to the background, two after coming back, so a second
        // one arrived meanwhile.
        assertEquals("1", badge.getText().toString());
        View first = news.getAdapter().getView(rowWith(news, R.id.tv_news_unread), null, news);
        String from = ((TextView) first.findViewById(R.id.tv_news_name)).getText().toString();

        hide(main); // to the background
        NotificationManager nm = (NotificationManager) main.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getAllNotifications().size() > 0);
        assertEquals(from + "发送了一条新消息", shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        comeBack(main);
        waitFor(() -> "2".equals(badge.getText().toString()));

        news.performItemClick(null, row(news, from), 0);
        ListView msgs = follow(main, ChatActivity.class).findViewById(R.id.lv_chat_list);
        waitFor(() -> msgs.getAdapter().getCount() >= 2);
        // Opening the conversation hides the badge.
        waitFor(() -> badge.getVisibility() == View.GONE);
    }

    @Test
    public void gatesShowTheCodesDialogsInsteadOfSending() {
        ChatActivity chat = chatFromTopics(login("13800000107"), "王雅婷"); // a man with no lollipops: one free message
        sent(chat, "第一句");
        // The buy button marks the dialog as the lollipop one.
        assertNotNull("the lollipop dialog", blocked(chat, "第二句").findViewById(R.id.iv_pay_ok));
        // Called mid-test: destroys every screen and logs out, so the next login starts fresh; at
        // the end of the test it runs again on empty lists.
        leave();
        chat = chatFromTopics(login("13800000103"), "林晓雨"); // an unverified woman
        assertTrue(seen(blocked(chat, "你好").getWindow().getDecorView()).contains("完成认证任务无限制畅聊！"));
    }

    @Test
    public void lollipopUnlocksOnePeerReportsUsageAndOthersNeedVip() {
        Server.findUser("2000107").lollipop = 2;
        try {
            MomoAct main = login("13800000107");
            ChatActivity chat = chatFromTopics(main, "陈思琪");
            sent(chat, "解锁你");
            assertEquals("已解锁无限畅聊", toast());
            assertEquals(1, UserSession.getInstance().getUsedLollipop());
            chat.onBackPressed();
            close(chat);
            runNoti("Action_Used");
            // Both changes together show the used lollipop was reported: the server's count drops
            // from 2 to 1 and the local used count returns to 0.
            waitFor(() -> Server.findUser("2000107").lollipop == 1 && UserSession.getInstance().getUsedLollipop() == 0);

            chat = chatFromTopics(main, "王雅婷");
            assertTrue(seen(blocked(chat, "你好").getWindow().getDecorView()).contains("开通VIP可解除聊天限制"));
        } finally {
            // The server's record is put back to no lollipops whatever the outcome.
            Server.findUser("2000107").lollipop = 0;
        }
    }

    @Test
    public void purchaseNoticeIsBroadcastToPayAndChatAndLinksToPhoneBind() {
        ChatActivity chat = chatFromTopics(login("13800000108"), "陈思琪");
        sent(chat, "在吗");
        blocked(chat, "还在吗").findViewById(R.id.iv_pay_ok).performClick(); // the lollipop dialog's buy button
        PayActivity pay = follow(chat, PayActivity.class);
        pay.findViewById(R.id.ll_pay_wx).performClick();
        // A null action matches the CheckService intent whatever its action.
        Intent check = startedService(CheckService.class, null);
        assertEquals("2", check.getStringExtra("Action_Pay_Type"));
        Robolectric.buildService(CheckService.class, check).create().startCommand(0, 1);

        // the IM notice the backend sends for a paid order: an information message whose extra carries the product id
        InformationNotificationMessage notice = InformationNotificationMessage.obtain("充值成功");
        notice.setExtra("{\"id\":\"1000010\",\"name\":\"在线客服\",\"avatar\":\"\",\"type\":\"2\"}");
        // Sent into conversation 2000108 with empty callbacks; the test waits on the pay screen
        // finishing instead.
        RongIMClient.getInstance().sendMessage(Message.obtain("2000108", Conversation.ConversationType.PRIVATE, notice), null, null,
                new IRongCallback.ISendMessageCallback() {
                    public void onAttached(Message m) { }
                    public void onSuccess(Message m) { }
                    public void onError(Message m, RongIMClient.ErrorCode e) { }
                });
        waitFor(pay::isFinishing);
        assertEquals("1000棒棒糖 购买成功！", toast());
        close(pay);

        ListView msgs = chat.findViewById(R.id.lv_chat_list);
        waitFor(() -> row(msgs, "恭喜您成功解锁畅聊功能") >= 0);
        TextView text = msgs.getAdapter().getView(row(msgs, "恭喜您成功解锁畅聊功能"), null, msgs).findViewById(R.id.tv_chat_noti);
        // The four characters of 手机验证 carry the ClickableSpan; its click must show a visible
        // PhoneBindFragment on the chat screen.
        int at = text.getText().toString().indexOf("手机验证");
        ((Spanned) text.getText()).getSpans(at, at + 4, ClickableSpan.class)[0].onClick(text);
        waitFor(() -> chat.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PhoneBindFragment && f.isVisible()));
    }

    @Test
    public void noticeConfigIsSavedAndTheCallItemOpensTheCallScreen() throws Exception {
        MomoAct main = login("13800000107");
        // The config the notice service saved must equal, as UTF-8 text, what the file host serves
        // at that path.
        assertEquals(new String(fetch("http://127.0.0.1/s20pew3"), "UTF-8"), configSaved);
        waitFor(() -> UserSession.getInstance().isReloadRequired());
        idle(250);
        runNoti("Action_Vedio");
        Intent[] started = new Intent[1];
        // Started through the application context rather than an activity, so the application's
        // queue is read.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(CallActivity.class.getName(), started[0].getComponent().getClassName());

        CallActivity call = show(CallActivity.class, started[0]);
        hide(main);
        assertEquals("林晓雨", ((TextView) call.findViewById(R.id.tv_call_name)).getText().toString());
        call.findViewById(R.id.tv_call_refuse).performClick();
        close(call);

        // The same intent opens a second call screen, this time to accept.
        call = show(CallActivity.class, started[0]);
        hide(main);
        call.findViewById(R.id.tv_call_sure).performClick();
        Dialog offer = showing();
        assertTrue(seen(offer.getWindow().getDecorView()).contains("充值棒棒糖才能接受Ta的视频邀请"));
        ((AlertDialog) offer).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(call.isFinishing());
        assertEquals(PayActivity.class.getName(), shadowOf(call).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- the app's start and its screens, as on a device ----

    private MomoAct login(String phone) {
        Server.setPush(0, 0, 0); // the seed's quiet hours (0..8 h) would stop the chat service at those hours
        SplashActivity splash = show(SplashActivity.class, null);
        runNoti("Action_Config");
        // Polls the saved preference until it is non-empty, keeping the last value read in
        // configSaved.
        waitFor(() -> !(configSaved = PrefsHelper.getString(splash, "NoticeConfig")).isEmpty());
        LoginActivity login = follow(splash, LoginActivity.class);
        ((TextView) login.findViewById(R.id.et_account)).setText(phone);
        ((TextView) login.findViewById(R.id.et_password)).setText("seed123");
        login.findViewById(R.id.btn_login).performClick();
        MomoAct main = follow(login, MomoAct.class);
        // Gender 1 gets the welcome dialog closed; otherwise the guide screen is opened, backed
        // out of and closed.
        if (UserSession.getInstance().getGender() == 1) { // men get the welcome dialog, women the guide
            showing().findViewById(R.id.tv_welcome_ok).performClick();
        } else {
            GuideActivity guide = follow(main, GuideActivity.class);
            guide.onBackPressed();
            close(guide);
        }
        return main;
    }

    /** From the topics tab: the chat button on a post by this user. */
    private ChatActivity chatFromTopics(MomoAct main, String name) {
        main.findViewById(R.id.menu_dynamics_id).performClick();
        Fragment topics = null;
        // The last TopicFragment in the manager is used.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof TopicFragment) topics = f;
        RecyclerView list = topics.getView().findViewById(R.id.rv_main_list);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A fresh holder of view type 0 is built and bound for each position, so posts off
            // screen are checked too; the chat button is clicked on that holder.
            RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(h, i);
            if (seen(h.itemView).contains(name)) {
                h.itemView.findViewById(R.id.tv_news_chat).performClick();
                return follow(main, ChatActivity.class);
            }
        }
        throw new AssertionError("no post by " + name);
    }

    private static ListView send(ChatActivity chat, String text) {
        ((TextView) chat.findViewById(R.id.et_keyboard_content)).setText(text);
        chat.findViewById(R.id.iv_keyboard_send).performClick();
        return chat.findViewById(R.id.lv_chat_list);
    }

    /** A text that goes through: its row shows. */
    private static void sent(ChatActivity chat, String text) {
        ListView msgs = send(chat, text);
        waitFor(() -> row(msgs, text) >= 0);
    }

    /** A text the gate stops: no row is added; the dialog shown instead. */
    private static Dialog blocked(ChatActivity chat, String text) {
        // Counted before sending, so an added row would change it.
        int before = ((ListView) chat.findViewById(R.id.lv_chat_list)).getAdapter().getCount();
        ListView msgs = send(chat, text);
        // One simulated second lets a row appear if the gate failed to stop the text.
        idle(1);
        assertEquals(before, msgs.getAdapter().getCount());
        return showing();
    }

    private <T extends Activity> T show(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        shown.add(c);
        return c.get();
    }

    /** The activity that `from` started comes up, then `from` is stopped. */
    private <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), started[0].getComponent().getClassName());
        T to = show(cls, started[0]);
        // The new screen is up before the old one is stopped, as on a device.
        hide(from);
        return to;
    }

    private void hide(Activity a) {
        ActivityController<?> c = controller(shown, a);
        // Paused then stopped; a finishing screen is destroyed at once, any other kept in stopped
        // for comeBack.
        c.pause().stop();
        shown.remove(c);
        if (a.isFinishing()) c.destroy(); else stopped.add(c);
    }

    /** A finished screen goes: the one below comes back, the finished one is destroyed. */
    private void close(Activity top) {
        // Only a finished screen may be closed. The newest stopped screen resumes first, then the
        // finished one is stopped and destroyed.
        assertTrue(top.isFinishing());
        comeBack(stopped.get(stopped.size() - 1).get());
        hide(top);
    }

    private void comeBack(Activity a) {
        ActivityController<?> c = controller(stopped, a);
        stopped.remove(c);
        // restart then resume brings a stopped screen back to the foreground and returns it to
        // shown.
        c.restart().resume();
        shown.add(c);
    }

    private static ActivityController<?> controller(List<ActivityController<?>> in, Activity a) {
        // Matched by identity against the controller's activity.
        for (ActivityController<?> c : in) if (c.get() == a) return c;
        throw new AssertionError(a + " is not there");
    }

    @After
    public void leave() {
        // Resumed screens go newest first, each paused, stopped and destroyed; stopped ones need
        // only destroy.
        for (int i = shown.size() - 1; i >= 0; i--) shown.get(i).pause().stop().destroy();
        for (ActivityController<?> c : stopped) c.destroy();
        shown.clear();
        stopped.clear();
        if (UserSession.getInstance().getUser() != null) { // the session ends as the app's logout ends it
            UserSession.getInstance().clearUser(RuntimeEnvironment.getApplication());
        }
    }

    /** Runs, as a device would, the NotiService intent the app started with this action. */
    private static void runNoti(String action) {
        // Found by its action among the services the app started, then created and given one start
        // command.
        Robolectric.buildIntentService(NotiService.class, startedService(NotiService.class, action)).create().startCommand(0, 1);
    }

    private static Intent startedService(Class<?> cls, String action) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains the application's queue of started services; intents of other classes or
            // actions taken on the way are dropped.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(cls.getName()) && (action == null || action.equals(i.getStringExtra("action")))) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static Dialog showing() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void idle(int seconds) {
        // Runs the main looper's tasks due within that much simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The IM's stored conversation with this id, newest first. */
    private static List<Message> history(String id) {
        List<Message> found = new ArrayList<>();
        // Asks for up to 50 messages starting from -1 as the oldest id; the callback fills found,
        // and on error the list stays empty.
        RongIMClient.getInstance().getHistoryMessages(Conversation.ConversationType.PRIVATE, id, -1, 50,
                new RongIMClient.ResultCallback<List<Message>>() {
                    public void onSuccess(List<Message> list) { found.addAll(list); }

                    public void onError(RongIMClient.ErrorCode errorCode) { }
                });
        // Idling the main looper lets the callback run before the list is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return found;
    }

    /** The newest image in the IM's conversation with this peer that has its remote address. */
    private static ImageMessage imageSent(String peer) {
        for (Message m : history(peer)) {
            if (m.getContent() instanceof ImageMessage && ((ImageMessage) m.getContent()).getRemoteUri() != null) return (ImageMessage) m.getContent();
        }
        return null;
    }

    /** The last row where the view with this id is shown. */
    private static int rowWith(ListView list, int id) {
        // Searched from the end, so the newest matching row wins; each getView builds a new row
        // from the adapter's data.
        for (int i = list.getAdapter().getCount() - 1; i >= 0; i--) {
            if (list.getAdapter().getView(i, null, list).findViewById(id).getVisibility() == View.VISIBLE) return i;
        }
        return -1;
    }

    /** The keyboard's media panel, its photo button tapped: the gallery request it starts. */
    private static ShadowActivity.IntentForResult photoPicker(ChatActivity chat) {
        chat.findViewById(R.id.iv_keyboard_media).performClick();
        idle(1);
        chat.findViewById(R.id.iv_keyboard_pic).performClick();
        // The next activity the chat screen started for a result, so the test can answer it.
        return shadowOf(chat).getNextStartedActivityForResult();
    }

    /** A small JPEG photo in the app's cache. */
    private static File jpeg(ChatActivity chat, String name) throws IOException {
        File photo = new File(chat.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 64 by 48 bitmap compressed as JPEG at quality 90.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return photo;
    }

    /** The rows where the view with this id is shown. */
    private static List<Integer> rowsWith(ListView list, int id) {
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getView(i, null, list).findViewById(id).getVisibility() == View.VISIBLE) rows.add(i);
        }
        return rows;
    }

    /** How many images with their remote address the IM's conversation with this peer holds. */
    private static int imagesSent(String peer) {
        int n = 0;
        for (Message m : history(peer)) {
            if (m.getContent() instanceof ImageMessage && ((ImageMessage) m.getContent()).getRemoteUri() != null) n++;
        }
        return n;
    }

    private static <V extends View> V find(View v, Class<V> cls) {
        // Depth first: the view itself, then each child in order; null if none matches.
        if (cls.isInstance(v)) return cls.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            V f = find(((ViewGroup) v).getChildAt(i), cls);
            if (f != null) return f;
        }
        return null;
    }
}
