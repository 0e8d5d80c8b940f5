// Stand-in for RongCloud's io.rong.imlib.RongIMClient (the IM SDK is not served): a small in-process IM.
// connect(token) makes the token's user the current one (the token is taken as the user id) and reports CONNECTED.
// One in-memory store holds each conversation's messages (oldest first) and the conversation list entries.
// A sent message is stored in its conversation and, when its target is the connected user, handed to the
// receive listener as a received message. Every callback and listener runs on the main thread.
package io.rong.imlib;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;

public class RongIMClient {
    private static final RongIMClient instance = new RongIMClient();
    private static OnReceiveMessageListener receiveListener;
    private static ConnectionStatusListener statusListener;

    private ConnectionStatusListener.ConnectionStatus status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
    private String currentUserId;
    private int lastMessageId;
    /** Conversations in the order of their last message, the latest last. */
    private final LinkedHashMap<String, Conversation> conversations = new LinkedHashMap<>();
    /** Each conversation's messages, oldest first. */
    private final HashMap<String, List<Message>> messages = new HashMap<>();

    /** The in-process IM needs no app key or server. */
    public static void init(Context context, String appKey) {
    }

    public static RongIMClient getInstance() {
        return instance;
    }

    /** The token is the user's IM token; here it names the user. An empty token connects no one. */
    public static void connect(String token, ConnectCallback callback) {
        if (token == null || token.length() == 0) {
            return;
        }
        synchronized (instance) {
            instance.currentUserId = token;
            instance.status = ConnectionStatusListener.ConnectionStatus.CONNECTED;
        }
        instance.reportStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveListener = listener;
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        statusListener = listener;
    }

