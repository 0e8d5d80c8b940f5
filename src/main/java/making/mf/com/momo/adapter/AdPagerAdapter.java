/*
 * Supplies an endless carousel of ad items, each a TextView with a title and an image drawn to its
 * left. Once setData has given both arrays, getCount reports Integer.MAX_VALUE and positions wrap
 * onto the data by modulo. Views removed in destroyItem are kept in a list and reused by
 * instantiateItem.
 */
package making.mf.com.momo.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import making.mf.com.momo.R;

public class AdPagerAdapter extends PagerAdapter {

    private Context context;
    private String[] titles;
    private int[] imageResIds;
    private ArrayList<View> recycledViews;

    public AdPagerAdapter(Context context) {
        this.context = context;
        recycledViews = new ArrayList<View>();
    }

    public void setData(String[] titles, int[] imageResIds) {
        this.titles = titles;
        this.imageResIds = imageResIds;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        recycledViews.add((View) object);
    }

    @Override
    public int getCount() {
        // Until setData supplies both arrays the pager has no pages, so instantiateItem, which
        // reads imageResIds.length, is not reached before data exists.
        return (titles != null && imageResIds != null) ? Integer.MAX_VALUE : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        // With 4 images, position 10 maps to index 2. titles is indexed the same way, so it needs
        // at least as many entries as imageResIds.
        final int location = position % imageResIds.length;
        if (recycledViews.isEmpty()) {
            view = LayoutInflater.from(context).inflate(R.layout.layout_item_ad, null);
        } else {
            // Takes the oldest recycled view; its text and drawable are overwritten below.
            view = recycledViews.remove(0);
        }
        TextView ad = (TextView) view.findViewById(R.id.tv_item_ad);
        ad.setText(titles[location]);
        Drawable drawable = context.getResources().getDrawable(imageResIds[location]);
        // setCompoundDrawables draws nothing without bounds, so the drawable is given its minimum
        // size here.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        ad.setCompoundDrawables(drawable, null, null, null);
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
