/*
 * Wraps the RongIMClient as a singleton that routes private messages to conversations and to the
 * open chat screen's Handler. Incoming messages and the results of sendMessage both go through
 * onMessageReceived, which reads a JSON extra from the content. When that extra names another
 * peer, a copy is inserted under that peer, and dispatchMessage then marks it delivered and
 * updates the conversation list. currentTargetId, set by bindHandler, is the open chat: its
 * Handler gets what 0 for each new message and what 1 for a history page. channelCodes maps a
 * target to the id that messages for it are actually sent to, so initSendMark or setChannelCode
 * must fill it before sendToCurrent is used.
 */
package making.mf.com.build.core;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;
import io.rong.message.VoiceMessageHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import making.mf.com.build.data.struct.ExtraInfo;
import making.mf.com.build.prefs.PrefsHelper;

public class ImManager
{
    private static ImManager instance; //单例对象
    private VoiceMessageHandler voiceHandler;
    private PayTypeListener payTypeListener;
    /**
     * Conversation-list listener; while it is null, dispatchMessage instead refreshes the stored
     * conversation's title and portrait from the extra.
     */
    private ConversationManager messageReceiver;
    /**
     * Id of the open chat, or an empty string when none is open, which is what the constructor and
     * removeTarget set.
     */
    private String currentTargetId;
    /**
     * Parity counter read by isCounterOdd; advanceCounter folds it back to 0 or 1 once it passes
     * 10.
     */
    private int counter;
    /**
     * Maps a chat target id to the id its outgoing messages go to; sendToCurrent, sendImage and
     * removeTarget read it.
     */
    private HashMap<String, String> channelCodes;
    /**
     * One Handler per target id: what 0 carries a single Message, what 1 a List of history
     * messages.
     */
    private HashMap<String, Handler> targetHandlers;
    private RongIMClient imClient;

    /**
     * 获取用户信息
     *
     * @param content
     * @return
     */
    public UserInfo getUserInfo(MessageContent content) {
        UserInfo info = null;
        // The result is null when the content type carries no extra or the JSON holds no user
        // info.
        String jsonString = extractExtra(content);
        if (jsonString != null) {
            // If the extra is not valid JSON, Gson throws, and the exception propagates to the
            // caller.
            ExtraInfo obj = new com.google.gson.Gson().fromJson(jsonString, ExtraInfo.class);
            info = obj.getUserInfo();
        }
        return info;
    }

    /**
     * 接收消息处理
     *
     * @param msg        聊天类
     * @param unReadFlag 是否是未读消息
     */
    private void dispatchMessage(Message msg, boolean unReadFlag) {
        if (unReadFlag) // 接收到消息，设置已送达
        {
            // Both status updates pass a null callback, so their outcome is not checked.
            imClient.setMessageReceivedStatus(msg.getMessageId(), new Message.ReceivedStatus(0), null);
            imClient.setMessageSentStatus(msg.getMessageId(), Message.SentStatus.SENT, null);
        }
        if (messageReceiver != null) {
            // 对方发来的消息且不是当前页的消息标记为未读
            boolean isNew = unReadFlag && !TextUtils.equals(msg.getTargetId(), currentTargetId);
            messageReceiver.onMessageReceived(msg, isNew);
        } else { // 消息已销毁，更新会话列表
            // The portrait falls back to an empty string when the extra has no user or no portrait
            // URI.
            String imgUrl = "";
            UserInfo userInfo = getUserInfo(msg.getContent());
            if (userInfo != null && userInfo.getPortraitUri() != null) {
                imgUrl = userInfo.getPortraitUri().toString();
            }
            if (userInfo != null) {
                // Only private conversations are updated, keyed by the user id from the extra
                // rather than by the message's target id.
                imClient.updateConversationInfo(Conversation.ConversationType.PRIVATE, userInfo.getUserId(), userInfo.getName(), imgUrl, null);
            }
        }
    }

    /**
     * 获取扩展信息
     *
     * @param content
     * @return
     */
    private String extractExtra(MessageContent content) {
        String extra = null;
        // Only these four content types carry an extra; any other type, and a null content, yields
        // null.
        if (content instanceof TextMessage) {
            extra = ((TextMessage) content).getExtra();
        } else if (content instanceof ImageMessage) {
            extra = ((ImageMessage) content).getExtra();
        } else if (content instanceof VoiceMessage) {
            extra = ((VoiceMessage) content).getExtra();
        } else if (content instanceof InformationNotificationMessage) {
            extra = ((InformationNotificationMessage) content).getExtra();
        }
        return extra;
    }

    /**
     * 转换json信息
     *
     * @param info
     * @return
     */
    public String getExtraJson(UserInfo info) {
        return new ExtraInfo(info).getJsonString();
    }