    public synchronized ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return status;
    }

    public void logout() {
        synchronized (this) {
            currentUserId = null;
            status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
        }
        reportStatus(ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
    }

    /** Nothing in the app reads the received flags back, so this only answers whether the message exists. */
    public void setMessageReceivedStatus(int messageId, Message.ReceivedStatus status, ResultCallback<Boolean> callback) {
        answer(callback, findMessage(messageId) != null);
    }

    public void setMessageSentStatus(int messageId, Message.SentStatus status, ResultCallback<Boolean> callback) {
        Message message = findMessage(messageId);
        if (message != null) {
            message.setSentStatus(status);
        }
        answer(callback, message != null);
    }

    public void updateConversationInfo(Conversation.ConversationType type, String targetId, String title,
                                       String portraitUrl, ResultCallback<Boolean> callback) {
        Conversation conversation;
        synchronized (this) {
            conversation = conversations.get(targetId);
            if (conversation != null) {
                conversation.setConversationTitle(title);
                conversation.setPortraitUrl(portraitUrl);
            }
        }
        answer(callback, conversation != null);
    }

    /** Stores a new message (new id, sent and received now) in the target's conversation. */
    public void insertMessage(Conversation.ConversationType type, String targetId, String senderUserId,
                              MessageContent content, ResultCallback<Message> callback) {
        Message message = Message.obtain(targetId, type, content);
        message.setSenderUserId(senderUserId);
        message.setSentStatus(Message.SentStatus.SENT);
        long now = System.currentTimeMillis();
        message.setSentTime(now);
        message.setReceivedTime(now);
        store(message);
        answer(callback, message);
    }

    public void removeConversation(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        boolean removed;
        synchronized (this) {
            // The conversation's messages are deleted too, unlike RongCloud, which only takes the
            // conversation off the list and keeps its messages.
            removed = conversations.remove(targetId) != null;
            messages.remove(targetId);
        }
        answer(callback, removed);
    }

    public void clearConversations(ResultCallback<Boolean> callback, Conversation.ConversationType... types) {
        synchronized (this) {
            conversations.clear();
            messages.clear();
        }
        answer(callback, true);
    }

    /** Conversations with the latest message first. */
    public void getConversationList(ResultCallback<List<Conversation>> callback, Conversation.ConversationType... types) {
        List<Conversation> list;
        synchronized (this) {
            list = new ArrayList<>(conversations.values());
        }
        Collections.reverse(list);
        answer(callback, list);
    }

    /**
     * Up to count messages of the conversation, newest first, all older than oldestMessageId (-1 = from the
     * newest).
     */
    public void getHistoryMessages(Conversation.ConversationType type, String targetId, int oldestMessageId, int count,
                                   ResultCallback<List<Message>> callback) {
        List<Message> page = new ArrayList<>();
        synchronized (this) {
            List<Message> stored = messages.get(targetId);
            if (stored != null) {
                for (int i = stored.size() - 1; i >= 0 && page.size() < count; i--) {
                    Message message = stored.get(i);
                    if (oldestMessageId < 0 || message.getMessageId() < oldestMessageId) {
                        page.add(message);
                    }
                }
            }
        }
        answer(callback, page);
    }

    /**
     * pushContent and pushData are ignored here, unlike RongCloud, which uses them for the push
     * notification an offline receiver gets.
     */
    public void sendMessage(final Message message, String pushContent, String pushData,
                            final IRongCallback.ISendMessageCallback callback) {
        final String targetId = message.getTargetId();
        attach(message);
        post(new Runnable() {
            @Override
            public void run() {
                callback.onAttached(message);
                message.setSentStatus(Message.SentStatus.SENT);
                callback.onSuccess(message);
                deliver(message, targetId);
            }
        });
    }

    /**
     * The message is stored as SENDING and handed to onAttached with a listener; the caller uploads the image and
     * tells the listener, whose success(uri) sets the remote uri, marks the message SENT and calls onSuccess.
     */
    public void sendImageMessage(final Message message, String pushContent, String pushData,
                                 final SendImageMessageWithUploadListenerCallback callback) {
        attach(message);
        final UploadImageStatusListener listener = new UploadImageStatusListener(message, message.getTargetId(), callback);
        post(new Runnable() {
            @Override
            public void run() {
                callback.onAttached(message, listener);
            }
        });
    }

    /** Gives a message that is being sent its id, sender and time, and stores it as SENDING. */
    private void attach(Message message) {
        synchronized (this) {
            message.setSenderUserId(currentUserId);
        }
        message.setSentTime(System.currentTimeMillis());
        message.setSentStatus(Message.SentStatus.SENDING);
        store(message);
    }

    /**
     * A sent message reaches the receive listener when its target (as it was sent; the sender's callbacks may have
     * changed it since) is the connected user.
     */
    private void deliver(Message sent, String targetId) {
        String sender = sent.getSenderUserId();
        synchronized (this) {
            if (status != ConnectionStatusListener.ConnectionStatus.CONNECTED || !currentUserId.equals(targetId)) {
                return;
            }
        }
        Message received = Message.obtain(sender, Conversation.ConversationType.PRIVATE, sent.getContent());
        received.setSenderUserId(sender);
        received.setSentStatus(Message.SentStatus.SENT);
        received.setSentTime(sent.getSentTime());
        received.setReceivedTime(System.currentTimeMillis());
        store(received);
        OnReceiveMessageListener listener = receiveListener;
        if (listener != null) {
            listener.onReceived(received, 0);
        }
    }

    private synchronized void store(Message message) {
        message.setMessageId(++lastMessageId);
        String targetId = message.getTargetId();
        List<Message> list = messages.get(targetId);
        if (list == null) {
            list = new ArrayList<>();
            messages.put(targetId, list);
        }
        list.add(message);
        Conversation conversation = conversations.remove(targetId);
        if (conversation == null) {
            conversation = new Conversation();
            conversation.setTargetId(targetId);
        }
        conversation.setLatestMessage(message.getContent());
        conversation.setReceivedTime(System.currentTimeMillis());
        conversations.put(targetId, conversation);
    }

    private synchronized Message findMessage(int messageId) {
        for (List<Message> list : messages.values()) {
            for (Message message : list) {
                if (message.getMessageId() == messageId) {
                    return message;
                }
            }
        }
        return null;
    }

    private void reportStatus(final ConnectionStatusListener.ConnectionStatus newStatus) {
        post(new Runnable() {
            @Override
            public void run() {
                ConnectionStatusListener listener = statusListener;
                if (listener != null) {
                    listener.onChanged(newStatus);
                }
            }
        });
    }

    private static <T> void answer(final ResultCallback<T> callback, final T result) {
        if (callback == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    /** The in-process IM has no network to fail, so it reports no errors. */
    public enum ErrorCode {
    }

    /** Only ever passed as null by the app. */
    public abstract static class ConnectCallback {
    }

    public interface OnReceiveMessageListener {
        /** left: how many more messages are waiting; the in-process IM hands them over one by one. */
        boolean onReceived(Message message, int left);
    }

    public interface ConnectionStatusListener {
        void onChanged(ConnectionStatus status);

        enum ConnectionStatus {
            /**
             * KICKED_OFFLINE_BY_OTHER_CLIENT is never reported here, unlike RongCloud, which
             * reports it when the same user connects on another device.
             */
            CONNECTED, DISCONNECTED, KICKED_OFFLINE_BY_OTHER_CLIENT
        }
    }

    public abstract static class SendImageMessageWithUploadListenerCallback {
        public abstract void onAttached(Message message, UploadImageStatusListener listener);

        public abstract void onSuccess(Message message);

        public abstract void onError(Message message, ErrorCode errorCode);

        public abstract void onProgress(Message message, int progress);
    }

    /** Told by the app how the upload of an image message goes. */
    public class UploadImageStatusListener {
        private final Message message;
        private final String targetId;
        private final SendImageMessageWithUploadListenerCallback callback;

        UploadImageStatusListener(Message message, String targetId, SendImageMessageWithUploadListenerCallback callback) {
            this.message = message;
            this.targetId = targetId;
            this.callback = callback;
        }

        public void update(final int progress) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onProgress(message, progress);
                }
            });
        }

        public void success(final Uri remoteUri) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (message.getContent() instanceof ImageMessage) {
                        ((ImageMessage) message.getContent()).setRemoteUri(remoteUri);
                    }
                    message.setSentStatus(Message.SentStatus.SENT);
                    callback.onSuccess(message);
                    deliver(message, targetId);
                }
            });
        }
    }
}
