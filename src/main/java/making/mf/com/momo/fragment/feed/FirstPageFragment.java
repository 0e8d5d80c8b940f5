/*
 * Shows a scrolling feed of profile cards fetched from the home endpoint and keeps a short cached
 * "first page" at its top. loadData posts each result to the handler as message 0, which merges it
 * into entities, restores the cached entries, refreshes CardAdapter and then runs checkWelcome.
 * Every other change to the list (likes, paging, opening a profile, the welcome dialog) also
 * passes through the handler as a numbered message. The fragment shares state through the fields
 * entities, page and likeIndex and through the preference keys FIRSTLIST, FIRST_TEMPTIME,
 * NotiList, NotiWelcome and LOCALLIST. createView must run before any result arrives, because the
 * callbacks use refreshLayout, adapter and hiAllButton.
 */
package making.mf.com.momo.fragment.feed;

import android.content.DialogInterface;
import android.content.Intent;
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import making.mf.com.build.core.UserSession;
import making.mf.com.build.data.entity.CacheData;
import making.mf.com.build.data.entity.InfoEntity;
import making.mf.com.build.data.struct.FirstResult;
import making.mf.com.build.net.NetworkClient;
import making.mf.com.build.net.ResultCallback;
import making.mf.com.build.prefs.PrefsHelper;
import making.mf.com.momo.R;
import making.mf.com.momo.acts.GuideActivity;
import making.mf.com.momo.acts.PageActivity;
import making.mf.com.momo.dialog.VerifyTaskDialog;
import making.mf.com.momo.dialog.VipDialog;
import making.mf.com.momo.dialog.WelcomeDialog;
import making.mf.com.momo.fragment.BaseContentFragment;
import making.mf.com.momo.sers.NotiService;

public class FirstPageFragment extends BaseContentFragment {

    /**
     * Created without a looper argument, so it runs messages on the looper of the thread that
     * constructs the fragment. Delayed sends together with hasMessages checks let repeated
     * triggers collapse into one pending action.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes: 0 carries a fetched list, 10 starts the first load, 11 loads the next page,
            // 12 ends a pull-to-refresh, 2 likes one card (arg1 is its index), 3 opens a profile
            // (arg1 is its index), 4 likes a batch, 100 shows the welcome dialog and 101 starts
            // the chat service.
            switch (msg.what) {
                case 0: {
                    if (msg.obj != null) {
                        List<InfoEntity> list = (List<InfoEntity>) msg.obj;
                        // On the first page the new results go in front of whatever is already
                        // held, and restoreFirstList then moves the cached entries above them.
                        // Results for any later page are appended at the end.
                        if (page == 1) {
                            if (null == entities || entities.size() == 0) {
                                entities = list;
                            } else {
                                entities.addAll(0, list);
                            }
                            restoreFirstList();
                        } else {
                            entities.addAll(list);
                        }
                        adapter.notifyDataSetChanged();
                        // Runs after every successful load, not only the first, so the day check
                        // and the delayed message 101 repeat with each page.
                        checkWelcome();
                    }
                }
                break;
                case 10: {
                    loadData();
                }
                break;
                case 11: {
                    // page changes only the branch that message 0 takes; the request that loadData
                    // sends carries no page value.
                    page += 1;
                    loadData();
                }
                break;
                case 12: {
                    // Sent only when a pull-to-refresh finds the list non-empty, so the spinner
                    // stops after two seconds without fetching anything.
                    refreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity(), "已更新到最新推荐", Toast.LENGTH_SHORT).show();
                }
                break;
                case 2: {
                    final int index = msg.arg1;
                    InfoEntity infoEntity = entities.get(index);
                    Toast.makeText(getActivity(), "你的爱意传递给她啦~", Toast
                            .LENGTH_SHORT).show();
                    infoEntity.setLiked(true);
                    // The liked flag is written back to the cache only when a cached first page
                    // already exists, and saveFirstList stores no more than the first 15 entries.
                    if (!TextUtils.isEmpty(PrefsHelper.getString(getActivity(), "FIRSTLIST"))) {
                        saveFirstList();
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
                case 3: {
                    InfoEntity entity = entities.get(msg.arg1);
                    PageActivity.startWithInfo(getActivity(), entity.getId(), entity.getName(), entity
                            .getPortrait());
                }
                break;
                case 4: {
                    // likeIndex persists across taps, so each tap marks the next 8 entries. With
                    // 20 entries the first three taps mark 0–7, 8–15 and 16–19; a fourth tap marks
                    // nothing but still shows the toast.
                    for (int count = 0; likeIndex < entities.size() && count < 8; count++) {
                        InfoEntity info = entities.get(likeIndex);
                        info.setLiked(true);
                        likeIndex++;
                    }
                    adapter.notifyDataSetChanged();
                    Toast.makeText(getActivity(), "你的爱意传递给TA们啦~", Toast.LENGTH_SHORT).show();
                }
                break;
                case 100: {
                    showNotiDialog();
                }
                break;
                case 101: {
                    NotiService.start(getActivity(), "Action_Chat");
                }
                break;
            }
        }
    };
    protected RecyclerView recyclerView;
    protected RecyclerView.Adapter adapter;
    protected List<InfoEntity> entities;
    private int page = 1;
    /**
     * Index of the first entry that the next batch like (message 4) will mark.
     */
    private int likeIndex = 0;
    private String currentCity;
    protected SwipeRefreshLayout refreshLayout;
    private ImageView hiAllButton;
    /**
     * Both dialogs are built on first use and reused afterwards.
     */
    private VipDialog authDialog;
    private VerifyTaskDialog notiDialog;

