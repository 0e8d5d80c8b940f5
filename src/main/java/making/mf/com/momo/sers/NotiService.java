/*
 * Handles one action per queued intent on the IntentService worker thread, chosen by the "action"
 * extra that start() sets. Action_Config downloads a notice config once and caches it in
 * preferences, and ActionLogout clears the IM session and every notification. Any other action may
 * post local welcome and rules messages (Action_Announce) or report usage (Action_Used). Then, for
 * users who meet all the UserSession conditions, it plays a downloaded call video or starts
 * IMService. Each action is logged to logcat and through MyApplication.writeLog.
 */
package making.mf.com.momo.sers;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.InformationNotificationMessage;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

import making.mf.com.build.core.ImManager;
import making.mf.com.build.core.QiniuUploader;
import making.mf.com.build.core.UserSession;
import making.mf.com.build.net.NetworkClient;
import making.mf.com.build.net.ResultCallback;
import making.mf.com.build.data.struct.BaseResult;
import making.mf.com.build.prefs.PrefsHelper;
import making.mf.com.momo.acts.CallActivity;

public class NotiService extends IntentService {

    /**
     * Both singletons are fetched once in the constructor and shared by every intent this instance
     * handles.
     */
    private ImManager imManager;
    private UserSession userState;
    public NotiService() {
        super("SetData");
        imManager = ImManager.getInstance();
        userState = UserSession.getInstance();
    }

    /**
     * Runs only when a user is loaded, and hands two local messages, from fixed sender ids 1000000
     * and 1000001, to imManager.saveAndDispatch. The shown rank is the numeric user id minus a
     * random 0 to 149; for example, id "5000" with ran 42 gives 4958.
     */
    private void sendAnnouncement() {
        final String userId = UserSession.getInstance().getUserId();
        if(UserSession.getInstance().getUser() != null){
            int ran = new Random().nextInt(150);
            int order = Integer.valueOf(userId)-ran;

            // The AnnounceMsg flag is cleared before the messages are built, and onHandleIntent
            // clears it again afterwards.
            PrefsHelper.putBoolean(this,"AnnounceMsg",false);

            InformationNotificationMessage welcomeMessage = InformationNotificationMessage.obtain("亲爱的帅哥/美女（ID:" + userId + ")：恭喜你成为" + order + "名来收获爱情的用户。在这里我们将为您精准匹配有缘异性，让你轻 松相识，相知并相爱。 \n小秘书提醒您： \n" +
                    "1. 【立即上传头像】异性回信率将增高300% \n" +
                    "2. 【立即完善资料】您将获得更多的系统推荐机会 \n" +
                    "3. 【立即验证手机】永不担心账号丢失！\n 让自己靠近幸福的脚步再快一些吧！！ ！ \n\n客服电话：12345678900\n客服工作时间：周一至周五9: 00-18: 00");
            UserInfo info = new UserInfo("1000000", "系统消息", Uri.parse(QiniuUploader.buildUrl("p63016293s")));
            welcomeMessage.setExtra(imManager.getExtraJson(info));
            welcomeMessage.setUserInfo(info);
            Message message = Message.obtain(info
                    .getUserId(), Conversation.ConversationType.PRIVATE, welcomeMessage);
            imManager.saveAndDispatch(message);

            InformationNotificationMessage rulesMessage = InformationNotificationMessage
                    .obtain("亲爱的用户您好，请大家自觉文明聊天，共同营造良好的交友环境！（重要提示：如发现上传不了照片或内容、使用带有色情的昵称和头像、冒充性别、发布广告信息等直接封杀永不解封！）（特别提醒：请不要轻易加对方微信QQ等账号，以免被对方诈骗！一定不要转账给陌生人！！！一上来就让你加社交联系方式的，那一定是打广告的骗子，请不要相信！直接举报或拉黑，平台会尽快处理。）\n"
                            + "您在使用的过程中有任何疑问，可直接发送消息给小秘书获得帮助，或通过以下方式与我们取得联系：\n客服专线：12345678900（9:00-17:30）\n客服QQ：123456789");
            UserInfo serviceInfo = new UserInfo("1000001", "在线客服 - 咨询投诉",
                    Uri.parse(QiniuUploader.buildUrl("p63016313w")));
            rulesMessage.setExtra(imManager.getExtraJson(serviceInfo));
            rulesMessage.setUserInfo(serviceInfo);
            Message rulesImMessage = Message.obtain(serviceInfo
                    .getUserId(), Conversation.ConversationType.PRIVATE, rulesMessage);
            imManager.saveAndDispatch(rulesImMessage);
        }
    }

    /**
     * Intents started this way run one at a time in order, and the given action becomes the extra
     * that onHandleIntent reads.
     */
    public static void start(Context context, String action) {
        Intent intent = new Intent(context, NotiService.class);
        intent.putExtra("action", action);
        context.startService(intent);
    }

