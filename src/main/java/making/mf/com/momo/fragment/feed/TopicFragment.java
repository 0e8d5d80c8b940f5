/*
 * Shows a vertical feed of user topics with pull-to-refresh, praise toggling, and taps that open a
 * profile, a chat or a photo. A Handler drives loading through its messages. Message 10 polls
 * UserSession every 500 ms until a reload is required, then reads membership and fetches topics.
 * Message 11 redraws the list and stops the spinner. Message 12 handles pull-to-refresh, and
 * message 13 ends a refresh with a toast. onResume starts polling while the list is empty, and
 * binding the last item polls again to fetch and merge more topics. The isVerified flag decides
 * how photos are loaded and what a photo tap does.
 */
package making.mf.com.momo.fragment.feed;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import making.mf.com.build.core.UserSession;
import making.mf.com.build.data.entity.TopicInfo;
import making.mf.com.build.data.struct.BaseResult;
import making.mf.com.build.data.struct.TopicsResult;
import making.mf.com.build.net.NetworkClient;
import making.mf.com.build.net.ResultCallback;
import making.mf.com.momo.R;
import making.mf.com.momo.acts.ChatActivity;
import making.mf.com.momo.acts.PageActivity;
import making.mf.com.momo.acts.PhotoActivity;
import making.mf.com.momo.dialog.TopicVipDialog;
import making.mf.com.momo.dialog.VerifyTaskDialog;
import making.mf.com.momo.base.BaseFragment;
import making.mf.com.momo.widget.CircleImageView;

/**
 * 用户动态
 */

public class TopicFragment extends BaseFragment {

    private SwipeRefreshLayout refreshLayout;
    private TopicVipDialog viewLimiter;
    private VerifyTaskDialog noticeHelper;
    private RecyclerView recyclerView;
    private TopicAdapter adapter;
    private UserSession userSession;
    private List<TopicInfo> topics;
    private int pageNum = 1;
    /**
     * Copied from userSession.isValidMember() when a load starts and whenever onResume sees it
     * differ.
     */
    private boolean isVerified = false;

    private void initList(){
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DefaultItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);
        recyclerView.setAdapter(adapter);
        // 添加item间隙
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every item except the first gets a 2dp gap above it.
                if (parent.getChildAdapterPosition(view) > 0)
                    outRect.top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
                // Offsets are only requested for existing items, and the adapter reports zero
                // items while topics is null, so topics is non-null here. The last item gets an
                // 8dp bottom margin.
                if (parent.getChildAdapterPosition(view) == topics.size() - 1)
                    outRect.bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * Sends the praise request for the topic's id. The local praise flag and count are flipped
     * only when the server reports success, so a failed request leaves the card unchanged.
     */
    private void togglePraise(final int position){
        String url = "https://app.example/api/v1/topic/praise/" + topics.get(position).getId();
        NetworkClient.getWithParams(url, new ResultCallback<BaseResult>() {
            @Override
            public void onSuccess(BaseResult dataResult) {
                if (dataResult.isRequestOk()) {
                    // Looks the topic up again by the position captured when the request was sent.
                    TopicInfo topic = topics.get(position);
                    if (topic.isPraise()){
                        topic.setPraise(0);
                        // The count is adjusted locally by one in either direction; the response
                        // is not read for a new count.
                        topic.setPraiseNum(topic.getPraiseNum() - 1);
                    } else {
                        topic.setPraise(1);
                        topic.setPraiseNum(topic.getPraiseNum() + 1);
                    }
                    // Redraws the whole list rather than just the changed row.
                    adapter.notifyDataSetChanged();
                }
            }
        }, null);
    }

    private class TopicViewHolder extends RecyclerView.ViewHolder {

        public CircleImageView avatarView;
        public TextView nameView, ageView, authView, timeView, readView, chatView, praiseView;
        public ImageView photoView;

