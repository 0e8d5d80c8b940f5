package making.mf.com.momo.sers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import making.mf.com.build.core.ImManager;
import making.mf.com.build.core.QiniuUploader;
import making.mf.com.build.core.UserSession;
import making.mf.com.build.data.entity.CacheData;
import making.mf.com.build.data.entity.UserEntity;
import making.mf.com.build.data.struct.GuideResult;
import making.mf.com.build.data.struct.LoginResult;
import making.mf.com.build.net.NetworkClient;
import making.mf.com.build.net.ResultCallback;
import making.mf.com.build.prefs.PrefsHelper;
import making.mf.com.momo.R;
import making.mf.com.momo.acts.MomoAct;

/**
 * 后台服务：按进度向用户推送会话消息并发出通知
 */
public class IMService extends Service {
	private ArrayList<String> pendingQueue;
	private final String stepKey = "MsgStep";
	private NotificationManager notificationManager;
	private CacheData cache;
	private int iconRes = 0;
	private long lastNoticeTime = 0;
	private ImManager chatManager;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 10: {
					if (msg.obj != null) {
						sendNextStep(cache.getUser(msg.obj.toString()));
						this.sendEmptyMessage(0);
					} else {
						this.removeMessages(0);
						this.sendEmptyMessageDelayed(0, 30000);
					}
				}
				break;
				case 0: {
					if (!UserSession.getInstance().isValidMember()
							&& UserSession.getInstance().getRemainingLollipop() == 0) {
						if (pendingQueue.size() > 0) {
							this.obtainMessage(1, pendingQueue.get(0)).sendToTarget();
						}
					} else {
						this.removeMessages(0);
					}
				}
				break;
				case 1: {
					if (msg.obj != null) {
						scheduleUser(msg.obj.toString());
					}
				}
				break;
				case 2: {
					if (msg.obj != null) {
						enqueueUser(msg.obj.toString());
					}
				}
				break;
				case 4: {
					fetchRecommend();
				}
				break;
			}
		}
	};

	/**
	 * 构建消息
	 */
	private MessageContent buildMessage(String text, UserInfo userInfo) {
		MessageContent msg = null;
		if (TextUtils.isEmpty(text) || userInfo == null) {
			return TextMessage.obtain("");
		} else if (TextUtils.equals(text, "ppg") || TextUtils.equals(text, "pag")) {
			msg = ImageMessage.obtain(null, null);
			((ImageMessage) msg).setRemoteUri(Uri.parse(QiniuUploader.buildUrl(userInfo.getUserId() + text)));
			((ImageMessage) msg).setExtra(chatManager.getExtraJson(userInfo));
		} else if (text.endsWith("acm")) {
			File localCache = new File(getCacheDir().getAbsolutePath(), text);
			if (!localCache.exists()) {
				downloadVoice(text);
			} else {
				msg = VoiceMessage.obtain(Uri.fromFile(localCache), 5);
				((VoiceMessage) msg).setExtra(chatManager.getExtraJson(userInfo));
			}
		} else {
			msg = TextMessage.obtain(text);
			((TextMessage) msg).setExtra(chatManager.getExtraJson(userInfo));
		}
		if (msg != null) msg.setUserInfo(userInfo);
		return msg;
	}

	/**
	 * 根据配置的列表 推荐用户
	 */
	private void fetchRecommend() {
		NetworkClient.getAuthorized("https://app.example/api/v1/user/recommend", new ResultCallback<GuideResult>() {
			@Override
			public void onSuccess(GuideResult data) {
				if (data.isRequestOk()) {
					List<UserEntity> others = data.getList();
					if (others != null) {
						for (UserEntity other : others) {
							cache.setNewItem(other);
						}
					}
					UserSession.getInstance().saveNoticeConfig(getApplicationContext());
				}
			}
		});
	}

	/**
	 * 发送消息提醒
	 */
	private void showNotification(io.rong.imlib.model.Message target) {
		if (PrefsHelper.getBoolean(getApplicationContext(), "SetNotice", true)) {
			String username = "";
			if (target != null && target.getContent() != null) {
				UserInfo user = target.getContent().getUserInfo();
				if (user != null) username = user.getName();
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

				// 在通知栏绘制一个消息推送
				builder.setContentTitle(username);
				builder.setContentText(username + "发送了一条新消息");
				if (iconRes > 0) builder.setSmallIcon(iconRes);
				builder.setTicker(username + "发送了一条新消息");
				builder.setWhen(System.currentTimeMillis());
				builder.setAutoCancel(true);

				// 响一下
				if (PrefsHelper.getBoolean(getApplicationContext(), "SetSound", true)
						&& (System.currentTimeMillis() - lastNoticeTime > 15000 || lastNoticeTime == 0)) {
					// 铃声/震动
					builder.setVibrate(new long[]{0L, 300L, 500L, 300L});
					Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone ring = RingtoneManager.getRingtone(getApplicationContext(), ringUri);
					if (ring != null) ring.play();
				}
				// 记录本次通知时间，15秒内不再响铃
				lastNoticeTime = System.currentTimeMillis();

				if (!chatManager.isCounterOdd()) {
					if (iconRes > 0)
						builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), iconRes));
					Intent chatIntent = new Intent(this, MomoAct.class);
					chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					chatIntent.putExtra("NoticePage", true);
					int notifyId = iconRes;
					if (!TextUtils.isEmpty(target.getTargetId())) {
						if (target.getTargetId().startsWith("p")) {
							notifyId = Integer.valueOf(target.getTargetId().substring(1));
						} else {
							notifyId = Integer.valueOf(target.getTargetId());
						}
					}
					builder.setContentIntent(PendingIntent.getActivity(this, notifyId, chatIntent, PendingIntent.FLAG_UPDATE_CURRENT));
					Notification notification = builder.build();
					notificationManager.notify(notifyId, notification);
				}
			}
		}
	}

	/**
	 * 按进度发送下一条消息
	 */
	private void sendNextStep(UserInfo userInfo) {
		if (userInfo == null) return;
		String id = userInfo.getUserId();
		String msgQueue = cache.getDes(id);
		int step = PrefsHelper.getInt(getApplicationContext(), stepKey + id);
		if (step < 0) step = 0;
		if (TextUtils.isEmpty(msgQueue)) return;
		String[] steps = msgQueue.split("=");
		if (steps == null || step >= steps.length) return;
		MessageContent content = buildMessage(steps[step], userInfo);
		if (content != null) {
			io.rong.imlib.model.Message message = io.rong.imlib.model.Message.obtain(id,
					Conversation.ConversationType.PRIVATE, content);
			message.setReceivedTime(System.currentTimeMillis());
			chatManager.saveAndDispatch(message);
			PrefsHelper.putInt(getApplicationContext(), stepKey + id, step + 1);

			Map<String, String> map = new HashMap<>();
			map.put("target", id);
			map.put("step", "" + step);
			map.put("uid", UserSession.getInstance().getUserId());
			MobclickAgent.onEvent(this, "pushchat", map);

			showNotification(message);
		}
	}

	/**
	 * 根据PendingQueue中的ID,给每个目标发送消息
	 */
	private void scheduleUser(String userId) {
		String msgQueue = cache.getDes(userId);
		int step = PrefsHelper.getInt(getApplicationContext(), stepKey + userId);
		if (step < 0) step = 0;
		if (!TextUtils.isEmpty(msgQueue)) {
			if (step == 0 && !chatManager.isCounterOdd()) {
				pendingQueue.remove(userId);
				pendingQueue.add(userId);
				handler.removeMessages(0);
				handler.sendEmptyMessageDelayed(0, 1000);
			} else if (step < msgQueue.split("=").length) {
				int periodTime = (new Random().nextInt(5) + 10) * 1000;
				if (step > 0) {
					// 连续发消息的时间间隔加长
					periodTime += 15 * 1000;
					if (!handler.hasMessages(0)) {
						handler.sendEmptyMessageDelayed(0, 1000);
					}
				}

				if (handler.hasMessages(2)) {
					if (handler.hasMessages(2, userId)) {
						pendingQueue.remove(userId);
						pendingQueue.add(userId);
					}
				} else {
					handler.sendMessageDelayed(handler.obtainMessage(2, userId), periodTime);
				}
			} else if (step >= msgQueue.split("=").length) {
				pendingQueue.remove(userId);
				handler.sendEmptyMessage(0);
			}
		} else {
			pendingQueue.remove(userId);
			handler.sendEmptyMessageDelayed(0, 2000);
		}
		if (pendingQueue.size() == 0) {
			// 消息消耗完成，而没有补充新的信息
			handler.removeMessages(2);
			handler.removeMessages(1);
			handler.removeMessages(0);
			int status = cache.getStatus();
			if (status < 2) {
				cache.setStatus(status + 1);
				// 随着进度更新，队列中添加新的通知源
				handler.sendEmptyMessage(4);
			} else {
				// 消息发送结束，记录当前天 Of Year
				PrefsHelper.putInt(getApplicationContext(), "NotiTime", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
			}
		}
	}

	/**
	 * 给目标发送消息入列
	 */
	private void enqueueUser(String userId) {
		if (cache.containUser(userId)) {
			handler.obtainMessage(10, userId).sendToTarget();
		} else if (userId.startsWith("p")) {
			pendingQueue.remove(userId);
		} else {
			// 后台查询每个用户信息 并缓存
			NetworkClient.getAuthorized("https://app.example/api/v1/user/info/" + userId, new ResultCallback<LoginResult>() {
				@Override
				public void onFailure(Exception exception) {

				}

				@Override
				public void onSuccess(LoginResult data) {
					if (data.isRequestOk()) {
						UserEntity user = data.getInfo();
						if (user != null) {
							cache.setNewItem(user);
							handler.obtainMessage(10, user.getId()).sendToTarget();
						}
					}
				}
			});
		}
	}

	/**
	 * 下载语音
	 *
	 * @param pathName 语音路径
	 */
	private void downloadVoice(final String pathName) {
		if (!TextUtils.isEmpty(pathName)) {
			NetworkClient.download(QiniuUploader.buildUrl(pathName), getCacheDir().getAbsolutePath(), new ResultCallback<String>() {
				@Override
				public void onSuccess(String data) {
				}

				@Override
				public void onFailure(Exception exception) {
					super.onFailure(exception);
				}
			}, false);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		chatManager = ImManager.getInstance();
		pendingQueue = new ArrayList<>();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		iconRes = getResources().getIdentifier(getResources().getString(R.string.icon_name), "drawable", getPackageName());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String notiList = PrefsHelper.getString(getApplicationContext(), "NotiList");
		if (cache == null) {
			cache = UserSession.getInstance().getNoticeConfig(getApplicationContext());
			MobclickAgent.onEvent(this, "cache_null", UserSession.getInstance().getUserId());
		}
		if (cache == null) { stopSelf(); return START_NOT_STICKY; }
		int status = cache.getStatus();
		if (status > 1) {
			// 已完成一轮消息, 每隔一天发消息的机制
			int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
			int notiTime = PrefsHelper.getInt(getApplicationContext(), "NotiTime");
			if (today != notiTime && pendingQueue.size() == 0) {
				// 每次挑出2个对象发消息
				List<String> items = cache.getItems();
				for (String item : items) {
					if (("," + notiList + ",").contains("," + item + ",")) continue;
					notiList = item + "," + notiList;
					pendingQueue.add(item);
					if (pendingQueue.size() == 2) break;
				}
				PrefsHelper.putString(getApplicationContext(), "NotiList", notiList);
				PrefsHelper.putInt(getApplicationContext(), "NotiTime", today);
			}
		} else if (status == 1) {
			// 随机发消息到用户
			List<String> items = cache.getItems();
			if (!TextUtils.isEmpty(notiList)) {
				String[] pendingItems = notiList.split(",");
				Collections.addAll(pendingQueue, pendingItems);
				if (pendingQueue.size() < 9 && items != null && !items.isEmpty()) {
					// 当遍历对象不多时(存量过小), 随机发消息
					ArrayList<String> nextItems = new ArrayList<>();
					int fromRand = new Random().nextInt(items.size());
					for (int i = 0; i < items.size() && nextItems.size() < 5; i++) {
						String theItem = items.get((fromRand + i) % items.size());
						if (!pendingQueue.contains(theItem)) {
							nextItems.add(theItem);
							notiList = theItem + "," + notiList;
						}
					}
					pendingQueue.clear();
					pendingQueue.addAll(nextItems);
					PrefsHelper.putString(getApplicationContext(), "NotiList", notiList);
				}
			}
		} else {
			if (!TextUtils.isEmpty(notiList)) {
				String[] pendingItems = notiList.split(",");
				if (status == 0 && pendingQueue.isEmpty()) {
					Collections.addAll(pendingQueue, pendingItems);
				}
			} else {
				pendingQueue.clear();
			}
		}
		if (!handler.hasMessages(0)) this.handler.sendEmptyMessageDelayed(0, 10000);
		return START_STICKY;
	}
}
