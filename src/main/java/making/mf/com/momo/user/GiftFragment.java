package making.mf.com.momo.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

import making.mf.com.build.core.UserSession;
import making.mf.com.build.data.struct.GiftResult;
import making.mf.com.build.net.NetworkClient;
import making.mf.com.build.net.ResultCallback;
import making.mf.com.build.prefs.PrefsHelper;
import making.mf.com.momo.R;
import making.mf.com.momo.acts.WithdrawActivity;
import making.mf.com.momo.base.BaseFragment;
import making.mf.com.momo.dialog.RedPacketDialog;
import making.mf.com.momo.dialog.VipGiftDialog;

public class GiftFragment extends BaseFragment {

	private TextView balanceText, withdrawText;
	private View[] giftViews;

	private VipGiftDialog vipGiftDialog;
	private RedPacketDialog redPacketDialog;

	private final String markKey = "GiftMark";
	private final String timeKey = "GiftTime";
	private int remainingDraws = 0;
	private float money = -1;
	private int todayCents = 0;
	private HashSet<Integer> openedIndices;

	public GiftFragment() {
		openedIndices = new HashSet<Integer>();
		giftViews = new View[9];
	}

	/** 根据当前金额决定本次红包金额（单位：分） */
	private void drawRandomReward() {
		Random random = new Random();
		int reward = random.nextInt(100);
		float available = money + todayCents / 100.0f;

		if (available < 0.6) {
			reward += 50;
		} else if (available < 8) {
			reward += (new Random().nextInt(5) + 3) * 40;
		} else if (available > 10 && reward > 20) {
			reward = reward % 10 + 10;
		} else if (reward == 0) {
			reward = 14;
		}
		sendReward(reward);
	}

	/** 向服务器提交抽中的红包金额 */
	private void sendReward(final int result) {
		HashMap<String, String> paras = new HashMap<>();
		paras.put("money", "" + result / 100.0f);

		NetworkClient.getWithParams("https://api.example/api/v1/user/red-packet", new ResultCallback<GiftResult>() {

			@Override
			public void onFailure(Exception e) {
				super.onFailure(e);
			}

			@Override
			public void onSuccess(GiftResult object) {
				if (object.isRequestOk()) {
					remainingDraws = object.getCount();

					redPacketDialog.showResult(result / 100.0f);
					todayCents = todayCents + result;
					balanceText.setText((todayCents / 100.0f) + "元");
				}
			}
		}, paras);
	}

	/** 打开红包 */
	private void openGift(int index) {
		if (remainingDraws > 0) {
			if (!openedIndices.contains(index)) {
				giftViews[index].setSelected(true);
				openedIndices.add(index);

				// 抽取奖励
				drawRandomReward();

				String saved = PrefsHelper.getString(getActivity(), markKey);
				if (!saved.contains(index + "")) {
					PrefsHelper.putString(getActivity(), markKey, saved + "," + index);
				}
			}
		} else {
			if (!accountManager.isValidMember() && accountManager.getGender() == 1) {
				vipGiftDialog.show();
			} else {
				Toast.makeText(getActivity(), "今日抽奖次数已用光，请明天再来", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** 加载红包信息 */
	private void loadGiftInfo() {
		NetworkClient.getAuthorized("https://api.example/api/v1/user/red-packet", new ResultCallback<GiftResult>() {
			@Override
			public void onFailure(Exception e) {
				super.onFailure(e);
			}

			@Override
			public void onSuccess(GiftResult object) {
				if (object.isRequestOk()) {
					money = object.getMoney();

					remainingDraws = object.getCount();
					todayCents = Math.round(object.getToday() * 100);
					balanceText.setText(object.getToday() + "元");

					// 如果重新拉取次数为6次，或者非VIP为3次，则重置所有
					if (remainingDraws == 6) {
						openedIndices.clear();
						PrefsHelper.putString(getActivity(), markKey, "");
					} else if (!accountManager.isValidMember() && remainingDraws == 3) {
						openedIndices.clear();
						PrefsHelper.putString(getActivity(), markKey, "");
					}
					refreshGiftStates();
				} else {
					Toast.makeText(getActivity(), "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/** 初始化所有按钮的状态 */
	private void restoreOpenedGifts() {
		int saved = PrefsHelper.getInt(getActivity(), timeKey);

		// 如果为同一天
		if (saved > 0 && Calendar.getInstance().get(Calendar.DAY_OF_YEAR) == saved) {
			// 取出已打开按钮的选中状态
			String mark = PrefsHelper.getString(getActivity(), markKey);

			if (!TextUtils.isEmpty(mark)) {
				String[] parts = mark.split(",");
				if (parts != null) {
					for (int i = 0; i < parts.length; i++) {
						if (!TextUtils.isEmpty(parts[i])) {
							openedIndices.add(Integer.valueOf(parts[i]));
						}
					}
				}
			}
		} else {
			PrefsHelper.putInt(getActivity(), timeKey, Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
			PrefsHelper.putString(getActivity(), markKey, "");
		}
	}

	private void refreshGiftStates() {
		for (int i = 0; i < 9; i++) {
			giftViews[i].setSelected(openedIndices.contains(i));
		}
	}

	@Override
	protected void initTitleBar(View rootView, String title) {
		accountManager = UserSession.getInstance();

		balanceText = (TextView) rootView.findViewById(R.id.tv_gift_balance);

		withdrawText = (TextView) rootView.findViewById(R.id.tv_gift_withdraw);
		withdrawText.setOnClickListener(this);

		// 礼物按钮
		giftViews[0] = rootView.findViewById(R.id.iv_gift_0);
		giftViews[0].setOnClickListener(this);

		giftViews[1] = rootView.findViewById(R.id.iv_gift_1);
		giftViews[1].setOnClickListener(this);

		giftViews[2] = rootView.findViewById(R.id.iv_gift_2);
		giftViews[2].setOnClickListener(this);

		giftViews[3] = rootView.findViewById(R.id.iv_gift_3);
		giftViews[3].setOnClickListener(this);

		giftViews[4] = rootView.findViewById(R.id.iv_gift_4);
		giftViews[4].setOnClickListener(this);

		giftViews[5] = rootView.findViewById(R.id.iv_gift_5);
		giftViews[5].setOnClickListener(this);

		giftViews[6] = rootView.findViewById(R.id.iv_gift_6);
		giftViews[6].setOnClickListener(this);

		giftViews[7] = rootView.findViewById(R.id.iv_gift_7);
		giftViews[7].setOnClickListener(this);

		giftViews[8] = rootView.findViewById(R.id.iv_gift_8);
		giftViews[8].setOnClickListener(this);

		redPacketDialog = new RedPacketDialog(getActivity());

		vipGiftDialog = new VipGiftDialog(getActivity());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_gift_0:
			openGift(0);
			break;
		case R.id.iv_gift_1:
			openGift(1);
			break;
		case R.id.iv_gift_2:
			openGift(2);
			break;
		case R.id.iv_gift_3:
			openGift(3);
			break;
		case R.id.iv_gift_4:
			openGift(4);
			break;
		case R.id.iv_gift_5:
			openGift(5);
			break;
		case R.id.iv_gift_6:
			openGift(6);
			break;
		case R.id.iv_gift_7:
			openGift(7);
			break;
		case R.id.iv_gift_8:
			openGift(8);
			break;
		case R.id.tv_gift_withdraw:
			startActivity(new Intent(getActivity(), WithdrawActivity.class));
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_user_gift, null);

		restoreOpenedGifts();
		initTitleBar(rootView, "");
		loadGiftInfo();
		refreshGiftStates();
		return rootView;
	}

}