    public void initSendMark(Context context)
    {
        // Works only while no SendMark is stored: once it is saved, later calls do nothing until
        // preferences are cleared, so the map is filled here only for the first target seen.
        String savedSendMark = getSendMark(context);
        if (TextUtils.isEmpty(savedSendMark) && !TextUtils.isEmpty(currentTargetId))
        {
            PrefsHelper.putString(context, "SendMark", currentTargetId);
            //如果是进行咨询的永远取此的真实Id
            if (!TextUtils.equals(currentTargetId, "1000000") && !TextUtils.equals(currentTargetId, "1000001"))
            {
                //大于6位的id转化为int，如果大于2121000就直接使用此id
                String channelId = currentTargetId;
                if (channelId.length() > 6)
                {
                    try
                    {
                        // Example: target 2500000 has seven digits and parses above 2121000, so it
                        // maps to itself; target 2000000, or an id such as abc1234 that throws on
                        // parsing, falls through to the session channel code. Ids above
                        // Integer.MAX_VALUE also throw and are handled the same way.
                        int id = Integer.valueOf(channelId);
                        if (id > 2121000)
                        {
                            channelCodes.put(currentTargetId, channelId);
                            return;
                        }
                    }
                    catch (Exception ignored){}
                }
                // A short, non-numeric or small id is mapped to the session's channel code instead
                // of to itself.
                channelCodes.put(currentTargetId, UserSession.getInstance().getChannelCode());
            }
        }
    }

    /**
     * 保存消息到聊天记录并通知页面
     *
     * @param message
     */
    public void saveAndDispatch(Message message) {
        // Copies the message into its target's local private conversation. Once the insert
        // succeeds, the stored copy is pushed to the open chat and to dispatchMessage.
        imClient.insertMessage(Conversation.ConversationType.PRIVATE, message.getTargetId(), message.getSenderUserId(), message.getContent(), new RongIMClient.ResultCallback<Message>()
        {
            public void onInserted(Message newMsg) {
                // The Handler is told only when the inserted message belongs to the chat that is
                // open.
                if (targetHandlers.containsKey(currentTargetId) && TextUtils.equals(currentTargetId, newMsg.getTargetId())) {
                    targetHandlers.get(currentTargetId)
                            .obtainMessage(0, newMsg).sendToTarget();
                }
                // Passing true marks it delivered; dispatchMessage drops the unread flag itself
                // when the target is the open chat.
                dispatchMessage(newMsg, true);
            }
            // Insert failures are ignored, and nothing is dispatched.
            @Override
            public void onError(RongIMClient.ErrorCode code) {
            }
            // The library calls onSuccess, which forwards to the local onInserted helper.
            public void onSuccess(Message result) {
                onInserted(result);
            }
        });
    }

    public void onMessageReceived(Message msg, final boolean normalReceive) {
        String targetId = msg.getTargetId();
        if (msg.getReceivedTime() == 0L) {
            msg.setReceivedTime(msg.getSentTime());
        }
        MessageContent msgContent = msg.getContent();
        ExtraInfo extraInfo = null;
        // Parse failures are swallowed and leave extraInfo null, as does a missing extra, since
        // Gson returns null for null input; either way the conversation is removed below.
        try {
            extraInfo = new com.google.gson.Gson().fromJson(extractExtra(msgContent), ExtraInfo.class);
        } catch (Exception e) {
        }
        //没有扩展信息的会话直接移除
        if (extraInfo != null) {
            String realTarget = extraInfo.id;
            // getUser() must not be null here, so a user has to be saved or restored before
            // messages arrive.
            if (!TextUtils.equals(targetId, realTarget) && !TextUtils.equals(UserSession.getInstance().getUser().getId(), realTarget)) //非聊天对象且非自己的消息
            {
                msg.setTargetId(realTarget); //保存到相应会话并通知页面
                // The sender is rewritten only when it was the old target, so messages sent by the
                // user keep their sender id. Example: target 500, extra id 700, sender 500 give a
                // copy in conversation 700 with sender 700.
                if (TextUtils.equals(msg.getSenderUserId(), targetId)) {
                    msg.setSenderUserId(realTarget);
                }
                // Only this inserted copy under the real peer reaches the open chat and
                // dispatchMessage.
                imClient.insertMessage(Conversation.ConversationType.PRIVATE, realTarget, msg.getSenderUserId(), msg.getContent(),
                        new RongIMClient.ResultCallback<Message>() {
                            public void onInserted(Message message) {
                                if (targetHandlers.containsKey(currentTargetId) && TextUtils.equals(message
                                        .getTargetId(), currentTargetId)) {
                                    targetHandlers.get(currentTargetId)
                                            .obtainMessage(0, message).sendToTarget();
                                }
                                // The message counts as unread only for a normal receive outside
                                // the open chat; sendMessage passes false, so sent messages never
                                // count.
                                dispatchMessage(message, normalReceive &&
                                        !TextUtils.equals(currentTargetId, message.getTargetId()));
                            }
                            @Override
                            public void onError(RongIMClient.ErrorCode code) {
                            }
                            public void onSuccess(Message result) {
                                onInserted(result);
                            }
                        });
            } else if (targetHandlers.containsKey(currentTargetId) && TextUtils.equals(realTarget, currentTargetId)) {
                targetHandlers.get(currentTargetId)
                        .obtainMessage(0, msg).sendToTarget();
                dispatchMessage(msg, normalReceive &&
                        !TextUtils.equals(currentTargetId, targetId));
            } else {
                dispatchMessage(msg, normalReceive &&
                        !TextUtils.equals(currentTargetId, targetId));
            }
        } else {
            // Messages without a readable extra are not shown, and their whole private
            // conversation is dropped.
            imClient.removeConversation(Conversation.ConversationType.PRIVATE, targetId, null);
        }
    }

