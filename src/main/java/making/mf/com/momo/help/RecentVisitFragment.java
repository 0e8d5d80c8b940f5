/*
 * Shows recent visitors. Members see a four-column grid of users, and everyone else sees a panel
 * with one main avatar, five small avatars and two buttons that lead to payment or the info task
 * depending on gender. refreshUsers takes the fresh list and may place one cached user from the
 * notified ids at its head. It then merges the result with the list stored in preferences and, if
 * the fragment is added, posts a message that redraws after 300 ms. The redraw picks the grid or
 * the panel by checking membership at that moment. The grid adapter and the panel both read the
 * shared users field.
 */
package making.mf.com.momo.help;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import making.mf.com.build.core.UserSession;
import making.mf.com.build.data.entity.CacheData;
import making.mf.com.build.data.entity.UserEntity;
import making.mf.com.build.prefs.PrefsHelper;
import making.mf.com.momo.R;
import making.mf.com.momo.acts.InfoTaskActivity;
import making.mf.com.momo.acts.PageActivity;
import making.mf.com.momo.acts.PayActivity;
import making.mf.com.momo.base.BaseFragment;
import making.mf.com.momo.widget.CircleImageView;

/**
 * Class Name : RecentVisitFragment
 * Obligation : VIP 最近来访
 */