    /**
     * Sends the local usage count and deducts it only on success, so after a failure the same
     * amount is reported again next time. Capturing count as final means the amount deducted
     * equals the amount reported, even if usage grows before the reply.
     */
    private void reportUsage(){
        UserSession userSession = UserSession.getInstance();
        if(userSession.getUsedLollipop()>0){
            HashMap<String,String> hashMap = new HashMap<>();
            final int count = userSession.getUsedLollipop();
            hashMap.put("num",count+"");
            NetworkClient.getWithParams("https://api.service.example/api/v1/user/use/lollipop",new ResultCallback<BaseResult>(){
                @Override
                public void onFailure(Exception error) {
                    super.onFailure(error);
                }

                @Override
                public void onSuccess(BaseResult result) {
                    UserSession.getInstance().consumeLollipop(count);
                }
            },hashMap);

        }
    }

    /**
     * Downloads only while no config is cached; once a config is stored this method never
     * refreshes it, and a failure is recorded as an analytics event.
     */
    private void fetchConfig() {
        String configString = PrefsHelper.getString(this,"NoticeConfig");
        if(TextUtils.isEmpty(configString)){
            NetworkClient.getText(QiniuUploader.buildUrl("s20pew3"), new ResultCallback<String>() {
                @Override
                public void onFailure(Exception error) {
                    super.onFailure(error);
                    MobclickAgent.onEvent(getApplicationContext(),"configfailed");
                }

                @Override
                public void onSuccess(String result) {
                    PrefsHelper.putString(getApplicationContext(), "NoticeConfig", result);
                }
            });
        }
    }

    /**
     * Reads call[0] as the display name and call[1] as the video URL, and resolves a URL that does
     * not start with "http" through QiniuUploader.buildUrl. After the download finishes, it opens
     * CallActivity with the local path.
     */
    private void playCallVideo() {
        final String[] call = UserSession.getInstance().getNoticeConfig(this) == null ? null : UserSession.getInstance().getNoticeConfig(this).getCall();
        if (call != null) {
            String url = call[1];
            if (!url.startsWith("http")) {
                url = QiniuUploader.buildUrl(url);
            }
            NetworkClient.download(url, getCacheDir().getAbsolutePath(), new ResultCallback<String>() {

                @Override
                public void onFailure(Exception error) {
                    super.onFailure(error);
                    MobclickAgent.onEvent(getApplicationContext(),"vediofailed");
                }

                @Override
                public void onSuccess(String result) {
                    Intent video_Intent = new Intent(getApplicationContext(), CallActivity.class);
                    // A Service is not an activity context, so starting an activity from it needs
                    // NEW_TASK.
                    video_Intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    video_Intent.putExtra("Action_VUrl", result);
                    video_Intent.putExtra("Action_VName", call[0]);
                    startActivity(video_Intent);
                    // A stored -1 is replaced by 0; any other value is replaced by today's day of
                    // the year (1 to 366).
                    if (PrefsHelper.getInt(getApplicationContext(), "NotiCall") == -1) {
                        PrefsHelper.putInt(getApplicationContext(), "NotiCall", 0);
                    } else {
                        PrefsHelper.putInt(getApplicationContext(), "NotiCall", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
                    }
                }
            }, false);
        }
    }

    protected void logAction(String action) {
        Log.e("actLog", "from:" + getClass().getName() + " info:" + action);
        MyApplication myApplication = (MyApplication) getApplication();
        myApplication.writeLog(getClass().getSimpleName(), action);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getStringExtra("action");
            logAction(action);
            if (TextUtils.equals(action, "Action_Config")) {
                fetchConfig();
            } else if (TextUtils.equals(action, "ActionLogout")) {
                imManager.logoutAndClear();
                NotificationManager notiM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notiM.cancelAll();
            } else {
                if (TextUtils.equals(action, "Action_Announce")) {
                    sendAnnouncement();
                    PrefsHelper.putBoolean(getApplicationContext(),"AnnounceMsg",false);
                }

                if(TextUtils.equals(action,"Action_Used")){
                    reportUsage();
                    // Action_Used also starts IMService, whatever the checks below decide.
                    startService(new Intent(getApplicationContext(), IMService.class));
                }

                // This runs after the announce and usage steps too. A video or IMService start
                // needs every condition to hold: a reload is required, the time window is open,
                // gender is 1, the user is not a valid member and no lollipops remain.
                // Action_Vedio then plays the video, and any other action starts IMService.
                if (userState.isReloadRequired() && userState.isInTimeWindow() && userState.getGender()==1) {
                    if (!userState.isValidMember()) {
                        if(UserSession.getInstance().getRemainingLollipop()==0) {
                            if (TextUtils.equals(action, "Action_Vedio")) {
                                playCallVideo();
                            } else {
                                startService(new Intent(getApplicationContext(), IMService.class));
                            }
                        }
                    }
                }
            }
        }
    }

}
