/*
 * Shows the user's conversation list. uiHandler is handed to a ConversationManager: codes 0 and 1
 * reload a sorted snapshot into the adapter and forward Action_News to the host, code 2 connects
 * the IM client, and code 10 may start the announce service. The manager is registered with
 * ImManager as message receiver until onDestroy clears it. Rows open a chat on tap, offer deletion
 * on long press, and show a preview, time, unread badge and a mark on the conversation whose
 * target matches currentUserId.
 */
package making.mf.com.momo.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.Calendar;
import java.util.List;

import making.mf.com.build.core.ConversationManager;
import making.mf.com.build.core.ImManager;
import making.mf.com.build.core.UserSession;
import making.mf.com.build.data.FragEvents;
import making.mf.com.build.prefs.PrefsHelper;
import making.mf.com.build.prefs.SensitiveTextMasker;
import making.mf.com.momo.R;
import making.mf.com.momo.acts.ChatActivity;
import making.mf.com.momo.acts.GiftActivity;
import making.mf.com.momo.base.BaseFragment;
import making.mf.com.momo.sers.NotiService;
import making.mf.com.momo.widget.CircleImageView;

public class NewsFragment extends BaseFragment {

    /**
     * Renewed on code 0 and passed to every bind.
     */
    private Calendar calendar;
    private ListView listView;
    private NewsAdapter adapter;
    private String currentUserId;
    private ImManager messageManager;
    private ConversationManager conversations;
    /**
     * Replaced as a whole by each reload; the adapter and both click handlers read positions from
     * it.
     */
    private List<Conversation> conversationList;

    /**
     * Returns 0 until onCreateView has created the manager.
     */
    public int getUnreadCount() {
        return conversations == null ? 0 : conversations.getTotalUnreadCount();
    }

