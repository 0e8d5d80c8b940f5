package making.mf.com.momo.user;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import making.mf.com.build.data.FragEvents;
import making.mf.com.momo.R;
import making.mf.com.momo.adapter.AdPagerAdapter;

/**
 * VIP 介绍页
 */
public class UserVipFragment extends CandyFragment {

	@Override
	protected void initViews(View view) {
		super.initViews(view);
		AdPagerAdapter adAdapter = new AdPagerAdapter(getActivity());
		String[] titles = {
				"成为VIP就可以随时查看我的动态咯，好害羞！",
				"我的私照让你尽收眼底，可不许发给别人看哦！",
				"可以与我深夜漫聊，更有海量美女等你撩！"
		};
		int[] pics = {
				R.drawable.ic_ad_2,
				R.drawable.ic_ad_3,
				R.drawable.ic_ad_4
		};
		adAdapter.setData(titles, pics);
		topPager.setAdapter(adAdapter);

		SpannableStringBuilder spanBuilder = new SpannableStringBuilder("[特权01]" + "VIP用户解锁聊天人数限制");
		spanBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#fff63a6a")), 0, "[特权01]".length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		payInfoText.setText(spanBuilder);

		SpannableStringBuilder spanBuilder2 = new SpannableStringBuilder("[特权02]" + "VIP用户可查看异性相册");
		spanBuilder2.setSpan(new ForegroundColorSpan(Color.parseColor("#fff63a6a")), 0, "[特权02]".length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		payInfoText.append("\n");
		payInfoText.append(spanBuilder2);


		SpannableStringBuilder spanBuilder3 = new SpannableStringBuilder("[特权03]" + "VIP用户可查看异性联系方式");
		spanBuilder3.setSpan(new ForegroundColorSpan(Color.parseColor("#fff63a6a")), 0, "[特权03]".length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		payInfoText.append("\n");
		payInfoText.append(spanBuilder3);


		SpannableStringBuilder spanBuilder4 = new SpannableStringBuilder("[特权04]" + "VIP用户获得更多推送曝光机会");
		spanBuilder4.setSpan(new ForegroundColorSpan(Color.parseColor("#fff63a6a")), 0, "[特权04]".length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		payInfoText.append("\n");
		payInfoText.append(spanBuilder4);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_pay_0:
				sendEventWithText(FragEvents.Flag_Order, "4");
				break;
			case R.id.tv_pay_1:
				sendEventWithText(FragEvents.Flag_Order, "5");
				break;
			case R.id.tv_pay_2:
				sendEventWithText(FragEvents.Flag_Order, "6");
				break;
			case R.id.tv_pay_server:
				sendEvent(FragEvents.FLag_Server);
				break;

		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_uservip, null);
		initViews(view);
		return view;
	}
}
