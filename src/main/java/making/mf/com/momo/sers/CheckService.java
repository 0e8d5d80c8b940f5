package making.mf.com.momo.sers;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import io.rong.message.TextMessage;

import making.mf.com.build.core.HandlerRegistry;
import making.mf.com.build.core.ImManager;
import making.mf.com.build.core.UserSession;
import making.mf.com.build.data.entity.UserEntity;
import making.mf.com.build.data.struct.LoginResult;
import making.mf.com.build.net.NetworkClient;
import making.mf.com.build.net.ResultCallback;
import making.mf.com.build.prefs.PrefsHelper;

/**
 * 启动后校验是否真的购买了VIP
 */
public class CheckService extends Service implements ImManager.PayTypeListener {
	private Ringtone ringtone;
	private String payType;
	private ImManager chatManager;

	public static void start(Context context, String payType) {
		if (!TextUtils.isEmpty(payType)) {
			Intent intent = new Intent(context, CheckService.class);
			intent.putExtra("Action_Pay_Type", payType);
			context.startService(intent);
		}
	}

	private void sendPayNotice(String payType) {
		UserEntity self = UserSession.getInstance().getUser();
		StringBuilder builder = new StringBuilder(self.getName());
		builder.append("  注册地：").append(PrefsHelper.getString(this, "province"));
		if (!TextUtils.isEmpty(self.getPhone())) {
			builder.append("\n手机号：").append(self.getPhone());
		}
		if (!TextUtils.isEmpty(self.getWechat())) {
			builder.append("\nw微信：").append(self.getWechat());
		}
		switch (payType) {
			case "5":
				builder.append("\n充值 1个月VIP");
				break;
			case "4":
				builder.append("\n充值 3个月VIP");
				break;
			case "3":
				builder.append("\n充值 500棒棒糖");
				break;
			case "2":
				builder.append("\n充值 1000棒棒糖");
				break;
			case "1":
			case "6":
				builder.append("\n充值 终身VIP");
				break;
		}
		chatManager.sendMessage("1000010", TextMessage.obtain(builder.toString()));
	}

	public void refreshUser() {
		NetworkClient.getAuthorized("https://app.example/api/v1/user/info/" + UserSession.getInstance().getUserId(), new ResultCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult data) {
				if (data.isRequestOk()) {
					UserSession.getInstance().saveUser(getApplicationContext(), data.getInfo());
					UserSession.getInstance().setReloadRequired(true);
					if(!UserSession.getInstance().isValidMember()){
						ImManager.getInstance().initSendMark(getApplicationContext());
					}
				}
				HandlerRegistry.getInstance().broadcast(payType);
				if (ringtone != null) {
					ringtone.play();
				}
				sendPayNotice(payType);
			}
		});
	}

	@Override
	public void onPayType(String payType) {
		if (TextUtils.equals(this.payType, payType)) {
			StringBuilder builder = new StringBuilder();
			switch (this.payType) {
				case "5":
					builder.append("VIP会员 开通成功！");
					break;
				case "4":
					builder.append("季度VIP会员 开通成功！");
					break;
				case "3":
					builder.append("500棒棒糖 购买成功！");
					break;
				case "2":
					builder.append("1000棒棒糖 购买成功！");
					break;
				case "1":
				case "6":
					builder.append("终身VIP会员 开通成功！");
					break;
			}
			Toast.makeText(this, builder, Toast.LENGTH_LONG).show();
			refreshUser();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		ringtone = RingtoneManager.getRingtone(this, notification);
		chatManager = ImManager.getInstance();
		chatManager.setPayTypeListener(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			payType = intent.getStringExtra("Action_Pay_Type");
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
