/*
 * Backs a ViewPager with the list of BaseFragment instances given at construction, one page per
 * entry.
 */
package making.mf.com.momo.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import making.mf.com.momo.base.BaseFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {

    private List<BaseFragment> fragments;
    private String titles[];

    public MainPagerAdapter(FragmentManager fm, ArrayList<BaseFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    /**
     * Empty, so the base class never detaches a page's fragment; fragments stay attached after
     * their page leaves the kept range.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }

    @Override
    public int getCount() {
        // A null list yields zero pages, so getItem is not asked for a position.
        return this.fragments != null ? fragments.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments != null ? fragments.get(position) : null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Returns an empty title when there is no titles array or it is empty.
        return (titles != null && titles.length > 0) ? titles[position] : "";
    }

}
