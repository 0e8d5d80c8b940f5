/*
 * Runs the recharge flow in one container: a RechargeFragment main page and an OrderFragment for
 * paying a single item, both given the same Handler, which is also registered with
 * HandlerRegistry. Messages sent to that handler drive the flow. 2110 and 2111 call requestPay,
 * which asks the server for payment info and passes it to the order fragment. 2105 starts
 * CheckService and arms a 60-second 2109 timeout, and 2108 or 2109 ends the wait. pendingOrderId
 * holds the item awaiting a result, and eventParams collects the values sent with the Umeng events
 * logged along the way.
 */
package making.mf.com.momo.acts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import making.mf.com.build.core.HandlerRegistry;
import making.mf.com.build.core.QiniuUploader;
import making.mf.com.build.core.UserSession;
import making.mf.com.build.data.FragEvents;
import making.mf.com.build.data.struct.PayResult;
import making.mf.com.build.net.NetworkClient;
import making.mf.com.build.net.ResultCallback;
import making.mf.com.momo.R;
import making.mf.com.momo.user.OrderFragment;
import making.mf.com.momo.user.RechargeFragment;
import making.mf.com.momo.sers.CheckService;

public class PayActivity extends BaseActivity {

    // page 为页签, item 为直接支付的项目 id, from 为来源
    public static void start(Context context, int page, int item, String from) {
        // An item above 0 opens straight on the order page for that id; otherwise a page above 0
        // also schedules the VIP action. from is only recorded into the analytics parameters.
        Intent intent = new Intent(context, PayActivity.class);
        intent.putExtra("page", page);
        intent.putExtra("item", item);
        intent.putExtra("from", from);
        context.startActivity(intent);
    }

    /**
     * Shared analytics payload, filled in showInitialFragment and requestPay and sent with the
     * order, orderpay and orderquit events. Values from an earlier attempt stay until they are
     * overwritten.
     */
    private HashMap<String, String> eventParams;

    private FragmentManager fragmentManager;
    private RechargeFragment mainFragment;
    private OrderFragment itemFragment;

    /**
     * Set to "" in onCreate before any message can arrive, and reset to "" by 2108 and 2109.
     * onDestroy treats a non-empty value as a payment left unfinished.
     */
    private String pendingOrderId; // 等待支付结果的项目 id

    public PayActivity() {
        this.eventParams = new HashMap<>();
    }

