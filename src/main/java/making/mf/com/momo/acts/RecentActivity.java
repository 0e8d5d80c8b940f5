/*
 * Shows a recent-visit list. A recommendation list is loaded from the server when no cached list
 * exists under RecentList or when the last load is more than ten minutes old. Otherwise the
 * fragment is told to refresh without new data.
 */
package making.mf.com.momo.acts;

import android.os.Bundle;
import android.text.TextUtils;

import making.mf.com.build.data.struct.GuideResult;
import making.mf.com.build.net.NetworkClient;
import making.mf.com.build.net.ResultCallback;
import making.mf.com.build.prefs.PrefsHelper;
import making.mf.com.momo.R;
import making.mf.com.momo.help.RecentVisitFragment;

public class RecentActivity extends BaseActivity {

    private RecentVisitFragment recentFragment;
    private String markKey = "RecentMark"; // 上次加载时间的存储键

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_frags);//复用容器组件了

        recentFragment = new RecentVisitFragment();
        // commitNow runs the transaction at once, so the fragment is attached before refreshUsers
        // is called later in onCreate.
        getSupportFragmentManager().beginTransaction().add(R.id.ll_user_main, recentFragment).commitNow();

        if (TextUtils.isEmpty(PrefsHelper.getString(this, "RecentList"))) {
            loadRecommend(); // 加载推荐
        } else {
            long mark = PrefsHelper.getLong(this, markKey);
            // 10 * 60 * 1000 = 600000 ms. A mark from 9 minutes ago plus 600000 is still later
            // than now, so the network is skipped.
            if (mark + 10 * 60 * 1000 < System.currentTimeMillis()) { // 十分钟刷新一次
                loadRecommend();
            } else {
                recentFragment.refreshUsers(null);
            }
        }
    }

    private void loadRecommend() {
        String url = "https://api.service.example/api/v1/user/recommend";
        NetworkClient.getAuthorized(url, new ResultCallback<GuideResult>() {
            @Override
            public void onSuccess(GuideResult result) {
                if (result.isRequestOk()) {
                    // The timestamp is stored only on a good result, so a failed request is
                    // retried on the next open.
                    PrefsHelper.putLong(RecentActivity.this, markKey, System.currentTimeMillis());
                    recentFragment.refreshUsers(result.getList()); // 刷新列表
                }
            }
        });
    }

}