    /**
     * 直接向当前聊天对象发送消息
     *
     * @param message 消息内容
     */
    public void sendToCurrent(MessageContent message) {
        // Sends to the mapped channel id rather than to currentTargetId itself.
        sendMessage(channelCodes.get(currentTargetId), message);
    }

    public void setVoiceHandler(VoiceMessageHandler handler)
    {
        voiceHandler = handler;
    }

    /**
     * 连接融云服务器
     *
     * @param token
     */
    public void connect(String token)
    {
        // Skips connecting when already connected; the static connect gets no callback, so
        // failures are not reported here.
        if (imClient.getCurrentConnectionStatus() != RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED)
            RongIMClient.connect(token, null);
    }

    /**
     * 加载会话聊天记录
     *
     * @param targetId        目标会话id
     * @param oldestMessageId 从此消息id之前开始加载
     */
    public void loadHistory(final String targetId, int oldestMessageId) {
        // Asks for up to 50 messages older than oldestMessageId. The list is reversed in place
        // before the target's Handler gets it as what 1, and nothing is sent when no Handler is
        // bound or the result is null.
        imClient.getHistoryMessages(Conversation.ConversationType.PRIVATE, targetId, oldestMessageId, 50,
                new RongIMClient.ResultCallback<List<Message>>() {
                    public void onHistoryLoaded(List<Message> messages) {
                        if ((targetHandlers.containsKey(targetId)) && (messages != null)) {
                            Collections.reverse(messages);
                            targetHandlers.get(targetId)
                                    .obtainMessage(1, messages).sendToTarget();
                        }
                    }
                    @Override
                    public void onError(RongIMClient.ErrorCode code) {
                    }
                    public void onSuccess(List<Message> result) {
                        onHistoryLoaded(result);
                    }
                });
    }

    /**
     * 绑定聊天页会话页handler
     *
     * @param targetId 绑定目标ID
     * @param handler  绑定handler
     */
    public void bindHandler(String targetId, Handler handler) {
        // Makes this the open chat: its unread count is cleared, and later messages for it go to
        // this handler, which replaces any handler bound earlier for the same id.
        currentTargetId = targetId;
        if (messageReceiver != null) {
            messageReceiver.clearUnread(currentTargetId);
        }
        targetHandlers.put(currentTargetId, handler);
    }

    /**
     * 发送消息
     *
     * @param targetId 目标id
     * @param message  消息内容
     */
    public void sendMessage(String targetId, MessageContent message) {
        Message outMsg = Message.obtain(targetId, Conversation.ConversationType.PRIVATE, message);
        // Voice content is encoded by the handler from setVoiceHandler, so that handler must be
        // set before any voice message is sent.
        if (message instanceof VoiceMessage)
        {
            voiceHandler.encodeMessage(outMsg);
        }
        // Success and failure both feed the message back through onMessageReceived with
        // normalReceive false, so it lands in the right conversation without being marked unread.
        imClient.sendMessage(outMsg, null, null, new IRongCallback.ISendMessageCallback() {
            public void onAttached(Message sentMessage) {
            }
            public void onError(Message sentMessage, RongIMClient.ErrorCode errorCode) {
                onMessageReceived(sentMessage, false);
            }
            public void onSuccess(Message sentMessage) {
                onMessageReceived(sentMessage, false);
            }
        });
    }

