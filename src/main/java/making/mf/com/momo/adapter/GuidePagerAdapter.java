/*
 * Pages through at most five user cards, each with a portrait, a name, age and city line, and
 * three tappable prompts. The constructor takes fifteen prompts from a string array starting at a
 * random offset, three per page. instantiateItem binds a page through a view holder kept in the
 * view's tag and reuses views kept by destroyItem. The same click listener is set on every prompt.
 */
package making.mf.com.momo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Random;

import making.mf.com.build.data.entity.UserEntity;
import making.mf.com.momo.R;
import making.mf.com.momo.widget.CircleImageView;

public class GuidePagerAdapter extends PagerAdapter {

    private Context context;
    /**
     * Fifteen slots, three for each of at most five pages, which matches the cap in getCount.
     */
    private String[] guideTexts = new String[15];
    private View.OnClickListener clickListener;
    private ArrayList<UserEntity> users;
    private ArrayList<View> recycledViews;

    public GuidePagerAdapter(Context context, View.OnClickListener listener) {
        this.context = context;
        this.clickListener = listener;
        recycledViews = new ArrayList<>();
        String[] array = context.getResources().getStringArray(R.array.girl_guide);
        Random random = new Random();
        int index = random.nextInt(25);
        // three prompts per page, taken from a random starting point
        for (int i = 0; i < guideTexts.length; i++) {
            // With offset 2 and a 40-item array, entries 6 through 20 are taken; indices past the
            // end wrap to the start through the modulo.
            guideTexts[i] = array[(index * 3 + i) % array.length];
        }
    }

    public UserEntity getUser(int position) {
        // Bounded by getCount, so the sixth user and later return null even when the list holds
        // them.
        if (users != null && position < getCount()) {
            return users.get(position);
        } else {
            return null;
        }
    }

    public void setUsers(ArrayList<UserEntity> list) {
        users = list;
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        recycledViews.add((View) object);
    }

    @Override
    public int getCount() {
        // Capped at five because guideTexts holds prompts for only five pages.
        return (users != null) ? Math.min(users.size(), 5) : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        GuideViewHolder holder;
        if (recycledViews.isEmpty()) {
            view = LayoutInflater.from(context).inflate(R.layout.layout_guide_item, null);
            holder = new GuideViewHolder();
            view.setTag(holder);
            holder.avatar = (ImageView) view.findViewById(R.id.iv_guide_avatar_l);
            // The right avatar only gets a white border of width 6 when inflated; bind never
            // changes it.
            CircleImageView rightAvatar = (CircleImageView) view.findViewById(R.id.iv_guide_avatar_r);
            rightAvatar.setBorderColor(Color.WHITE);
            rightAvatar.setBorderWidth(6);
            holder.info = (TextView) view.findViewById(R.id.tv_guide_info);
            holder.question0 = (TextView) view.findViewById(R.id.tv_guide_q0);
            holder.question1 = (TextView) view.findViewById(R.id.tv_guide_q1);
            holder.question2 = (TextView) view.findViewById(R.id.tv_guide_q2);
        } else {
            view = recycledViews.remove(0);
            // A reused view carries the holder that was stored in its tag when it was inflated.
            holder = (GuideViewHolder) view.getTag();
        }
        holder.bind(position);
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    private class GuideViewHolder {
        ImageView avatar;
        TextView info;
        TextView question0;
        TextView question1;
        TextView question2;

        void bind(int position) {
            UserEntity user = users.get(position);
            // With no portrait the image is cleared, so a reused view shows no previous user's.
            if (!TextUtils.isEmpty(user.getPortrait())) {
                Glide.with(context)
                        .load(user.getPortrait())
                        .override(200, 200)
                        .into(avatar);
            } else {
                Glide.clear(avatar);
                avatar.setImageDrawable(null);
            }
            info.setText(user.getName());
            // Age and city are appended only when non-empty, so a user with neither shows just the
            // name.
            if (!TextUtils.isEmpty(user.getAge())) {
                info.append(" " + user.getAge() + "岁");
            }
            if (!TextUtils.isEmpty(user.getCity())) {
                info.append(" " + user.getCity());
            }
            // Page 1 reads prompts 3, 4 and 5; page 4 reads 12, 13 and 14, the last slots.
            question0.setText(guideTexts[position * 3]);
            question0.setOnClickListener(clickListener);
            question1.setText(guideTexts[position * 3 + 1]);
            question1.setOnClickListener(clickListener);
            question2.setText(guideTexts[position * 3 + 2]);
            question2.setOnClickListener(clickListener);
        }
    }

}
