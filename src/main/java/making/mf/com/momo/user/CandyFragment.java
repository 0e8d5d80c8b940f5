package making.mf.com.momo.user;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import making.mf.com.build.data.FragEvents;
import making.mf.com.momo.R;
import making.mf.com.momo.adapter.AdPagerAdapter;
import making.mf.com.momo.base.BaseFragment;

public class CandyFragment extends BaseFragment implements View.OnClickListener {

	protected ViewPager topPager;

	protected TextView payInfoText, vipHintText;
	private View payOption0, payOption1, payOption2, serverView;

	private LinearLayout dotsLayout;

	private Handler bannerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				topPager.setCurrentItem(topPager.getCurrentItem() + 1);
				break;
			}
		};
	};

	protected void initViews(View rootView) {
		// 顶部广告栏
		topPager = (ViewPager) rootView.findViewById(R.id.vp_vip_top);
		AdPagerAdapter adapter = new AdPagerAdapter(getActivity());
		adapter.setData(new String[] { "快购买棒棒糖来看我的私房照片", "有了棒棒糖我的私房照你就能随便看了，好害羞！" }, new int[] {
				R.drawable.ic_ad_0, R.drawable.ic_ad_1 });
		topPager.setAdapter(adapter);
		topPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				bannerHandler.removeMessages(0);
				bannerHandler.sendEmptyMessageDelayed(0, 1800);

				for (int i = 0; i < dotsLayout.getChildCount(); i++) {
					dotsLayout.getChildAt(i).setSelected(i == position % dotsLayout.getChildCount());
				}
			}
		});

		dotsLayout = (LinearLayout) rootView.findViewById(R.id.ll_bit_list);

		payOption0 = rootView.findViewById(R.id.tv_pay_0);
		payOption0.setOnClickListener(this);

		payOption1 = rootView.findViewById(R.id.tv_pay_1);
		payOption1.setOnClickListener(this);

		payOption2 = rootView.findViewById(R.id.tv_pay_2);
		payOption2.setOnClickListener(this);

		serverView = rootView.findViewById(R.id.tv_pay_server);
		serverView.setOnClickListener(this);

		payInfoText = (TextView) rootView.findViewById(R.id.tv_pay_info);
		SpannableStringBuilder builder1 = new SpannableStringBuilder("[棒棒糖特权] 购买棒棒糖可以与1位MM无限制聊天");
		builder1.setSpan(new ForegroundColorSpan(Color.parseColor("#fff63a6a")), 0, 7,
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		payInfoText.setText(builder1);

		vipHintText = (TextView) rootView.findViewById(R.id.tv_pay_vip);
		if (vipHintText != null) {
			vipHintText.setOnClickListener(this);

			SpannableStringBuilder builder = new SpannableStringBuilder("（需要解锁更多美女需要开通VIP）");
			builder.setSpan(new ForegroundColorSpan(Color.BLUE), 13, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			vipHintText.setText(builder);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_pay_0:
			sendEventWithText(FragEvents.Flag_Order, "2");
			break;
		case R.id.tv_pay_1:
			sendEventWithText(FragEvents.Flag_Order, "3");
			break;
		case R.id.tv_pay_2:
			sendEventWithText(FragEvents.Flag_Order, "1");
			break;
		case R.id.tv_pay_server:
			sendEvent(FragEvents.FLag_Server);
			break;
		case R.id.tv_pay_vip:
			sendEvent(FragEvents.Action_VIP);
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_userpresent, null);
		initViews(rootView);
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		bannerHandler.removeMessages(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		bannerHandler.sendEmptyMessageDelayed(0, 1000);
	}
}
