/*
 * Hosts two child pages in a ViewPager under two tab labels: FirstPageFragment at position 0 and
 * SuggestGridFragment at position 1. Tab clicks move the pager, and page changes update the tab
 * states. Selecting page 1 calls the grid's loadIfEmpty, and onStart calls the feed's. initTabs
 * runs inside onCreateView, so firstFragment is set before onStart uses it.
 */
package making.mf.com.momo.fragment.feed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import making.mf.com.build.core.UserSession;
import making.mf.com.momo.R;
import making.mf.com.momo.fragment.BaseContentFragment;

public class HomeTabFragment extends BaseContentFragment implements View.OnClickListener {

    private TextView recommendTab;
    private TextView newTab;
    private FirstPageFragment firstFragment;
    private SuggestGridFragment newFragment;
    private ViewPager pager;

    private void initTabs(View rootView) {
        recommendTab = (TextView) rootView.findViewById(R.id.title_tv_0);
        recommendTab.setText("推荐");
        recommendTab.setOnClickListener(this);
        newTab = (TextView) rootView.findViewById(R.id.title_tv_1);
        newTab.setVisibility(View.VISIBLE);
        newTab.setText("新人");
        newTab.setSelected(true);
        newTab.setOnClickListener(this);

        // A restored state or a recreated view finds both pages already in the child manager,
        // under the adapter's tags, and the adapter shows those instead of asking getItem again.
        firstFragment = (FirstPageFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        newFragment = (SuggestGridFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");
        if (firstFragment == null) firstFragment = new FirstPageFragment();
        if (newFragment == null) newFragment = new SuggestGridFragment();

        // Always exactly two pages. FragmentPagerAdapter keeps them in the child fragment manager
        // under tags built from the pager id and the position.
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Fragment getItem(int position) {
                // Both fragments are found or created up front in initTabs and returned from here
                // by position.
                return (position == 0) ? firstFragment : newFragment;
            }
        };

        pager = (ViewPager) rootView.findViewById(R.id.viewpager);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int
                    positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Selection is inverted: the tab whose page is not showing is marked selected. At
                // position 0, recommendTab is unselected and newTab is selected, which matches the
                // initial setSelected(true) on newTab.
                recommendTab.setSelected(position != 0);
                newTab.setSelected(position != 1);
                if (position == 1) {
                    // The grid loads only when its page is first shown, and loadIfEmpty does
                    // nothing once it holds data.
                    newFragment.loadIfEmpty();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_tv_0: {
                // setCurrentItem is called only on a change, and that change fires onPageSelected
                // to update the tabs.
                if (pager.getCurrentItem() != 0) {
                    pager.setCurrentItem(0);
                }
            }

            break;
            case R.id.title_tv_1: {
                if (pager.getCurrentItem() != 1) {
                    pager.setCurrentItem(1);
                }
            }
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_userfee, null);
        initTabs(root);
        accountManager = UserSession.getInstance();
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start. The feed fetches only while its list is empty.
        firstFragment.loadIfEmpty();
    }

}
