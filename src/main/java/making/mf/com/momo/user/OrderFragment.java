package making.mf.com.momo.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Random;

import making.mf.com.build.data.FragEvents;
import making.mf.com.momo.R;
import making.mf.com.momo.base.BaseFragment;

import pay.Pay;

public class OrderFragment extends BaseFragment {

	private TextView orderInfoText;
	private ListView buyList;
	private BuyRecordAdapter recordAdapter;
	private String[] buyerNames;

	private HashMap<String, String> wxOrders, alyOrders, currentOrders;

	private int recordCount;
	private Handler uiHandler;
	private SpannableStringBuilder orderText;

	private String buyType = "2";
	private String productName;

	public OrderFragment() {
		wxOrders = new HashMap<String, String>();
		alyOrders = new HashMap<String, String>();
		recordCount = 50;

		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					if (recordCount < Integer.MAX_VALUE) {
						recordCount++;
						recordAdapter.notifyDataSetChanged();
						this.sendEmptyMessageDelayed(0, 1500);
					}
					break;
				case 2:
					Toast.makeText(getActivity(), "支付出现异常，请切换支付方式或联系客服！", Toast.LENGTH_LONG).show();
					dismissProgress();
					break;
				}
			}
		};
	}

	private void startPay(final String orderInfo) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Pay.startPay(getActivity(), orderInfo);
					sendEvent(FragEvents.Action_Pay);
				} catch (Exception e) {
					uiHandler.sendEmptyMessage(2);
				}
			}
		}).start();
	}

	@Override
	protected void initTitleBar(View rootView, String title) {
		super.initTitleBar(rootView, title);

		buyerNames = getActivity().getResources().getStringArray(R.array.buy_name);

		orderInfoText = (TextView) rootView.findViewById(R.id.tv_order_info);
		orderInfoText.setText(orderText);

		rootView.findViewById(R.id.ll_pay_wx).setOnClickListener(this);

		rootView.findViewById(R.id.ll_pay_aly).setVisibility(View.GONE);

		// 购买记录列表
		buyList = (ListView) rootView.findViewById(R.id.lv_order_buys);
		recordAdapter = new BuyRecordAdapter();
		buyList.setAdapter(recordAdapter);
	}

	public void payOrder(String orderInfo, int type) {
		currentOrders.put(buyType, orderInfo);
		startPay(orderInfo);
	}

	public void selectProduct(String tag) {
		this.buyType = tag;

		productName = "1000棒棒糖";
		String price = "100";
		switch (tag) {
		case "1":
			productName = "无限棒棒糖";
			price = "298";
			break;
		case "3":
			productName = "500棒棒糖";
			price = "78";
			break;
		case "4":
			productName = "3个月VIP";
			price = "100";
			break;
		case "5":
			productName = "1个月VIP";
			price = "68";
			break;
		case "6":
			productName = "永久VIP";
			price = "298";
			break;
		}

		SpannableStringBuilder tmp = new SpannableStringBuilder("订单详情：" + productName + "  " + price);
		tmp.setSpan(new ForegroundColorSpan(0xffff0000), tmp.length() - price.length(), tmp.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		this.orderText = tmp;

		uiHandler.removeMessages(0);
		uiHandler.sendEmptyMessageDelayed(0, 1000);
	}

	public void onPayFinished(String rsp) {
		if (TextUtils.equals(rsp, buyType)) {
			currentOrders.remove(buyType);
		}
		dismissProgress();
	}

	private class BuyRecordAdapter extends BaseAdapter {

		private String randomRecordText() {
			Random random = new Random();
			int minutes = random.nextInt(60);
			if (minutes == 0) {
				minutes = 10;
			}
			String productName = "终身VIP";
			int tag = new Random().nextInt(6);
			switch (tag) {
			case 1:
				productName = "1000棒棒糖";
				break;
			case 2:
				productName = "500棒棒糖";
				break;
			case 3:
				productName = "3个月VIP";
				break;
			case 4:
				productName = "1个月VIP";
				break;
			default:
			}
			return minutes + " 分钟前成功充值" + productName;
		}

		private String randomBuyerName(int seed) {
			String tmp;
			if (buyerNames == null || buyerNames.length == 0) {
				tmp = "小雨";
			} else {
				int index = seed * 3 + new Random().nextInt(3);
				tmp = buyerNames[index % buyerNames.length];
			}
			return tmp;
		}

		@Override
		public int getCount() {
			return recordCount;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = null;
			if (convertView == null) {
				tv = new TextView(getActivity());
				convertView = tv;
			} else {
				tv = (TextView) convertView;
			}
			tv.setTextColor(0xff000000);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setPadding(0, 10, 0, 0);

			String recordText = randomRecordText();
			String username = "[" + randomBuyerName(position) + "]";
			SpannableStringBuilder tmp = new SpannableStringBuilder(username + "  " + recordText);
			ForegroundColorSpan span = new ForegroundColorSpan(0xffff0000);
			tmp.setSpan(span, 0, username.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

			tv.setText(tmp);
			return convertView;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_pay_wx:
			showProgress("等待支付…");
			currentOrders = wxOrders;

			if (currentOrders.containsKey(buyType)) {
				startPay(currentOrders.get(buyType));
			} else {
				sendEventWithText(FragEvents.Action_WX_ORDER, buyType);
			}
			break;
		case R.id.ll_pay_aly:
			showProgress("等待支付…");

			currentOrders = alyOrders;
			if (currentOrders.containsKey(buyType)) {
				startPay(currentOrders.get(buyType));
			} else {
				sendEventWithText(FragEvents.Action_ALY_ORDER, buyType);
			}
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_order, null);
		initTitleBar(rootView, "选择支付方式");
		return rootView;
	}
}