    /**
     * Replaces the base setup without calling it, so BaseFragment's back arrow, saveButton and
     * loggedIn are not set here.
     */
    @Override
    protected void initTitleBar(View layout, String name) {
        ((TextView) layout.findViewById(R.id.title_tv_0)).setText(name);
        listView = (ListView) layout.findViewById(R.id.lv_news_list);
        adapter = new NewsAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Positions index conversationList, the same snapshot the adapter last drew, so
                // the tapped row and the opened chat match.
                Conversation conversation = conversationList.get(position);
                ChatActivity.startChat(getActivity(), conversation.getTargetId(), conversation.getConversationTitle(),
                        conversation.getPortraitUrl(), false);
            }
        });
        // Returning true consumes the long press, so the tap handler does not also run. Deletion
        // happens only after confirmation and goes through the manager by target id.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                final Conversation conversation = conversationList.get(position);
                new AlertDialog.Builder(getActivity()).setMessage("删除 " + conversation.getConversationTitle() + " 的聊天记录?")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                conversations.removeConversation(conversation.getTargetId());
                            }
                        }).show();
                return true;
            }
        });
        layout.findViewById(R.id.iv_news_gift).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(getActivity(), GiftActivity.class));
            }
        });
        messageManager = ImManager.getInstance();
        currentUserId = messageManager.getSendMark(getActivity());
        calendar = Calendar.getInstance();
        messageManager.setMessageReceiver(conversations);
    }

    /**
     * Requests a reload only when the manager exists and nothing is listed yet.
     */
    public void refreshIfEmpty() {
        if (conversations != null && (conversationList == null || conversationList.size() == 0)) {
            conversations.refreshConversations();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.activity_user_news, null);
        accountManager = UserSession.getInstance();
        // uiHandler is set by a field initializer, so it already exists when it is handed to the
        // manager here.
        conversations = new ConversationManager(getActivity(), uiHandler, currentUserId);
        initTitleBar(layout, "私信");
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the manager so ImManager stops delivering to it once the fragment is gone.
        messageManager.clearMessageReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Retries reading currentUserId while it is still empty and getRemainingLollipop is
        // positive, then redraws so rows can show the mark.
        if (TextUtils.isEmpty(currentUserId)) {
            if (UserSession.getInstance().getRemainingLollipop() > 0) {
                currentUserId = messageManager.getSendMark(getActivity());
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unread counts are saved each time the fragment stops.
        conversations.saveUnreadCounts();
    }

    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Codes 0 and 1 both take a fresh sorted snapshot and redraw. Only 0 renews
                // calendar, and only 1 schedules code 10 one second later.
                case 0:
                    calendar = Calendar.getInstance();
                    conversationList = conversations.sortedConversations();
                    adapter.notifyDataSetChanged();
                    sendEvent(FragEvents.Action_News);
                    break;
                case 1:
                    conversationList = conversations.sortedConversations();
                    adapter.notifyDataSetChanged();
                    sendEmptyMessageDelayed(10, 1000);
                    sendEvent(FragEvents.Action_News);
                    break;
                case 2:
                    // Code 2 connects the IM client with the session's token.
                    messageManager.connect(accountManager.getRcToken());
                    break;
                case 10:
                    // getActivity() is null once detached, which the delayed code 10 can outlive.
                    if (getActivity() != null && !conversations.hasNewsConversation()) {
                        // Runs only while attached, when there is no news conversation and the
                        // "AnnounceMsg" preference, defaulting to true, is set.
                        if (PrefsHelper.getBoolean(getActivity(), "AnnounceMsg", true)) {
                            NotiService.start(getActivity(), "Action_Announce");
                        }
                    }
                    break;
            }
        }
    };

    private class NewsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list, before the first reload, shows as empty.
            return null == conversationList ? 0 : conversationList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and then recycled. The holder kept in the tag avoids repeated
            // lookups, and bind sets every view so no stale data remains.
            if (null == convertView) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_news_item, null);
                holder = new ViewHolder();
                holder.avatar = (CircleImageView) convertView.findViewById(R.id.iv_news_avatar);
                holder.avatar.setBorderWidth(4);
                holder.avatar.setBorderColor(Color.WHITE);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_news_name);
                holder.contentText = (TextView) convertView.findViewById(R.id.tv_news_content);
                holder.timeText = (TextView) convertView.findViewById(R.id.tv_news_time);
                holder.unreadText = (TextView) convertView.findViewById(R.id.tv_news_unread);
                holder.markView = convertView.findViewById(R.id.iv_chat_mark);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Conversation conversation = conversationList.get(position);
            holder.bind(conversation, calendar);
            return convertView;
        }

        private class ViewHolder {
            CircleImageView avatar;
            TextView nameText;
            TextView contentText;
            TextView timeText;
            TextView unreadText;
            View markView;

            public void bind(Conversation conversation, Calendar calendar) {
                nameText.setText(conversation.getConversationTitle());
                MessageContent content = conversation.getLatestMessage();
                // Cleared first, so a recycled row shows no other conversation's preview.
                contentText.setText("");
                if (content != null) {
                    // Text is masked only when the message's user info names the conversation's
                    // target. Image and voice messages show bracketed labels, and other content
                    // types leave the preview blank.
                    if (content instanceof TextMessage) {
                        UserInfo info = content.getUserInfo();
                        String text = ((TextMessage) content).getContent();
                        if (info != null && TextUtils.equals(info.getUserId(), conversation.getTargetId())) {
                            text = new SensitiveTextMasker().maskSensitive(text);
                        }
                        contentText.setText(text);
                    } else if (content instanceof ImageMessage) {
                        contentText.setText("[图片]");
                    } else if (content instanceof VoiceMessage) {
                        contentText.setText("[语音]");
                    } else if (content instanceof InformationNotificationMessage) {
                        InformationNotificationMessage notify = (InformationNotificationMessage) content;
                        contentText.setText(notify.getMessage());
                    }
                }
                // The avatar decodes as a 200-pixel square, with the default head image while
                // loading or when there is no URL.
                loadImage(conversation.getPortraitUrl(), R.drawable.chat_head_img_default, 200, avatar);
                timeText.setText(formatTime(conversation.getReceivedTime()));
                // INVISIBLE rather than GONE keeps the badge's space in the row.
                if (conversation.getUnreadMessageCount() > 0) {
                    unreadText.setVisibility(View.VISIBLE);
                    unreadText.setText("" + conversation.getUnreadMessageCount());
                } else {
                    unreadText.setVisibility(View.INVISIBLE);
                }
                // The mark shows only when currentUserId is set, equals this conversation's target
                // and the session is not a valid member. The else branch resets recycled rows.
                if (!TextUtils.isEmpty(currentUserId) && TextUtils.equals(conversation.getTargetId(), currentUserId)
                        && !accountManager.isValidMember()) {
                    markView.setVisibility(View.VISIBLE);
                } else {
                    markView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
