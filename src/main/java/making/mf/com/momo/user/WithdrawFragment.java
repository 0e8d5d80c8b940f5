package making.mf.com.momo.user;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import making.mf.com.build.data.struct.GiftResult;
import making.mf.com.build.net.NetworkClient;
import making.mf.com.build.net.ResultCallback;
import making.mf.com.momo.R;
import making.mf.com.momo.base.BaseFragment;

/**
 * 提现页
 */
public class WithdrawFragment extends BaseFragment {
	private float balance = 0;
	private TextView balanceView;
	private TextView submitView;

	private void loadBalance() {
		NetworkClient.getAuthorized("https://app.example/api/v1/user/red-packet", new ResultCallback<GiftResult>() {

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
			}

			@Override
			public void onSuccess(GiftResult data) {
				if (data.isRequestOk()) {
					balance = data.getMoney();
					balanceView.setText(data.getMoney() + "元");
				} else {
					Toast.makeText(getActivity(), "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void initTitleBar(View mView, String title) {
		super.initTitleBar(mView, title);

		balanceView = (TextView) mView.findViewById(R.id.tv_with_balance);
		submitView = (TextView) mView.findViewById(R.id.tv_with_submit);
		submitView.setOnClickListener(this);

		loadBalance();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_with_submit:
				if (!(balance > 30)) {
					Toast.makeText(getActivity(), "满30元才可以提醒哦！", Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_user_withdraw, null);
		initTitleBar(view, "我的红包");

		return view;
	}
}
