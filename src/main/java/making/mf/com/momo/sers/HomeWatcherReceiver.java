package making.mf.com.momo.sers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import making.mf.com.build.core.ImManager;

/**
 * 监听按键广播
 */
public class HomeWatcherReceiver extends BroadcastReceiver {
	private Context context;
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
			String reason = intent.getStringExtra("reason");
			if ("homekey".equals(reason)) {
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						ImManager.getInstance().logout();
					}
				}, 500);
			} else if ("recentapps".equals(reason)) {
			} else if ("lock".equals(reason)) {
				// lock
			} else if ("assist".equals(reason)) {
			} else {
			}
		}
	}
}