    /**
     * 发送图片消息
     *
     * @param targetId 目标id
     * @param message  消息内容
     * @param listener 上传七牛监听
     */
    public void sendImage(String targetId, ImageMessage message, RongIMClient.SendImageMessageWithUploadListenerCallback listener) {
        // An empty targetId falls back to the open chat's mapped channel id.
        String str = TextUtils.isEmpty(targetId) ? channelCodes.get(currentTargetId) : targetId;
        imClient.sendImageMessage(Message.obtain(str, Conversation.ConversationType.PRIVATE, message), "[图片]", null, listener);
    }

    public void setMessageReceiver(ConversationManager receiver) {
        messageReceiver = receiver;
    }

    public void setPayTypeListener(PayTypeListener listener) {
        payTypeListener = listener;
    }

    /**
     * 获取交易类型
     *
     * @param content
     * @return
     */
    public String getPayType(MessageContent content) {
        // The result is an empty string for content that carries no extra.
        String payType = "";
        String jsonString = extractExtra(content);
        if (jsonString != null) {
            ExtraInfo obj = new com.google.gson.Gson().fromJson(jsonString, ExtraInfo.class);
            payType = obj.getPayType();
        }
        return payType;
    }

    public String getSendMark(Context context)
    {
        return PrefsHelper.getString(context,"SendMark");
    }

    public boolean isConnected() {
        return imClient.getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED; //还在线
    }

    public boolean isTemporaryId(String userId)
    {
        // Example: 123 (under four characters) and 1000015 (seven characters starting with 100001)
        // are temporary; 1000105 is not. A null id throws.
        return  userId.length() < 4 || (userId.length() == 7 && userId.startsWith("100001"));
    }

    public void logout() {
        if (imClient.getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            imClient.logout();
        }
    }

    public void logoutAndClear()
    {
        logout();
        // Clears every private conversation after logout is requested; the result is ignored.
        imClient.clearConversations(new RongIMClient.ResultCallback<Boolean>(){
            public void onError(RongIMClient.ErrorCode code) {
            }
            public void onSuccess(Boolean result) {
            }
        }, Conversation.ConversationType.PRIVATE);
    }

    public boolean isCounterOdd()
    {
        return counter % 2 == 1;
    }

    public void advanceCounter()
    {
        counter++;
        // Example: 11 becomes 1 and 12 becomes 0, so isCounterOdd keeps the same parity across the
        // wrap.
        if (counter > 10){
            counter %= 2;
        }
    }

    public void clearMessageReceiver()
    {
        messageReceiver = null;
    }

    public String getCurrentTarget()
    {
        return currentTargetId;
    }

    public void removeTarget(String target)
    {
        // Only targets with a channel mapping are removed; any other target is left untouched.
        if (channelCodes.containsKey(target))
        {
            if (TextUtils.equals(target,currentTargetId))
            {
                currentTargetId = "";
            }
            String channelCode = channelCodes.remove(target);
            targetHandlers.remove(target);
            // A target mapped to itself keeps its conversation; otherwise the conversation stored
            // under the channel id is deleted.
            if (!TextUtils.equals(channelCode,target))
            {
                imClient.removeConversation(Conversation.ConversationType.PRIVATE, channelCode,null);
            }
        }
    }

    /**
     * 设置真实channel_code
     */
    public void setChannelCode(String code)
    {
        // Overwrites the open chat's mapping; when no chat is open, the key is the empty string.
        channelCodes.put(currentTargetId,code);
    }

    private ImManager()
    {
        currentTargetId = "";
        counter = 0;
        channelCodes = new HashMap<>();
        targetHandlers = new HashMap<>();
        imClient = RongIMClient.getInstance();
        // Registers the global receive listener; the constructor runs only once, so this listener
        // is set once per process.
        RongIMClient.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener()
        {
            /**
             * 收到消息的处理。
             * 接收到的消息的监听
             * message 接收到的消息的实体。
             * 每条消息可能是所有人收到，也可能是部分人收到，还有可能是一个人收到。 count 残留在服务器上的消息数
             * return
             */
            public boolean onReceived(Message message, int left)
            {
                // Notification messages also report their pay type to the listener before the
                // normal routing.
                if ((message.getContent() instanceof InformationNotificationMessage) && payTypeListener != null)
                {
                    payTypeListener.onPayType(getPayType(message.getContent()));
                }
                onMessageReceived(message, true);
                return false;
            }
        });
    }

    public static ImManager getInstance()
    {
        // The instance is created lazily under a class lock, so the receive listener is registered
        // on first use.
        synchronized (ImManager.class)
        {
            if (null == instance)
            {
                instance = new ImManager();
            }
        }
        return instance;
    }

    public interface PayTypeListener
    {
        void onPayType(String type);
    }
}