        public TopicViewHolder(){
            super(LayoutInflater.from(getActivity()).inflate(R.layout.layout_card_news, null));
            avatarView = itemView.findViewById(R.id.civ_news_avatar);
            nameView = itemView.findViewById(R.id.tv_news_name);
            ageView = itemView.findViewById(R.id.tv_news_age);
            authView = itemView.findViewById(R.id.tv_news_auth);
            timeView = itemView.findViewById(R.id.tv_news_time);
            readView = itemView.findViewById(R.id.tv_news_read);
            chatView = itemView.findViewById(R.id.tv_news_chat);
            praiseView = itemView.findViewById(R.id.tv_news_praise);
            photoView = itemView.findViewById(R.id.iv_news_photo);
        }

        public void bind(int position){
            final TopicInfo topic = topics.get(position);
            loadImage(topic.getAvatar(), R.drawable.chat_head_img_default, 200, avatarView);
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TopicInfo topic = topics.get(position);
                    // Compares the topic's uid with the logged-in user's id. Tapping one's own
                    // avatar does nothing.
                    boolean isSelf = TextUtils.equals(topic.getUid(), userSession.getUser().getId());
                    if (!isSelf){
                        PageActivity.startWithInfo(getActivity(), topic.getUid(), topic.getName(), topic.getAvatar());
                    }
                }
            });
            // Calls the two-argument overload below, which picks plain or rounded loading from
            // isVerified.
            loadImage(topic.getUrl(), photoView);
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Verified members open the full photo. Otherwise a gender value of 1 shows
                    // the TopicVipDialog, and any other value shows the verify-task message.
                    if (isVerified) // 已认证
                        PhotoActivity.start(getActivity(), topics.get(position).getUrl());
                    else if (userSession.getGender() == 1){
                        viewLimiter.show();
                    } else
                        noticeHelper.showMessage("完成认证任务无限制浏览用户动态");
                }
            });
            nameView.setText(topic.getName());
            // Age and height text are set only for positive values.
            if (topic.getAge() > 0)
                ageView.setText(topic.getAge() + "岁");
            if (topic.getHeight() > 0)
                authView.setText(topic.getHeight() + "cm");
            // Topic time is in seconds. The long literal keeps the multiplication out of int range
            // limits, since any value above 2,147,483 seconds times 1000 would overflow an int.
            timeView.setText(formatTime(topic.getTime() * 1000L));
            readView.setText(topic.getReadNum() + " 人看过");
            // Concatenating with "" passes a string, because setText(int) would treat the number
            // as a resource id.
            praiseView.setText(topic.getPraiseNum() + "");
            // The selected state is what marks the praise view as praised.
            praiseView.setSelected(topic.isPraise());
            praiseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePraise(position);
                }
            });
            // 点击发消息
            chatView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TopicInfo topic = topics.get(position);
                    // As with the avatar, no chat opens for the user's own topics.
                    boolean isSelf = TextUtils.equals(topic.getUid(), userSession.getUser().getId());
                    if (isSelf == false){
                        ChatActivity.startChat(getActivity(), topic.getUid(), topic.getName(), topic.getAvatar(), false);
                    }
                }
            });
        }
    }

    private class TopicAdapter extends RecyclerView.Adapter<TopicViewHolder> {
        @Override
        public int getItemCount() {
            return topics != null ? topics.size() : 0;
        }

        @Override
        public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TopicViewHolder();
        }

        @Override
        public void onViewRecycled(TopicViewHolder holder) {

        }

        @Override
        public void onBindViewHolder(TopicViewHolder holder, final int position){
            holder.bind(position);
            // True only for the last position: with 10 topics, only position 9 exceeds 8. The
            // check triggers loading of more topics after 300 ms unless a load poll is already
            // queued.
            if (position > topics.size() - 2){
                if (!handler.hasMessages(10))
                    handler.sendEmptyMessageDelayed(10, 300);
            }
        }
    }

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 10:
                    // Until UserSession reports a reload is required, the message re-posts itself
                    // every 500 ms. The loop ends only when that happens or when onDestroyView
                    // clears the queue.
                    if (userSession.isReloadRequired()) {
                        isVerified = userSession.isValidMember();
                        loadTopics();
                    } else
                        sendEmptyMessageDelayed(10, 500);
                    break;
                // Also sent by onResume when membership changes, so visible cards rebind with the
                // new photo style.
                case 11:
                    adapter.notifyDataSetChanged();
                    refreshLayout.setRefreshing(false);
                    break;
                case 12:
                    // With topics already shown, a pull-to-refresh fetches nothing; after 300 ms
                    // it just ends with a "已更新到最新动态" toast. An empty list starts the load poll
                    // instead.
                    if (topics != null && topics.size() != 0)
                        sendEmptyMessageDelayed(13, 300);
                    else
                        sendEmptyMessage(10);
                    break;
                case 13:
                    refreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity(), "已更新到最新动态", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private void initView(View myView){
        ((TextView) myView.findViewById(R.id.title_tv_0)).setText("动态");
        // The recycler view must be found before initList, and initList sets the adapter, so
        // onCreateView has to create the adapter first.
        recyclerView = myView.findViewById(R.id.rv_main_list);
        initList();
        refreshLayout = myView.findViewById(R.id.rl_layout_news);
        refreshLayout.setColorSchemeColors(getActivity().getResources().getColor(R.color.red_new));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh is routed through message 12 so the handler decides whether to
                // load.
                handler.sendEmptyMessage(12);
            }
        });
        viewLimiter = new TopicVipDialog(getActivity());
        noticeHelper = new VerifyTaskDialog(getActivity());
    }

    private void loadImage(String url, ImageView imageView){
        // Both paths use the same placeholder and size; non-verified users get the rounded
        // variant.
        if (isVerified)
            loadImage(url, R.drawable.bg_default_photo, 600, imageView);
        else
            loadRoundedImage(url, R.drawable.bg_default_photo, 600, imageView);
    }

    private void loadTopics(){
        // On the first successful response the returned list becomes topics directly. Later
        // responses append only items that topics.contains does not already hold, so repeated
        // results are skipped by equality. A null list on first load leaves topics null, and the
        // adapter keeps showing nothing.
        NetworkClient.getAuthorized("https://app.example/api/v1/topic/recommend", new ResultCallback<TopicsResult>() {
            @Override
            public void onSuccess(TopicsResult result) {
                if (result.isRequestOk()) {
                    if (topics == null || topics.size() == 0)
                        topics = result.getList();
                    else if (result.getList() != null) {
                        for (TopicInfo topicInfo : result.getList()) {
                            if (!topics.contains(topicInfo))
                                topics.add(topicInfo);
                        }
                    }
                    // Redrawing through message 11 also stops the spinner; the direct call covers
                    // the same state immediately.
                    if (handler != null)
                        handler.sendEmptyMessage(11);
                    if (refreshLayout != null)
                        refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Adapter and session are created before initView because initList attaches the adapter
        // and later callbacks read the session.
        View myView = inflater.inflate(R.layout.activity_user_topic, null);
        adapter = new TopicAdapter();
        userSession = UserSession.getInstance();
        initView(myView);
        return myView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty feed shows the spinner and starts the 500 ms load poll, so the first load waits
        // on UserSession.
        if (topics == null || topics.size() == 0){
            handler.sendEmptyMessageDelayed(10, 500);
            refreshLayout.setRefreshing(true);
        }
        // A membership change since the last check switches photo loading and photo-tap behaviour,
        // so the list is redrawn at once.
        if (isVerified != userSession.isValidMember()){
            isVerified = userSession.isValidMember();
            handler.sendEmptyMessage(11);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the repeating load check and any pending redraw, so none runs against a destroyed
        // view; onResume schedules the load again while the list is empty.
        handler.removeCallbacksAndMessages(null);
    }

}