public class RecentVisitFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private View vipView;
    private CircleImageView mainAvatar;
    private CircleImageView avatar1;
    private CircleImageView avatar2;
    private CircleImageView avatar3;
    private CircleImageView avatar4;
    private CircleImageView avatar5;
    private TextView nameView;
    private TextView descView;
    private TextView countView;

    private RecentAdapter recentAdapter;
    private List<UserEntity> users;

    /**
     * Message 0 checks membership again each time. A user who has become a member since the view
     * was built therefore switches from the panel to the grid.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (accountManager.isValidMember()) {
                        showRecentList();
                    } else {
                        showVipPanel();
                    }
                    break;
            }
        }
    };

    /**
     * Views are looked up and wired only on the first call that makes the panel visible, and later
     * calls just refill it. The avatars are filled only when users holds more than five entries,
     * since indexes 0 through 5 are read. For example, a list of exactly 5 leaves every image
     * untouched.
     */
    private void showVipPanel() {
        if (vipView.getVisibility() != View.VISIBLE) {
            recyclerView.setVisibility(View.GONE);
            vipView.setVisibility(View.VISIBLE);

            mainAvatar = (CircleImageView) vipView.findViewById(R.id.cv_recent_avatar);
            mainAvatar.setBorderWidth(6);
            mainAvatar.setBorderColor(Color.WHITE);
            avatar1 = (CircleImageView) vipView.findViewById(R.id.civ_recent_0);
            avatar2 = (CircleImageView) vipView.findViewById(R.id.civ_recent_1);
            avatar3 = (CircleImageView) vipView.findViewById(R.id.civ_recent_2);
            avatar4 = (CircleImageView) vipView.findViewById(R.id.civ_recent_3);
            avatar5 = (CircleImageView) vipView.findViewById(R.id.civ_recent_4);
            nameView = (TextView) vipView.findViewById(R.id.tv_recent_name);
            descView = (TextView) vipView.findViewById(R.id.tv_recent_des);
            countView = (TextView) vipView.findViewById(R.id.tv_recent_num);

            TextView showText = (TextView) vipView.findViewById(R.id.tv_recent_show);
            TextView btn0 = (TextView) vipView.findViewById(R.id.tv_recent_btn0);
            btn0.setOnClickListener(this);
            TextView btn1 = (TextView) vipView.findViewById(R.id.tv_recent_btn1);
            btn1.setOnClickListener(this);
            ImageView moreIcon = (ImageView) vipView.findViewById(R.id.iv_recent_more);
            // Gender 0 changes the prompt, both button labels and the more icon. Any other value
            // keeps the layout's own text and image.
            if (accountManager.getGender() == 0) {
                showText.setText("完成认证任务查看最近来访的男神");
                btn0.setText("立即认证");
                btn1.setText("立即认证");
                moreIcon.setImageResource(R.drawable.ic_recent_more_g);
            }
        }
        if (users != null && users.size() > 5) {
            UserEntity user = users.get(0);
            loadImage(user.getPortrait(), 0, 200, mainAvatar);
            nameView.setText(user.getName());
            // The text is cleared first so an earlier user's text does not remain when the age is
            // empty.
            descView.setText("");
            if (!TextUtils.isEmpty(user.getAge())) {
                descView.setText(user.getAge() + "岁  ");
            }
            // A height above 0 follows the age text, after its two spaces.
            if (user.getHeight() > 0) {
                descView.append(user.getHeight() + "cm");
            }

            loadImage(users.get(1).getPortrait(), 0, 200, avatar1);
            loadImage(users.get(2).getPortrait(), 0, 200, avatar2);
            loadImage(users.get(3).getPortrait(), 0, 200, avatar3);
            loadImage(users.get(4).getPortrait(), 0, 200, avatar4);
            loadImage(users.get(5).getPortrait(), 0, 200, avatar5);
        }
    }

    private void showRecentList() {
        vipView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        // The adapter, layout manager and decoration are created once for each view. Repeated calls
        // only reach recentAdapter.notifyDataSetChanged().
        if (recyclerView.getAdapter() == null) {
            recentAdapter = new RecentAdapter();
            recyclerView.setAdapter(recentAdapter);
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Positions 0, 4, 8 and so on start a row of four and get a 3dp left inset,
                    // and the first four positions get a 2dp top inset. Every item gets 3dp on the
                    // right and 2dp at the bottom, all converted to pixels for the current
                    // display.
                    if (parent.getChildAdapterPosition(view) % 4 == 0) {
                        outRect.left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
                    }
                    if (parent.getChildAdapterPosition(view) < 4) {
                        outRect.top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
                    }
                    outRect.right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
                    outRect.bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
                }
            });
        }
        recentAdapter.notifyDataSetChanged();
    }

    /**
     * Merges with the list stored under "RecentList". When one is stored, the fresh list is cut to
     * its first 5 and the stored entries not among them go in front, e.g. 10 stored and 8 fresh, none
     * alike, give 15. Requires users to be non-null.
     */
    private void saveRecentList() {
        String json = PrefsHelper.getString(getActivity(), "RecentList");
        if (!TextUtils.isEmpty(json)) {
            List<UserEntity> entities = new Gson().fromJson(json, new TypeToken<List<UserEntity>>() {
            }.getType());
            if (entities != null) {
                if (users.size() > 5) {
                    users = users.subList(0, 5);
                }
                for (UserEntity user : users) {
                    // Walking backwards keeps the remaining indexes valid during removal. Every
                    // stored entry with a matching id goes, for example matches at both 2 and 7.
                    for (int i = entities.size() - 1; i >= 0; i--) {
                        if (TextUtils.equals(entities.get(i).getId(), user.getId()))
                            entities.remove(i);
                    }
                }
                users.addAll(0, entities);
            }
        }
        // The result is written back only for members or when nothing was stored. A non-member
        // with a stored list keeps that list in preferences, while users still holds the merge.
        if (UserSession.getInstance().isValidMember() || TextUtils.isEmpty(json)) {
            PrefsHelper.putString(getActivity(), "RecentList", new Gson().toJson(users));
        }
    }

    @Override
    protected void initTitleBar(View layout, String title) {
        super.initTitleBar(layout, title);

        recyclerView = (RecyclerView) layout.findViewById(R.id.rv_recent_list);
        vipView = layout.findViewById(R.id.sv_recent_vip);

        // The first choice uses membership at build time. refreshUsers repeats the choice later
        // through the handler.
        if (accountManager.isValidMember()) {
            showRecentList();
        } else {
            showVipPanel();
        }
    }

    public void refreshUsers(List<UserEntity> list) {
        // When no notified ids are stored, the insertion step below is skipped.
        String ids = PrefsHelper.getString(getActivity(), "NotiList");
        if (list != null) {
            users = list;
        } else {
            users = new ArrayList<>();
        }
        CacheData cacheData = UserSession.getInstance().getNoticeConfig(getActivity());
        if (cacheData != null && !TextUtils.isEmpty(ids)) {
            List<String> items = cacheData.getItems();
            // Needs items to be non-empty, since nextInt rejects 0. For example, 4 items and a
            // start of 2 check items 2, 3, 0 and 1 in that order, by index modulo size, and stop
            // at the first one found in ids.
            int index = new Random().nextInt(items.size());
            // From a random start, put the first cached user found in the notified ids at the front
            for (int tried = 0; tried < items.size(); tried++) {
                String fid = items.get(index % items.size());
                // The stored string is the comma-joined list of notified ids.
                if (Arrays.asList(ids.split(",")).contains(fid)) {
                    UserEntity entity = cacheData.getUserEntity(fid);
                    // The entity is put at the head of the fresh list, before saveRecentList
                    // merges the stored entries.
                    users.add(0, entity);
                    break;
                }
                index++;
            }
        }
        // The merge runs before the redraw is posted, so the redraw sees the merged list.
        saveRecentList();
        if (isAdded()) {
            // The redraw waits 300 ms on the handler instead of running here, and it is skipped
            // while the fragment is not added.
            handler.sendEmptyMessageDelayed(0, 300);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_recent_btn0:
            case R.id.tv_recent_btn1:
                // Gender 1 opens payment with the tag "recentact". Any other value opens the info
                // task activity.
                if (accountManager.getGender() == 1) {
                    PayActivity.start(getActivity(), 1, 0, "recentact");
                } else {
                    startActivity(new Intent(getActivity(), InfoTaskActivity.class));
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_user_recent, null);
        initTitleBar(view, "最近来访");
        return view;
    }

    private class RecentViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView avatarView;
        private TextView nameView;
        private TextView descView;

        public RecentViewHolder() {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.layout_recent_item, null));
            avatarView = (CircleImageView) itemView.findViewById(R.id.cv_recent_avatar);
            avatarView.setBorderWidth(6);
            avatarView.setBorderColor(Color.WHITE);
            nameView = (TextView) itemView.findViewById(R.id.tv_recent_name);
            descView = (TextView) itemView.findViewById(R.id.tv_recent_des);
        }

        public void bind(final UserEntity user) {
            // An empty name falls back to the user's id.
            if (TextUtils.isEmpty(user.getName())) {
                nameView.setText(user.getId());
            } else {
                nameView.setText(user.getName());
            }
            // The text is cleared so a recycled holder does not keep an earlier user's text. For
            // example, age "25" and height 170 give the age text, its suffix and two spaces, then
            // "170cm".
            descView.setText("");
            if (!TextUtils.isEmpty(user.getAge())) {
                descView.setText(user.getAge() + "岁  ");
            }
            if (user.getHeight() > 0) {
                descView.append(user.getHeight() + "cm");
            }
            loadImage(user.getPortrait(), 0, 200, avatarView);
            // The listener is replaced on every bind, so a recycled cell opens the user it now
            // shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PageActivity.startWithInfo(getActivity(), user.getId(), user.getName(), user.getPortrait());
                }
            });
        }
    }

    private class RecentAdapter extends RecyclerView.Adapter<RecentViewHolder> {

        @Override
        public int getItemCount() {
            // A null list counts as empty, so the grid can be built before refreshUsers has run.
            if (users != null) {
                return users.size();
            } else {
                return 0;
            }
        }

        @Override
        public RecentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecentViewHolder();
        }

        @Override
        public void onBindViewHolder(RecentViewHolder holder, int position) {
            UserEntity user = users.get(position);
            holder.bind(user);
        }
    }
}
