// Stand-in for RongCloud's io.rong.imlib.model.Message (the IM SDK is not served): one chat message in a
// conversation, as kept by the in-process RongIMClient.
package io.rong.imlib.model;

public class Message {
    private int messageId;
    private String targetId;
    private String senderUserId;
    private MessageContent content;
    private long sentTime;
    private long receivedTime;
    private String extra;
    private SentStatus sentStatus;

    /** Only the PRIVATE conversation type exists, so the type is not kept. */
    public static Message obtain(String targetId, Conversation.ConversationType type, MessageContent content) {
        Message message = new Message();
        message.targetId = targetId;
        message.content = content;
        return message;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public void setSenderUserId(String senderUserId) {
        this.senderUserId = senderUserId;
    }

    public MessageContent getContent() {
        return content;
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public SentStatus getSentStatus() {
        return sentStatus;
    }

    public void setSentStatus(SentStatus sentStatus) {
        this.sentStatus = sentStatus;
    }

    /**
     * Only SENDING and SENT exist here; RongCloud also has states such as FAILED, RECEIVED and
     * READ.
     */
    public enum SentStatus {
        SENDING, SENT
    }

    /** The receiving side's flags for a message (0 = none set); nothing in the app reads them back. */
    public static class ReceivedStatus {
        public ReceivedStatus(int flag) {
        }
    }
}
