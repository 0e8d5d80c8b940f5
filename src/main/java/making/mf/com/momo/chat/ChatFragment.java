/*
 * Runs one private chat screen with a single target user: it loads that conversation's history,
 * draws text, voice, image and notice rows in a list, and sends new messages after a permission
 * check. onCreateView binds messageHandler to ImManager for the target id, then initTitleBar
 * builds the views and requests history. Results come back to messageHandler as codes: 1 prepends
 * a page, 0 and 11 append, and 12 removes an upload placeholder. An image send registers the Rong
 * upload listener under a generated key, uploads to Qiniu, then completes that listener from
 * uploadHandler. setTarget must run before onCreateView, which reads targetInfo at once.
 */
package making.mf.com.momo.chat;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import making.mf.com.build.core.ImManager;
import making.mf.com.build.core.QiniuUploader;
import making.mf.com.build.core.UserSession;
import making.mf.com.build.prefs.HighlightText;
import making.mf.com.build.prefs.PrefsHelper;
import making.mf.com.build.prefs.SensitiveTextMasker;
import making.mf.com.build.data.FragEvents;
import making.mf.com.build.data.entity.UserEntity;
import making.mf.com.momo.R;
import making.mf.com.momo.dialog.FeeDialog;
import making.mf.com.momo.dialog.VerifyTaskDialog;
import making.mf.com.momo.dialog.VipDialog;
import making.mf.com.momo.acts.ChatActivity;
import making.mf.com.momo.acts.InfoTaskActivity;
import making.mf.com.momo.acts.PageActivity;
import making.mf.com.momo.acts.PayActivity;
import making.mf.com.momo.acts.PhotoActivity;
import making.mf.com.momo.base.BaseFragment;
import making.mf.com.momo.widget.CircleImageView;
import making.mf.com.momo.widget.KeyBoard;
import making.mf.com.momo.widget.PhotoPicker;
import making.mf.com.momo.widget.PickCallback;
import making.mf.com.widget.audio.AudioPlayer;
import making.mf.com.widget.util.DensityUtil;
import making.mf.com.widget.util.EmojiSpanUtil;

import org.json.JSONObject;

public class ChatFragment extends BaseFragment implements PickCallback<Bitmap, String> {
    private ListView listView;
    private TextView titleView;
    private KeyBoard keyBoard;
    private CircleImageView avatarView;

    private ChatAdapter adapter;
    /**
     * Rows drawn by ChatAdapter in display order. getView compares each row's time with the row
     * before it, so rows are expected oldest first.
     */
    private List<Message> messages;
    private UserInfo selfInfo;
    private UserInfo targetInfo;

    private ImManager messageSender;

    private QiniuUploader uploadManager;
    private PhotoPicker imagePicker;
    /**
     * Maps each Qiniu upload key to the Rong listener waiting for that upload. onAttached adds an
     * entry and uploadHandler removes it.
     */
    private HashMap<String, RongIMClient.UploadImageStatusListener> uploadListeners;

    private VipDialog hintManager;
    private VerifyTaskDialog authHintManager;
    private FeeDialog dialogManager;

    private SensitiveTextMasker textProcessor;

    /**
     * Id of the target that a spent lollipop has unlocked, read from ImManager's send mark.
     * checkChatPermission and handler code 1 compare it with the current target.
     */
    private String unlockedUserId;
    /**
     * Shared by playVoice and its completion listener so that a second tap on the same URL stops
     * playback.
     */
    private String playingUrl;
    /**
     * Set by setTarget and read once in initTitleBar, so changing it after the view is built has
     * no effect.
     */
    private boolean avatarClickDisabled = false;
    /**
     * Becomes false only for gender 0. It picks the r1 or r0 bubble drawables for the user's own
     * messages.
     */
    private boolean bubbleDark = true;
    private AnimationDrawable playingDrawable;

    /**
     * The listener is removed before use, so a second completion for the same key does nothing.
     * After a successful upload the listener gets the full URL built from the key; a failed one
     * sends nothing. Either way code 12 then drops the local placeholder row tagged with that key.
     */
    private UpCompletionHandler uploadHandler = new UpCompletionHandler() {
        @Override
        public void complete(String key, ResponseInfo info, JSONObject response) {
            RongIMClient.UploadImageStatusListener listener = uploadListeners.remove(key);
            if (null != listener) {
                if (info.isOK()) {
                    listener.update(100);
                    // The progress goes to 100 before success is reported, and the success URI is
                    // built from the same key that tagged the placeholder row.
                    listener.success(Uri.parse(uploadManager.buildUrl(key)));
                }
                messageHandler.obtainMessage(12, key).sendToTarget();
            }
        }
    };