    private void requestPay(final String id, final int type) {
        HashMap<String, String> params = new HashMap<>();
        params.put("child_para_id", getChannel()); // 渠道
        eventParams.put("channel", getChannel());
        params.put("id", id);

        // Only a type equal to FragEvents.Action_ALY_ORDER's flag sends pay_type 1; any other type
        // sends 0.
        if (type == FragEvents.Action_ALY_ORDER.getFlag()) {
            params.put("pay_type", "1"); // 支付宝
        } else {
            params.put("pay_type", "0");
        }

        String url = "https://api.service.example/api/v1/commodity/pay"; // 支付订单
        NetworkClient.getWithParams(url, new ResultCallback<PayResult>() {
            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                handler.sendEmptyMessage(2109); // 支付失败
            }

            @Override
            public void onSuccess(PayResult payResult) {
                // Status 0 means the server returned payment info. It is used only while the order
                // fragment is still attached; otherwise the result is dropped without touching
                // pendingOrderId.
                if (payResult.getStatus() == 0) {
                    if (itemFragment.isAdded()) {
                        // Recorded before payOrder so that a later 2108 can be matched against
                        // this id. For id "5", pay becomes "68".
                        pendingOrderId = id;
                        eventParams.put("type", id);
                        eventParams.put("pay", getPrice(id));
                        eventParams.put("oid", payResult.getOrder());
                        itemFragment.payOrder(payResult.getInfo(), type);
                    }
                } else {
                    // A non-zero status takes the same 2109 path as a network failure.
                    handler.sendEmptyMessage(2109); // 支付失败
                }
            }
        }, params);
    }

    private void initFragments() {
        fragmentManager = getSupportFragmentManager();

        // 充值主页面
        mainFragment = new RechargeFragment();
        // handler is a field initializer, so it already exists when onCreate reaches this point.
        mainFragment.setHandler(handler);

        // 单项支付页面
        itemFragment = new OrderFragment();
        itemFragment.setHandler(handler);
    }

    // 有 item 时直接进入单项支付
    private void showInitialFragment() {
        // The defaults -1 and 0 mean "not given". item is tested first and wins: start(ctx, 2, 5,
        // from) opens the order page for "5" with no VIP action.
        int page = getIntent().getIntExtra("page", -1);
        int itemId = getIntent().getIntExtra("item", 0);
        if (itemId > 0) {
            itemFragment.selectProduct("" + itemId); // 支付哪一项
            getSupportFragmentManager().beginTransaction().add(R.id.ll_user_main, itemFragment).commit();
        } else if (page > 0) {
            // 走 VIP 业务
            handler.sendEmptyMessageDelayed(FragEvents.Action_VIP.getFlag(), 600);
            getSupportFragmentManager().beginTransaction().add(R.id.ll_user_main, mainFragment).commit();
        } else {
            getSupportFragmentManager().beginTransaction().add(R.id.ll_user_main, mainFragment).commit();
        }

        // This is null when the caller passed no from extra.
        eventParams.put("from", getIntent().getStringExtra("from"));
        eventParams.put("uid", UserSession.getInstance().getUserId());
    }

    // 统计用的价格
    public String getPrice(String id) {
        // Feeds only the pay analytics value. For example, "1" and "6" both give 298, and any
        // unlisted id gives 100, the same as "4".
        String price;
        switch (id) {
            case "5":
                price = "68";
                break;
            case "1":
                price = "298";
                break;
            case "3":
                price = "78";
                break;
            case "4":
                price = "100";
                break;
            case "6":
                price = "298";
                break;
            default:
                price = "100";
                break;
        }
        return price;
    }

    /**
     * Created with no Looper argument, so it is bound to the looper of the thread that constructs
     * the activity. Every case below runs there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2110: // 开始执行支付
                    if (msg.obj != null) {
                        // A null obj is ignored. obj.toString() gives the item id that is sent to
                        // the server.
                        requestPay(msg.obj.toString(), 2110);
                    }
                    break;
                case 2111:
                    if (msg.obj != null) {
                        requestPay(msg.obj.toString(), 2111);
                    }
                    break;
                case 2106:
                    // Acts only while the main page is on screen.
                    if (mainFragment.isVisible()) {
                        mainFragment.selectTab(1);
                    }
                    break;
                case 2108: // 支付完成
                    if (msg.obj != null) {
                        // Logged for any non-null obj, even when it does not match the pending id.
                        MobclickAgent.onEvent(PayActivity.this, "order", eventParams);
                        // The page closes only on a match. With pending "5" and obj "5" it closes;
                        // with obj "3" only pendingOrderId is cleared.
                        if (itemFragment.isVisible() && TextUtils.equals(pendingOrderId, msg.obj.toString())) {
                            itemFragment.onPayFinished(pendingOrderId);
                            // If there is a back stack entry, popping it leaves the order page.
                            // With none, as when showInitialFragment added the page directly, the
                            // activity finishes.
                            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                                try {
                                    getSupportFragmentManager().popBackStack();
                                } catch (Exception e) {

                                }
                            } else {
                                finish();
                            }
                        }
                        pendingOrderId = "";
                    }
                    // Cancels the 60-second timeout from 2105 even when obj is null.
                    removeMessages(2109);
                    break;
                case 2105: // 等待支付结果, 超时视为失败
                    MobclickAgent.onEvent(PayActivity.this, "orderpay", eventParams);
                    // Uses whatever pendingOrderId holds now. This is "" if no requestPay has
                    // succeeded.
                    CheckService.start(PayActivity.this, pendingOrderId);
                    // 60 * 1000 = 60000 ms. A 2108 before then removes this message.
                    sendEmptyMessageDelayed(2109, 60 * 1000);
                    break;
                case 2109:
                    // Clearing here keeps onDestroy from logging orderquit after a failure or
                    // timeout.
                    pendingOrderId = "";
                    if (itemFragment.isVisible()) {
                        Toast.makeText(PayActivity.this, "支付信息有误，如有疑问请及时联系客服！", Toast.LENGTH_SHORT).show();
                        itemFragment.dismissProgress();
                    }
                    break;
                case 2016: // 联系客服
                    ChatActivity.startChat(PayActivity.this, "1000001", "在线客服 - 咨询投诉", QiniuUploader.buildUrl("p63016313w"), false);
                    break;
                case 2015:
                    if (msg.obj != null) {
                        itemFragment.selectProduct(msg.obj.toString());
                        itemFragment.showFragment(fragmentManager, R.id.ll_user_main, "17");
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_frags);
        // Registered before the fragments exist and unregistered in onDestroy.
        HandlerRegistry.getInstance().register(handler);
        pendingOrderId = "";
        initFragments();
        showInitialFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!TextUtils.isEmpty(pendingOrderId)) {
            MobclickAgent.onEvent(this, "orderquit", eventParams);
        }
        HandlerRegistry.getInstance().unregister(handler);
        // Drops any pending timeout or delayed VIP message so nothing runs after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
