package making.mf.com.build.core;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import making.mf.com.build.prefs.PrefsHelper;

/**
 * 会话列表：保存私聊会话和各会话的未读数（未读数存于 "NewsUnread"），变化时通知页面。
 * uiHandler 消息：0 列表变化，1 列表加载完成，2 未连接需重连。
 */
public class ConversationManager
{
    /**
     * Holds a JSON map of target id to count. It is restored in the constructor and written only
     * by saveUnreadCounts.
     */
    private static final String unreadKey = "NewsUnread";
    /**
     * Target id that hasNewsConversation looks for.
     */
    private static final String newsTargetId = "1000000";

    private Context context;
    private Handler uiHandler;
    private RongIMClient imClient;
    private List<Conversation> conversations;
    private HashMap<String, Integer> unreadCounts;

    /**
     * @param sendMark 页面当时的发送标记，会话列表不依赖它
     */
    public ConversationManager(Context context, Handler handler, String sendMark)
    {
        this.context = context.getApplicationContext();
        uiHandler = handler;
        imClient = RongIMClient.getInstance();
        conversations = new ArrayList<>();
        unreadCounts = new HashMap<>();
        String saved = PrefsHelper.getString(this.context, unreadKey);
        if (!TextUtils.isEmpty(saved))
        {
            try
            {
                // Bad or mismatched JSON is ignored, which leaves the counts empty instead of
                // failing construction.
                HashMap<String, Integer> counts = new Gson().fromJson(saved, new TypeToken<HashMap<String, Integer>>(){}.getType());
                if (counts != null)
                {
                    unreadCounts.putAll(counts);
                }
            }
            catch (Exception ignored){}
        }
        // The load is asynchronous. The list stays empty until message 1 arrives, or message 2 if
        // not connected.
        refreshConversations();
    }

    /**
     * 重新加载会话列表，未连接时先通知页面重连（连接成功后页面会再次加载）
     */
    public void refreshConversations()
    {
        if (!ImManager.getInstance().isConnected())
        {
            uiHandler.sendEmptyMessage(2);
            // The cached conversations keep their previous contents.
            return;
        }
        loadConversations(1);
    }

    /**
     * 收到或发出消息，isNew 为对方发来且不在当前聊天页的消息
     */
    public void onMessageReceived(Message msg, boolean isNew)
    {
        if (isNew && !TextUtils.isEmpty(msg.getTargetId()))
        {
            // The count is raised before the reload, so filterConversations already sees the new
            // value.
            unreadCounts.put(msg.getTargetId(), getUnread(msg.getTargetId()) + 1);
        }
        // The reload also runs for messages that are not new, so latest messages and order
        // refresh. The page then gets message 0.
        loadConversations(0);
    }

    public void clearUnread(String targetId)
    {
        // The page is notified only when a local count existed. Cached conversations are zeroed at
        // once rather than after a reload.
        if (unreadCounts.remove(targetId) != null)
        {
            for (Conversation conversation : conversations)
            {
                if (TextUtils.equals(conversation.getTargetId(), targetId))
                {
                    conversation.setUnreadMessageCount(0);
                }
            }
            uiHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Sums the cached counts, which filterConversations took from local records.
     */
    public int getTotalUnreadCount()
    {
        int total = 0;
        for (Conversation conversation : conversations)
        {
            total += conversation.getUnreadMessageCount();
        }
        return total;
    }

    public void removeConversation(String targetId)
    {
        unreadCounts.remove(targetId);
        // Iterates backwards, so removing by index does not skip the following element.
        for (int i = conversations.size() - 1; i >= 0; i--)
        {
            if (TextUtils.equals(conversations.get(i).getTargetId(), targetId))
            {
                conversations.remove(i);
            }
        }
        // No callback is passed, so the result on the IM side is not observed.
        imClient.removeConversation(Conversation.ConversationType.PRIVATE, targetId, null);
        uiHandler.sendEmptyMessage(0);
    }

    /**
     * Nothing here calls this. Counts not saved by the owner are lost when the manager goes away.
     */
    public void saveUnreadCounts()
    {
        PrefsHelper.putString(context, unreadKey, new Gson().toJson(unreadCounts));
    }

    /**
     * @return 按最后消息时间由新到旧排列的会话
     */
    public List<Conversation> sortedConversations()
    {
        // Sorts a copy, so the cached list keeps the order the client returned.
        List<Conversation> sorted = new ArrayList<>(conversations);
        Collections.sort(sorted, new Comparator<Conversation>()
        {
            @Override
            public int compare(Conversation a, Conversation b)
            {
                // Comparing b to a gives descending time, newest first.
                return Long.compare(b.getReceivedTime(), a.getReceivedTime());
            }
        });
        return sorted;
    }

    /**
     * @return 是否已有系统消息会话
     */
    public boolean hasNewsConversation()
    {
        for (Conversation conversation : conversations)
        {
            if (TextUtils.equals(conversation.getTargetId(), newsTargetId))
            {
                return true;
            }
        }
        return false;
    }

    private int getUnread(String targetId)
    {
        Integer count = unreadCounts.get(targetId);
        return count == null ? 0 : count;
    }

    private void loadConversations(final int what)
    {
        imClient.getConversationList(new RongIMClient.ResultCallback<List<Conversation>>()
        {
            @Override
            public void onSuccess(List<Conversation> list)
            {
                conversations = filterConversations(list);
                uiHandler.sendEmptyMessage(what);
            }

            // On error the page gets no message and the previous list is kept.
            @Override
            public void onError(RongIMClient.ErrorCode code)
            {
            }
        }, Conversation.ConversationType.PRIVATE);
    }

    /**
     * 只保留会话对象本人的会话（最后一条消息的扩展信息即对方信息），转发用的渠道会话不显示；
     * 标题、头像取自扩展信息，未读数取自本地记录
     */
    private List<Conversation> filterConversations(List<Conversation> list)
    {
        List<Conversation> result = new ArrayList<>();
        if (list == null)
        {
            return result;
        }
        ImManager imManager = ImManager.getInstance();
        for (Conversation conversation : list)
        {
            UserInfo info = null;
            try
            {
                // A message whose user info throws is treated like one without info and skipped.
                info = imManager.getUserInfo(conversation.getLatestMessage());
            }
            catch (Exception ignored){}
            if (info == null || !TextUtils.equals(info.getUserId(), conversation.getTargetId()))
            {
                continue;
            }
            if (TextUtils.isEmpty(conversation.getConversationTitle()))
            {
                conversation.setConversationTitle(info.getName());
            }
            if (TextUtils.isEmpty(conversation.getPortraitUrl()) && info.getPortraitUri() != null)
            {
                conversation.setPortraitUrl(info.getPortraitUri().toString());
            }
            // Replaces the client's unread count with the local one, or 0 when none is recorded.
            conversation.setUnreadMessageCount(getUnread(conversation.getTargetId()));
            result.add(conversation);
        }
        return result;
    }
}
