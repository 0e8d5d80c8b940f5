package making.mf.com.momo.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import making.mf.com.momo.R;
import making.mf.com.momo.base.BaseFragment;

public class RechargeFragment extends BaseFragment implements View.OnClickListener {

	private ViewPager pager;
	private TextView candyTab, vipTab;
	private UserVipFragment vipFragment;
	private CandyFragment candyFragment;
	
	private void initViews(View rootView) {
		rootView.findViewById(R.id.iv_common_back).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.iv_common_back).setOnClickListener(this);
		
		candyTab = (TextView) rootView.findViewById(R.id.title_tv_0);
		candyTab.setText("充值棒棒糖");
		candyTab.setOnClickListener(this);
		
		vipTab = (TextView) rootView.findViewById(R.id.title_tv_1);
		vipTab.setVisibility(View.VISIBLE);
		vipTab.setText("充值VIP");
		vipTab.setSelected(true);
		vipTab.setOnClickListener(this);
		
		candyFragment = new CandyFragment();
		candyFragment.setHandler(handler);
		
		vipFragment = new UserVipFragment();
		vipFragment.setHandler(handler);
		
		FragmentPagerAdapter adapter = new FragmentPagerAdapter(getFragmentManager()) {
			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public Fragment getItem(int i) {
				return i == 0 ? candyFragment : vipFragment;
			}
		};

		pager = (ViewPager) rootView.findViewById(R.id.viewpager);
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				candyTab.setSelected(!(position == 0));
				vipTab.setSelected(!(position == 1));
			}
		});
	}
	
	public void selectTab(int index) {
		if (pager.getCurrentItem() != index) {
			if(index < 2) {
				pager.setCurrentItem(index);
			}
		}
	}
	
	@Override
	public void onClick(View v) { 
		switch(v.getId()) {
			case R.id.iv_common_back:
				getActivity().finish();
				break;
			case R.id.title_tv_0:
				selectTab(0);
				break;
			case R.id.title_tv_1:
				selectTab(1);
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_userfee, null);
		initViews(rootView);
		return rootView;
	}

}