    /**
     * A user whose gender is 1 gets the VipDialog. Anyone else gets the VerifyTaskDialog with a
     * fixed message.
     */
    private void showAuthTip() {
        if (UserSession.getInstance().getGender() == 1) {
            if (null == authDialog) {
                authDialog = new VipDialog(getActivity());
            }
            authDialog.show();
        } else {
            if (null == notiDialog) {
                notiDialog = new VerifyTaskDialog(getActivity());
            }
            notiDialog.showMessage("完成认证任务无限给男神打招呼！");
        }
    }

    /**
     * Builds a list of up to six profiles for the WelcomeDialog and records their ids in NotiList.
     * It then inserts into the feed any of those profiles that the feed lacks, and caches the
     * first page. Nothing after the cache picks runs when entities is null.
     */
    private void showNotiDialog() {
        ArrayList<InfoEntity> notiList = new ArrayList<>();
        ArrayList<String> idNotiList = new ArrayList<>();

        CacheData cacheData = UserSession.getInstance()
                .getNoticeConfig(getActivity());
        if (null != cacheData) {
            List<String> startList = cacheData.getItems();
            // Takes three consecutive cached items from a random start, wrapping round. With items
            // [a,b,c,d] and a start of 3, it picks d, a, b. The item list must be non-empty,
            // because nextInt(0) throws.
            int startIndex = new Random().nextInt(startList.size());
            idNotiList.add(startList.get(startIndex % startList.size()));
            notiList.add(cacheData.getUserEntity(startList.get(startIndex % startList.size())));

            idNotiList.add(startList.get((startIndex + 1) % startList.size()));
            notiList.add(cacheData.getUserEntity(startList.get((startIndex + 1) % startList.size())));

            idNotiList.add(startList.get((startIndex + 2) % startList.size()));
            notiList.add(cacheData.getUserEntity(startList.get((startIndex + 2) % startList.size())));
        }


        String oldNotiList = PrefsHelper.getString(getActivity(), "NotiList");
        if (null != entities) {
            int crtIndex = 1;
            // Adds feed entries at indices 1, 3, 5 and so on, each into the middle of notiList,
            // while putting its id at the front of idNotiList. Starting from [d,a,b] with feed
            // entries e1, e3, e5, the list becomes [d,e1,a,b], then [d,e1,e3,a,b], then
            // [d,e1,e5,e3,a,b]. It stops at six entries or at the end of the feed. Without
            // cacheData the list holds feed entries only.
            while (notiList.size() < 6 && (crtIndex < entities.size())) {
                int position = notiList.size() / 2;
                InfoEntity entry = entities.get(crtIndex);
                notiList.add(position, entry);
                idNotiList.add(0, entities.get(crtIndex).getId());
                crtIndex += 2;
                // When at least four more entries follow the new index, the next two feed entries
                // are handed to cacheData.setNewItem. saveNoticeConfig below stores the changed
                // config.
                if (crtIndex + 3 < entities.size() && null != cacheData) {
                    cacheData.setNewItem(entities.get(crtIndex));
                    cacheData.setNewItem(entities.get(crtIndex + 1));
                }
            }

            StringBuilder sb = new StringBuilder();
            if (idNotiList.size() > 0) {
                for (int k = 0; k < idNotiList.size(); k++) {
                    // Membership is tested on whole ids of the stored comma-joined string.
                    if (!("," + oldNotiList + ",").contains("," + idNotiList.get(k) + ",")) {
                        sb.append(",").append(idNotiList.get(k));
                    }
                }
            }
            // substring(1) drops the leading comma. With new ids a, b and stored "c", ",a,b" + ","
            // + "c" gives "a,b,c". With no new ids the result is just "c", or "" when none is stored.
            if (TextUtils.isEmpty(oldNotiList)) {
                PrefsHelper.putString(this.getActivity(), "NotiList", sb.length() > 0 ? sb.substring(1) : "");
            } else {
                PrefsHelper.putString(getActivity(), "NotiList",
                        sb.append(",").append(oldNotiList).substring(1));
            }

            UserSession.getInstance().saveNoticeConfig(getActivity());

            // Dismissing the dialog starts the chat service and saves the feed again, so the liked
            // state set meanwhile is kept.
            WelcomeDialog dialog = new WelcomeDialog(getActivity(), new DialogInterface
                    .OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    NotiService.start(getActivity(), "Action_Chat");
                    adapter.notifyDataSetChanged();
                    saveFirstList();
                }
            });
            dialog.bindInfos(notiList);
            // Stores today's day of the year, so that checkWelcome skips this dialog for the rest
            // of the day.
            PrefsHelper.putInt(this.getActivity(), "NotiWelcome", Calendar.getInstance().get(Calendar
                    .DAY_OF_YEAR));
            // contains compares by InfoEntity.equals, so a profile already in the feed is not
            // added a second time.
            for (InfoEntity item : notiList) {
                if (!entities.contains(item)) {
                    // The index is 6–8, or the end of a feed holding fewer entries.
                    int p = Math.min(new Random().nextInt(3) + 6, entities.size());
                    entities.add(p, item);
                }
            }
            adapter.notifyDataSetChanged();
            saveFirstList();
            // Starts the 90-minute window in which restoreFirstList reuses FIRSTLIST. This is the
            // only place that writes the timestamp.
            PrefsHelper.putLong(getActivity(), "FIRST_TEMPTIME", System.currentTimeMillis());
        }
    }

    /**
     * Stores at most the first 15 entries as JSON. A feed of 20 saves indices 0–14.
     */
    private void saveFirstList() {
        if (entities.size() < 15) {
            PrefsHelper.putString(getActivity(), "FIRSTLIST", new Gson().toJson(entities));
        } else {
            PrefsHelper.putString(getActivity(), "FIRSTLIST", new Gson().toJson(entities.subList(0, 15)));
        }
    }

    /**
     * After 90 minutes (5,400,000 ms) from FIRST_TEMPTIME, the cache is cleared and the fresh list
     * is left as it is. Otherwise any fresh entry equal to a cached one is removed, and the whole
     * cached list is placed at the top. Where the two lists overlap, the cached copy is kept, with
     * its liked flag.
     */
    private void restoreFirstList() {
        long lastTime = PrefsHelper.getLong(getActivity(), "FIRST_TEMPTIME");
        if (System.currentTimeMillis() > lastTime + 90 * 60 * 1000) {
            PrefsHelper.putString(getActivity(), "FIRSTLIST", "");
        } else {
            String firstList = PrefsHelper.getString(getActivity(), "FIRSTLIST");
            if (!TextUtils.isEmpty(firstList)) {
                Type type = new TypeToken<List<InfoEntity>>() {
                }.getType();
                List<InfoEntity> oldFirstList = new Gson().fromJson(firstList, type);
                if (null != oldFirstList) {
                    int k = entities.size();
                    // Walking from the end means a removal never shifts an index that is still to
                    // be checked.
                    while (k > 0) {
                        if (oldFirstList.contains(entities.get(k - 1))) {
                            entities.remove(k - 1);
                        }
                        k--;
                    }
                    entities.addAll(0, oldFirstList);
                }
            }
        }
    }

    protected View createView(final LayoutInflater inflater) {
        View rootView = inflater.inflate(R.layout.layout_first_page, null);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_main_list);
        initRecyclerView();

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.rl_layout_news);
        // The spinner is shown from the start, and a load result or failure stops it.
        refreshLayout.setRefreshing(true);
        refreshLayout.setColorSchemeColors(getActivity().getResources().getColor(R.color.red_new));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With entries present, a pull only posts message 12. With none, it resets page to
                // 1 and fetches again.
                if (null != entities && entities.size() > 0) {
                    handler.sendEmptyMessageDelayed(12, 2 * 1000);
                } else {
                    page = 1;
                    loadData();
                }
            }
        });
        hiAllButton = (ImageView) rootView.findViewById(R.id.iv_btn_hiall);
        hiAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Members have the batch like sent after 500 ms. Everyone else gets showAuthTip.
                if (UserSession.getInstance().isValidMember()) {
                    handler.sendEmptyMessageDelayed(4, 500);
                } else {
                    showAuthTip();
                }
            }
        });
        return rootView;
    }

    protected void initRecyclerView() {
        adapter = new CardAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DefaultItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView
                    .State state) {
                int position = parent.getChildAdapterPosition(view);
                // A 2 dp gap goes above every card except the first. A view with no adapter
                // position (-1) gets no gap either.
                if (position > 0) {
                    // 这里为Decoration的高度
                    outRect.top = (int) TypedValue.applyDimension(TypedValue
                            .COMPLEX_UNIT_DIP, 2, getResources()
                            .getDisplayMetrics());
                }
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
     * The greet-all button appears once the feed holds entries. When NotiWelcome differs from
     * today and the fragment is visible, a user whose gender is 1 gets the welcome dialog (message
     * 100) and anyone else gets GuideActivity. In every other case, message 101 starts the chat
     * service after one second.
     */
    protected void checkWelcome() {
        if (entities.size() > 0) hiAllButton.setVisibility(View.VISIBLE);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        if (PrefsHelper.getInt(getActivity(), "NotiWelcome") != today && isVisible()) {
            if (UserSession.getInstance().getGender() == 1) {
                handler.sendEmptyMessage(100);
            } else {
                Intent guide = new Intent(getActivity(), GuideActivity.class);
                startActivity(guide);
            }
        } else {
            handler.sendEmptyMessageDelayed(101, 1000);
        }
    }

    /**
     * Acts only while the feed is empty. The null check on refreshLayout covers calls made before
     * createView has run.
     */
    public void loadIfEmpty() {

        if (null == entities || entities.size() == 0) {

            if (refreshLayout != null) {
                refreshLayout.setRefreshing(true);
            }

            // A load that is already pending is not queued again, so repeated calls within 300 ms
            // lead to a single request.
            if (!handler.hasMessages(10))
                handler.sendEmptyMessageDelayed(10, 300);
        }
    }

    public void loadData() {
        NetworkClient.getAuthorized("https://app.example/api/v1/home/index", new ResultCallback<FirstResult>() {

            @Override
            public void onFailure(Exception e) {
                // The spinner stops, so that a pull on the empty list can load it again.
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(FirstResult result) {
                // The list is passed to the handler rather than merged here, so all changes to
                // entities happen in handleMessage.
                if (result.isRequestOk() && handler != null) {
                    handler.sendMessage(handler.obtainMessage(0, result.getList()));
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every pending delayed message, such as a next-page load or a batch like, so that
        // none runs against a destroyed view.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Creates a CardHolder for each row and reads entities directly, so it must be notified after
     * every change to that list.
     */
    private class CardAdapter extends
            RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return entities != null ? entities.size() : 0;
        }

        public CardHolder createCardHolder(ViewGroup parent, int type) {
            return new CardHolder();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindCard((CardHolder) holder, position);
        }

        public void recycleHolder(CardHolder holder) {

        }

        public void bindCard(CardHolder holder, int position) {
            holder.bind(position);
            // Binding the second-to-last card queues the next page, with at most one request
            // pending. With 20 entries the trigger is position 18. A list of one entry never
            // matches.
            if (position == entities.size() - 2 && !handler.hasMessages(11)) {
                handler.sendEmptyMessageDelayed(11, 100);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCardHolder(parent, viewType);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            recycleHolder((CardHolder) holder);
        }
    }

    private class CardHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public TextView desView;
        public ImageView bgView;
        public ImageView likeView;
        public TextView yearView;
        public TextView disView;

        public CardHolder() {
            // Inflated without a parent, so the layout parameters of the card's root are not
            // applied against the RecyclerView.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.layout_card, null));
            nameView = (TextView) itemView.findViewById(R.id.tv_card_name);
            desView = (TextView) itemView.findViewById(R.id.tv_card_des);
            yearView = (TextView) itemView.findViewById(R.id.tv_card_year);
            disView = (TextView) itemView.findViewById(R.id.tv_card_dis);
            bgView = (ImageView) itemView.findViewById(R.id.iv_card_bg);
            likeView = (ImageView) itemView.findViewById(R.id.iv_card_like);
        }

        /**
         * Age "25" with height "170" gives "25岁  170cm". A height that is empty, "保密" or "0" is
         * left out. The caller passes the height as "" + getHeight(), so a numeric zero arrives as
         * "0".
         */
        private String formatAgeHeight(String age, String height) {
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(age)) {
                sb.append(age + "岁" + "  ");
            }
            if (!TextUtils.isEmpty(height) && !TextUtils.equals(height, "保密") && !TextUtils.equals(height, "0")) {
                sb.append(height + "cm");
            }
            return sb.toString();
        }

        /**
         * City "X" with work "Y" gives "城市：X/职业：Y". Without a city, the text starts with "/".
         */
        private String formatCityWork(String city, String work) {
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(city)) {
                sb.append("城市：" + city);
            }
            if (!TextUtils.isEmpty(work)) {
                sb.append("/" + "职业：" + work);
            }
            return sb.toString();
        }

        /**
         * The chat service starts only when the remaining count is exactly 0. The like itself is
         * always posted 300 ms later, with the card position in arg1.
         */
        private void onLikeClicked(final int pos) {
            if (UserSession.getInstance().getRemainingLollipop() == 0) {
                NotiService.start(getActivity(), "Action_Chat");
            }
            handler.sendMessageDelayed(handler.obtainMessage(2, pos, 0), 300);
        }

        public void bind(final int position) {
            InfoEntity info = entities.get(position);
            nameView.setText(info.getName());
            yearView.setText(formatAgeHeight(info.getAge(), "" + info.getHeight()));
            String city = info.getCity();
            // When currentCity is empty, the description shows the interest text, or "暂无简介" if
            // there is none. Otherwise it shows currentCity and the entry's work.
            if (TextUtils.isEmpty(currentCity)) {
                if (TextUtils.isEmpty(info.getInsterest())) {
                    desView.setText("暂无简介");
                } else {
                    desView.setText(info.getInsterest());
                }
            } else {
                // An entry whose city differs has its city set to currentCity, and its id is
                // appended to LOCALLIST with a leading comma. An empty list becomes ",7", and the
                // check for ",7," then finds it, so no id is appended twice.
                if (!TextUtils.equals(currentCity, city)) {
                    info.setCity(currentCity);
                    String localList = PrefsHelper.getString(getActivity(), "LOCALLIST");
                    if (!(localList + ",").contains("," + info.getId() + ",")) {
                        PrefsHelper.putString(getActivity(), "LOCALLIST", localList + "," + info.getId());
                    }
                }
                desView.setText(formatCityWork(currentCity, info.getWork()));
            }
            disView.setText(info.getDistanceKm());
            loadImage(info.getPortrait(), R.drawable.chat_head_img_default, 200, bgView);
            // A liked card shows ic_card_unlike, and any other card shows ic_card_like.
            likeView.setImageResource(info.isLiked() ? R.drawable.ic_card_unlike : R.drawable.ic_card_like);
            likeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is taken when the card is bound, and both click handlers pass
                    // it on as arg1.
                    onLikeClicked(position);
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.obtainMessage(3, position, 0).sendToTarget();
                }
            });
        }
    }
}