    /**
     * This handler is built with no Looper argument, so it runs on the thread that created the
     * fragment. List changes from ImManager and the upload callback arrive here as codes, so they
     * happen on that thread, next to the adapter.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    if (null != msg.obj) {
                        // A loaded history page goes in front of the rows already shown, and the
                        // list then scrolls toward the end.
                        messages.addAll(0, (List<Message>) msg.obj);
                        adapter.notifyDataSetChanged();
                        listView.setSelection(messages.size());
                        // The title cycle starts only when the target is neither fixed id nor the
                        // unlocked user, the last message arrived between one and five minutes
                        // ago, and no lollipops remain. For example, a message 180000 ms old gives
                        // lastTime = cur - 180000, which lies between cur - 300000 and cur -
                        // 60000, so code 103 is posted after 2 s. A message 30 s old fails the
                        // first bound.
                        if (!TextUtils.equals(targetInfo.getUserId(), "1000000") &&
                                !TextUtils.equals(targetInfo.getUserId(), "1000001") &&
                                !TextUtils.equals(targetInfo.getUserId(), unlockedUserId) && messages.size() > 0) {
                            long lastTime = messages.get(messages.size() - 1).getReceivedTime();
                            long cur = System.currentTimeMillis();
                            if (lastTime < cur - 60 * 1000 && lastTime > cur - 5 * 60 * 1000) {
                                if (accountManager.getRemainingLollipop() == 0) {
                                    messageHandler.sendEmptyMessageDelayed(103, 2000);
                                }
                            }
                        }
                    }
                    break;
                case 0:
                    if (null != msg.obj) {
                        // Code 0 and code 11 both append one message. Code 11 is what onAttached
                        // posts for the placeholder image row.
                        messages.add((Message) msg.obj);
                        adapter.notifyDataSetChanged();
                        listView.setSelection(messages.size());
                    }
                    break;
                case 11:
                    if (null != msg.obj) {
                        messages.add((Message) msg.obj);
                        adapter.notifyDataSetChanged();
                        listView.setSelection(messages.size());
                    }
                    break;
                case 12:
                    if (null != msg.obj) {
                        // The scan runs from the end because the placeholder is usually recent.
                        // Only the last row whose extra equals the upload key is removed, and then
                        // the loop stops.
                        for (int i = messages.size(); i > 0; i--) {
                            if (TextUtils.equals(messages.get(i - 1).getExtra(), msg.obj.toString())) {
                                messages.remove(i - 1);
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                case 10:
                    // Posted 300 ms after the list's bottom edge moves, so the newest rows stay in
                    // view.
                    listView.setSelection(messages.size());
                    break;
                // Simulated typing indicator in the title
                case 101:
                    titleView.setText("输入中..");
                    // nextInt(2) is 0 or 1, so the next state is 101 or 102. Each state posts
                    // another one, so once started the cycle keeps running in 800 ms steps
                    // until onDestroy.
                    this.sendEmptyMessageDelayed(101 + new Random().nextInt(2), 800);
                    break;
                case 102:
                    // From this state the next one is 103 or 104, each with even odds.
                    titleView.setText("输入中...");
                    this.sendEmptyMessageDelayed(103 + new Random().nextInt(2), 800);
                    break;
                case 103:
                    // The real name comes back, but the cycle keeps going: the next state is 103
                    // again or 104.
                    titleView.setText(targetInfo.getName());
                    this.sendEmptyMessageDelayed(103 + new Random().nextInt(2), 800);
                    break;
                case 104:
                    titleView.setText("输入中.");
                    // nextInt(3) gives 0, 1 or 2. Values 1 and 2 go to 101 and 0 goes to 103, so
                    // the cycle returns to the longer typing text two times in three.
                    int pos = new Random().nextInt(3);
                    if (pos > 0) {
                        this.sendEmptyMessageDelayed(101, 800);
                    } else {
                        this.sendEmptyMessageDelayed(103, 800);
                    }
                    break;
            }
        }
    };

    /**
     * Tapping the same animation again stops it and resets it to frame 0, and a different one
     * stops the previous animation before starting. Tapping the same URL again stops playback,
     * and a different URL starts it. The completion listener resets both fields.
     */
    private void playVoice(String url, AnimationDrawable anim) {
        if (null != anim) {
            if (playingDrawable != anim) {
                if (null != playingDrawable) {
                    playingDrawable.stop();
                    playingDrawable.selectDrawable(0);
                }
                playingDrawable = anim;
                playingDrawable.start();
            } else {
                playingDrawable.stop();
                playingDrawable.selectDrawable(0);
                playingDrawable = null;
            }
        }
        // The URL check runs whatever the animation branch did, so a tap on the bubble that is
        // playing stops both the animation and the audio.
        if (!TextUtils.equals(url, playingUrl)) {
            playingUrl = url;
            // The listener reads the fields when playback ends, not the anim passed here, so it
            // resets whatever animation is current at that moment.
            AudioPlayer.play(playingUrl, new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // A tap on the playing animation may have cleared it already.
                    if (null != playingDrawable) {
                        playingDrawable.stop();
                        playingDrawable.selectDrawable(0);
                        playingDrawable = null;
                    }
                    playingUrl = null;
                }
            });
        } else {
            AudioPlayer.stop();
            playingUrl = null;
        }
    }

    // Check the permission to send message
    private boolean checkChatPermission(boolean checkOnly) {
        boolean ret = true;
        // canUseVoice passes checkOnly false, and the three send actions pass true. A true result
        // lets the caller go on; a false one has already shown a dialog.
        String targetUserId = targetInfo.getUserId();
        // The two fixed ids always pass, for any gender.
        if (TextUtils.equals(targetUserId, "1000000") ||
                TextUtils.equals(targetUserId, "1000001")) {
            ret = true;
        } else if (accountManager.getGender() == 1) {
            // This is a one-time pass. With checkOnly, zero lollipops and an empty SendDefault
            // preference, the target id is stored there and ret stays true. The preference is then
            // non-empty, so later calls skip this branch.
            if (checkOnly && accountManager.getRemainingLollipop() == 0
                    && TextUtils.isEmpty(PrefsHelper.getString(getActivity(), "SendDefault"))) {
                PrefsHelper.putString(getActivity(), "SendDefault", targetUserId);
            }
            else if (!TextUtils.isEmpty(unlockedUserId)) {
                // Once some user is unlocked, only that same user or any valid member may spend a
                // lollipop; everyone else gets the VIP dialog. A failed spend opens the fee
                // dialog.
                if (TextUtils.equals(unlockedUserId, targetUserId) || accountManager.isValidMember()) {
                    if (!accountManager.tryUseLollipop(checkOnly)) {
                        dialogManager.show();
                        ret = false;
                    }
                } else {
                    hintManager.showWithDesc("开通VIP可解除聊天限制");
                    ret = false;
                }
            }
            else if (accountManager.tryUseLollipop(checkOnly)) {
                unlockedUserId = targetUserId;
                Toast.makeText(getActivity(), "已解锁无限畅聊", Toast.LENGTH_SHORT).show();
                if (!accountManager.isValidMember()) {
                    messageSender.initSendMark(getActivity());
                }
            }
            else {
                dialogManager.show();
                ret = false;
            }
        } else {
            // For genders other than 1, an auth status of 1 or lower blocks sending and opens the
            // verification dialog.
            if(accountManager.getUser().getAuth_status() <= 1) {
                authHintManager.showMessage("完成认证任务无限制畅聊！");
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Picks the channel code ImManager uses for this conversation and clears any notification
     * posted under the target's numeric id.
     */
    private void openConversation(String targetUserId) {
        if (TextUtils.equals(targetUserId, "1000000") ||
                TextUtils.equals(targetUserId, "1000001")) {
            messageSender.setChannelCode(targetUserId);
        } else {
            boolean isValid = false;
            try {
                // An id that is not a number, or that overflows an int, throws here. isValid then
                // stays false and the session's channel code is used. Example: "2121500" cancels
                // notification 2121500 and, being above 2121000, becomes the channel code itself.
                // "12345" cancels 12345 and falls back to the session code.
                Integer requestCode = Integer.valueOf(targetUserId);
                NotificationManager notificationManager = (NotificationManager) getActivity()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(requestCode);
                isValid = requestCode > 2121000;
            } catch (Exception ignore) {
            }
            if (isValid) {
                messageSender.setChannelCode(targetUserId);
            } else {
                messageSender.setChannelCode(UserSession.getInstance().getChannelCode());
            }
        }
    }

    private SpannableStringBuilder buildNoticeText(String text) {
        // Each phrase below becomes a link that opens its own screen or event when it appears in
        // the notice. Both VIP phrases share one span. "在线客服" is passed no click span.
        HighlightText spanText = new HighlightText(text);

        ClickableSpan vipSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                PayActivity.start(getActivity(), 1, 0, "chatserver");
            }
        };
        spanText.highlight("VIP会员", vipSpan);
        spanText.highlight("终身VIP会员", vipSpan);

        ClickableSpan lollipopSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                PayActivity.start(getActivity(), 0, 0, "chatserver");
            }
        };
        spanText.highlight("棒棒糖", lollipopSpan);
        spanText.highlight("在线客服", null);

        ClickableSpan verifySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(new Intent(getActivity(), InfoTaskActivity.class));
            }
        };
        spanText.highlight("身份认证", verifySpan);

        ClickableSpan phoneBindSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                sendEvent(FragEvents.Flag_Bind);
            }
        };
        spanText.highlight("手机验证", phoneBindSpan);

        return spanText.getSpannable();
    }

    /**
     * Removes the target's conversation through ImManager and releases the shared audio player.
     */
    public void clearHistory() {
        messageSender.removeTarget(targetInfo.getUserId());
        AudioPlayer.release();
    }

    /**
     * Builds the whole chat screen, not just the title; the title argument is unused. It needs
     * messageSender and accountManager already set, which onCreateView does before calling it.
     */
    @Override
    protected void initTitleBar(View layout, String title) {
        titleView = (TextView) layout.findViewById(R.id.tv_chat_title);
        titleView.setText(targetInfo.getName());

        View backView = layout.findViewById(R.id.iv_chat_back);
        backView.setOnClickListener(this);

        keyBoard = (KeyBoard) layout.findViewById(R.id.kb_chat_input);
        // Fixed id 1000000 gets no input bar at all; fixed id 1000001 keeps text input only.
        if (TextUtils.equals(targetInfo.getUserId(), "1000000")) {
            keyBoard.setVisibility(View.GONE);
        } else if (TextUtils.equals(targetInfo.getUserId(), "1000001")) {
            keyBoard.hideVoiceAndMedia();
        }
        keyBoard.setActionListener(new KeyBoard.ActionListener() {
            @Override
            public boolean canUseVoice() {
                // Unlike the send actions below, this asks with checkOnly false, before recording
                // starts.
                return checkChatPermission(false);
            }

            @Override
            public void onSendText(String text) {
                if (checkChatPermission(true)) {
                    // Every outgoing message carries selfInfo, so bindMessage can match its sender
                    // id and draw it on the right, plus the extra JSON that ImManager builds for
                    // the target.
                    TextMessage textMessage = new TextMessage(text);
                    textMessage.setUserInfo(selfInfo);
                    textMessage.setExtra(messageSender.getExtraJson(targetInfo));
                    messageSender.sendToCurrent(textMessage);
                }
            }

            @Override
            public void onRecordFinished(float seconds, String path) {
                if (checkChatPermission(true)) {
                    // The recorded length is cut down to whole seconds, so 3.9 s is sent as 3.
                    VoiceMessage voiceMessage = VoiceMessage.obtain(Uri.parse(path), (int) seconds);
                    voiceMessage.setUserInfo(selfInfo);
                    voiceMessage.setExtra(messageSender.getExtraJson(targetInfo));
                    messageSender.sendToCurrent(voiceMessage);
                }
            }

            @Override
            public void onMediaSelected(int menuId) {
                if (checkChatPermission(true)) {
                    // Menu id 0 opens the camera and any other id opens the gallery. The picked
                    // image comes back through onActivityResult to onResult.
                    if (menuId == 0) {
                        imagePicker.openCamera();
                    } else {
                        imagePicker.openGallery();
                    }
                }
            }

            @Override
            public boolean hasAudioPermission() {
                // The host activity must be a ChatActivity, or this cast throws
                // ClassCastException.
                return ((ChatActivity) getActivity()).requestAudioPermissions();
            }

            @Override
            public boolean hasMediaPermission() {
                return ((ChatActivity) getActivity()).requestCameraPermissions();
            }
        });

        listView = (ListView) layout.findViewById(R.id.lv_chat_list);
        // The list exists before loadHistory runs, so code 1 has somewhere to add the page.
        messages = new ArrayList<Message>();
        adapter = new ChatAdapter();
        listView.setAdapter(adapter);
        messageSender.loadHistory(targetInfo.getUserId(), -1);

        avatarView = (CircleImageView) layout.findViewById(R.id.ci_chat_avatar);
        // The header avatar is loaded only for real users who have a portrait. Otherwise it is
        // made INVISIBLE, which keeps its space in the layout.
        if (null != targetInfo.getPortraitUri() && !TextUtils.equals(targetInfo.getUserId(), "1000000") &&
                !TextUtils.equals(targetInfo.getUserId(), "1000001")) {
            loadImage(targetInfo.getPortraitUri().toString(), R.drawable.chat_head_img_default, 200, avatarView);
        } else {
            avatarView.setVisibility(View.INVISIBLE);
        }
        if (!avatarClickDisabled) {
            avatarView.setOnClickListener(this);
        }

        UserEntity user = accountManager.getUser();
        if (accountManager.getGender() == 0) {
            bubbleDark = false;
        }
        if (null != user) {
            // selfInfo is built only when the session has a user. bindMessage and the send paths
            // read it.
            selfInfo = new UserInfo(user.getId(), user.getName(), null);
            if (!TextUtils.isEmpty(user.getPortrait())) {
                selfInfo.setPortraitUri(Uri.parse(user.getPortrait()));
            }
        }

        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {
                // This runs only when more than two rows exist and the bottom edge actually moved,
                // for example when the input area resizes the list.
                if (null != messages && messages.size() > 2) {
                    if (bottom != oldBottom) {
                        messageHandler.sendEmptyMessageDelayed(10, 300);
                    }
                }
            }
        });

        // Each dialog is built once and kept, so calling initTitleBar again reuses it.
        if (null == dialogManager) {
            dialogManager = new FeeDialog(getActivity());
        }
        if (null == hintManager) {
            hintManager = new VipDialog(getActivity());
        }
        if (null == authHintManager) {
            authHintManager = new VerifyTaskDialog(getActivity());
        }
    }

    /**
     * Call this before the fragment's view is created; onCreateView and initTitleBar read
     * targetInfo straight away.
     */
    public void setTarget(UserInfo userInfo, boolean disableAvatarClick) {
        targetInfo = userInfo;
        avatarClickDisabled = disableAvatarClick;
    }

    @Override
    public boolean shouldInterceptBack() {
        // The keyboard decides whether to take the back press.
        return keyBoard.handleBackPressed();
    }

    public void sendUnlockNotice() {
        // Reloads the send mark first, so a mark recorded by checkChatPermission's unlock branch
        // takes effect here.
        unlockedUserId = messageSender.getSendMark(getActivity());
        if (TextUtils.equals(unlockedUserId, targetInfo.getUserId())) {
            String noticeMessage = "恭喜您成功解锁畅聊功能。\n\n特别提醒：为更好的享受服务，请尽快完成手机验证。";
            // The notice is saved and dispatched through ImManager as a local message. bindNotice
            // draws it, so its "手机验证" phrase becomes the phone-bind link.
            InformationNotificationMessage messageContent = InformationNotificationMessage.obtain(noticeMessage);
            messageContent.setUserInfo(selfInfo);
            messageContent.setExtra(messageSender.getExtraJson(targetInfo));
            messageSender.saveAndDispatch(Message.obtain(targetInfo.getUserId(), Conversation.ConversationType.PRIVATE, messageContent));
        }
    }

    @Override
    public void onResult(Bitmap bitmap, String path) {
        ImageMessage imageMessage = ImageMessage.obtain();
        imageMessage.setLocalUri(Uri.parse(path));
        imageMessage.setUserInfo(selfInfo);
        imageMessage.setExtra(messageSender.getExtraJson(targetInfo));

        // The image is not sent straight away. onAttached receives the Rong listener and completes
        // it only when the Qiniu upload finishes.
        messageSender.sendImage("", imageMessage, new RongIMClient.SendImageMessageWithUploadListenerCallback() {
            @Override
            public void onAttached(Message message, RongIMClient.UploadImageStatusListener listener) {
                // Upload to qiniu cloud
                String key = uploadManager.generateKeyP(selfInfo.getUserId());
                // The listener is stored before the upload starts, so uploadHandler can always
                // find it by key.
                uploadListeners.put(key, listener);
                ImageMessage imageMessage = (ImageMessage) message.getContent();
                // Setting the key as the message extra lets handler code 12 find and remove this
                // placeholder after the upload.
                message.setExtra(key);
                // The SENDING status makes bindMessage show the progress view on this row.
                message.setSentStatus(Message.SentStatus.SENDING);
                messageHandler.obtainMessage(11, message).sendToTarget();
                uploadManager.upload(imageMessage.getLocalUri().toString(), key, uploadHandler);
            }

            @Override
            public void onSuccess(Message message) {
                // The sent message is passed to ImManager with false; any row it adds replaces the
                // placeholder that code 12 removes.
                messageSender.onMessageReceived(message, false);
            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode e) {
            }

            @Override
            public void onProgress(Message message, int i) {
            }
        });
    }

    @Override
    public void onError(int code, String msg) {

    }

    /**
     * Both the header avatar and each row's left avatar open the target's page, not the page of
     * that row's sender. An empty string stands in for a missing portrait.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_chat_back:
                getActivity().finish();
                break;
            case R.id.ci_chat_avatar:
            case R.id.iv_chat_avatar_l:
                if (null == targetInfo.getPortraitUri()) {
                    PageActivity.startWithInfo(getActivity(),
                            targetInfo.getUserId(), targetInfo.getName(), "");
                } else {
                    PageActivity.startWithInfo(getActivity(),
                            targetInfo.getUserId(), targetInfo.getName(), targetInfo.getPortraitUri().toString());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is handed to the picker, which calls onResult with the chosen image.
        super.onActivityResult(requestCode, resultCode, data);
        if (null != imagePicker) {
            imagePicker.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_user_chat, null);
        messageSender = ImManager.getInstance();
        // Binding before initTitleBar calls loadHistory makes sure history results reach
        // messageHandler.
        messageSender.bindHandler(targetInfo.getUserId(), messageHandler);
        openConversation(targetInfo.getUserId());
        uploadManager = QiniuUploader.getInstance();
        imagePicker = new PhotoPicker(getActivity(), this);
        uploadListeners = new HashMap<>();
        // Restores an unlock recorded earlier, so the user does not have to unlock again after
        // reopening the chat.
        unlockedUserId = messageSender.getSendMark(getActivity());
        textProcessor = new SensitiveTextMasker();
        accountManager = UserSession.getInstance();
        initTitleBar(view, "");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Image rows change with membership: a full or rounded image, and what a tap does. The
        // list is redrawn only when that state has changed.
        if (loggedIn != accountManager.isValidMember()) {
            loggedIn = accountManager.isValidMember();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen stops playback and any recording in progress.
        AudioPlayer.stop();
        keyBoard.stopVoiceRecord();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the title cycle and drops any other pending code.
        messageHandler.removeCallbacksAndMessages(null);
    }

    public class ChatAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Row count is read live from messages, so each change made through the handler must
            // call notifyDataSetChanged.
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (null == convertView) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_chat_item, null);
                convertView.setClickable(false);
                holder = new ViewHolder();
                holder.leftAvatar = (CircleImageView) convertView.findViewById(R.id.iv_chat_avatar_l);
                holder.leftAvatar.setBorderWidth(4);
                holder.leftAvatar.setBorderColor(Color.WHITE);
                holder.rightAvatar = (CircleImageView) convertView.findViewById(R.id.iv_chat_avatar_r);
                holder.rightAvatar.setBorderWidth(4);
                holder.rightAvatar.setBorderColor(Color.WHITE);
                holder.noticeView = (TextView) convertView.findViewById(R.id.tv_chat_noti);
                holder.timeView = (TextView) convertView.findViewById(R.id.tv_chat_time);
                holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.ll_chat_content);
                holder.contentView = (TextView) convertView.findViewById(R.id.tv_chat_content);
                holder.voiceView = (ImageView) convertView.findViewById(R.id.iv_chat_voice);
                holder.imageView = (ImageView) convertView.findViewById(R.id.iv_chat_pic);
                holder.progressView = convertView.findViewById(R.id.iv_chat_pgb);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Notice rows and chat rows share one recycled layout. Each bind method sets the
            // visibility of every part it uses.
            MessageContent messageContent = messages.get(position).getContent();
            if (messageContent instanceof InformationNotificationMessage) {
                holder.bindNotice((InformationNotificationMessage) messageContent);
            } else {
                holder.bindMessage(messageContent, messages.get(position).getSentStatus());
            }
            // The position check comes first, so row 0 never reads index -1. A gap must be
            // strictly over 120000 ms: 130 s shows the time, exactly 120 s does not. Both bind
            // methods hide the time first, so this is what shows it again on recycled views.
            boolean bShowTime = (position == 0) ||
                    (messages.get(position).getReceivedTime() - messages.get(position - 1).getReceivedTime() > 2 * 60 * 1000);
            if (bShowTime) {
                holder.setTime(messages.get(position).getReceivedTime());
            }
            return convertView;
        }

        private class ViewHolder {
            private TextView noticeView;
            private TextView timeView;
            private LinearLayout contentLayout;
            private CircleImageView leftAvatar;
            private CircleImageView rightAvatar;
            private TextView contentView;
            private ImageView voiceView;
            private ImageView imageView;
            private View progressView;

            public void setTime(long time) {
                String sendTime = formatTime(time);
                // Nothing is shown for an empty string or for "刚刚", so the time stays hidden.
                if (!TextUtils.isEmpty(sendTime) && !TextUtils.equals(sendTime, "刚刚")) {
                    timeView.setVisibility(View.VISIBLE);
                    timeView.setText(sendTime);
                }
            }

            public void bindMessage(MessageContent messageContent, Message.SentStatus status) {
                noticeView.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                UserInfo userInfo = messageContent.getUserInfo();
                if (null != userInfo) {
                    // The side is chosen by comparing the sender id with selfInfo: own messages go
                    // right with the user's portrait and bubble, everyone else's go left.
                    if (TextUtils.equals(userInfo.getUserId(), selfInfo.getUserId())) {
                        contentLayout.setGravity(Gravity.RIGHT);
                        leftAvatar.setVisibility(View.INVISIBLE);
                        rightAvatar.setVisibility(View.VISIBLE);
                        if (null != selfInfo.getPortraitUri()) {
                            loadImage(selfInfo.getPortraitUri().toString(),
                                    R.drawable.chat_head_img_default, 200, rightAvatar);
                        } else {
                            rightAvatar.setImageResource(R.drawable.chat_head_img_default);
                        }
                        if (bubbleDark) {
                            contentView.setBackgroundResource(R.drawable.bg_chat_r1);
                            voiceView.setBackgroundResource(R.drawable.bg_chat_r1);
                            voiceView.setImageResource(R.drawable.anim_play_1);
                        } else {
                            contentView.setBackgroundResource(R.drawable.bg_chat_r0);
                            voiceView.setBackgroundResource(R.drawable.bg_chat_r0);
                            voiceView.setImageResource(R.drawable.anim_play_0);
                        }
                        voiceView.setScaleType(ImageView.ScaleType.FIT_END);
                    } else {
                        contentLayout.setGravity(Gravity.LEFT);
                        leftAvatar.setVisibility(View.VISIBLE);
                        // The left avatar's click goes to onClick, which opens the target's page.
                        leftAvatar.setOnClickListener(ChatFragment.this);
                        rightAvatar.setVisibility(View.INVISIBLE);
                        if (null != userInfo.getPortraitUri()) {
                            loadImage(userInfo.getPortraitUri().toString(),
                                    R.drawable.chat_head_img_default, 200, leftAvatar);
                        } else {
                            leftAvatar.setImageResource(R.drawable.chat_head_img_default);
                        }
                        contentView.setBackgroundResource(R.drawable.bg_chat_l);
                        voiceView.setBackgroundResource(R.drawable.bg_chat_l);
                        voiceView.setImageResource(R.drawable.anim_play_i);
                        voiceView.setScaleType(ImageView.ScaleType.FIT_START);
                    }
                }

                if (messageContent instanceof ImageMessage) {
                    contentView.setVisibility(View.GONE);
                    voiceView.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    String photoUrl;
                    // The local URI is preferred, so the sender's own image shows from the device
                    // before any remote URI exists.
                    if (null != ((ImageMessage) messageContent).getLocalUri()) {
                        photoUrl = ((ImageMessage) messageContent).getLocalUri().toString();
                    } else {
                        photoUrl = ((ImageMessage) messageContent).getRemoteUri().toString();
                    }
                    // Members and the sender's own images get the plain loader; otherwise images
                    // get the rounded loader.
                    if (loggedIn || rightAvatar.getVisibility() == View.VISIBLE) {
                        loadImage(photoUrl, R.drawable.bg_default_photo, 300, imageView);
                    } else {
                        loadRoundedImage(photoUrl, R.drawable.bg_default_photo, 300, imageView);
                    }
                    // The URL is stored on the view so the click reads this row's URL even after
                    // the view is recycled.
                    imageView.setTag(R.id.iv_chat_pic, photoUrl);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only members open the photo. Gender 1 gets the VIP dialog and others
                            // get the verification dialog.
                            if (loggedIn) {
                                if (null != v.getTag(R.id.iv_chat_pic)) {
                                    PhotoActivity.start(getActivity(), v.getTag(R.id.iv_chat_pic).toString());
                                }
                            }
                            else if (accountManager.getGender() == 1) {
                                hintManager.showWithDesc("开通VIP可查看用户发送的照片");
                            }
                            else {
                                authHintManager.showMessage("完成认证任务无限制畅聊！");
                            }
                        }
                    });
                    if (status == Message.SentStatus.SENDING) {
                        progressView.setVisibility(View.VISIBLE);
                    } else {
                        progressView.setVisibility(View.GONE);
                    }

                } else if (messageContent instanceof TextMessage) {
                    contentView.setVisibility(View.VISIBLE);
                    voiceView.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);
                    progressView.setVisibility(View.GONE);
                    String content = ((TextMessage) messageContent).getContent();
                    if (!TextUtils.isEmpty(content)) {
                        // Text is masked only on the other user's messages, which are the rows
                        // with the left avatar showing.
                        if (leftAvatar.getVisibility() == View.VISIBLE) {
                            content = textProcessor.maskSensitive(content);
                        }
                        contentView.setText(EmojiSpanUtil.addEmojiSpans(getActivity(), (int) contentView.getTextSize(), content));
                    }

                } else if (messageContent instanceof VoiceMessage) {
                    contentView.setVisibility(View.GONE);
                    voiceView.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);
                    progressView.setVisibility(View.GONE);
                    // The tag lets the click handler find the VoiceMessage bound to this recycled
                    // view.
                    voiceView.setTag(messageContent);
                    ((AnimationDrawable) voiceView.getDrawable()).stop();
                    ((AnimationDrawable) voiceView.getDrawable()).selectDrawable(0);
                    int kWidth = DensityUtil.dip2px(getActivity(), 1);
                    // Width is (duration + 50) dp, so a 10 s clip is 60 dp wide, converted to
                    // pixels by the 1 dp factor.
                    voiceView.getLayoutParams().width = kWidth * (((VoiceMessage) messageContent).getDuration() + 50);
                    voiceView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getTag() instanceof VoiceMessage) {
                                Uri locUri = ((VoiceMessage) v.getTag()).getUri();
                                playVoice(locUri.toString(), (AnimationDrawable) voiceView.getDrawable());
                            }
                        }
                    });
                }
                // The time is hidden by default; getView shows it again only where the gap rule
                // allows.
                timeView.setVisibility(View.GONE);
            }

            public void bindNotice(InformationNotificationMessage messageContent) {
                noticeView.setVisibility(View.VISIBLE);
                noticeView.setText(buildNoticeText(messageContent.getMessage()));
                // ClickableSpan links respond only with a movement method. Focus is then turned
                // off so the notice text does not take focus in the list.
                noticeView.setMovementMethod(LinkMovementMethod.getInstance());
                noticeView.setFocusable(false);
                timeView.setVisibility(View.GONE);
                contentView.setVisibility(View.GONE);
                leftAvatar.setVisibility(View.GONE);
                rightAvatar.setVisibility(View.GONE);
                voiceView.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                // The notice shows by itself, so every other part of the recycled row is hidden.
                contentLayout.setVisibility(View.GONE);
            }
        }
    }
}
