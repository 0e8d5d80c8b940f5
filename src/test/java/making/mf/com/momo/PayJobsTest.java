/*
 * Robolectric tests for the recharge and VIP pages, placing an order and waiting for payment,
 * red-packet draws, withdrawal, and the member and lollipop dialogs that lead to the pay pages.
 * The helpers tap a me-tab button, advance the main looper's clock to fire timed work, find a
 * visible fragment of an exact class and read the order line. The tests check UI text against the
 * local Server's users and orders. They also change Server state: they stop and restart it, and
 * set a user's total.
 */
package making.mf.com.momo;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import making.mf.com.build.core.UserSession;
import making.mf.com.momo.acts.ChatActivity;
import making.mf.com.momo.acts.GiftActivity;
import making.mf.com.momo.acts.MomoAct;
import making.mf.com.momo.acts.PayActivity;
import making.mf.com.momo.acts.WithdrawActivity;
import making.mf.com.momo.sers.CheckService;
import making.mf.com.momo.user.CandyFragment;
import making.mf.com.momo.user.OrderFragment;
import making.mf.com.momo.user.UserVipFragment;
import server.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recharge and VIP pages, order and pay, red packets, withdraw, and the dialogs leading to the pay pages. */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest extends AppRun {

    /** The me tab's button, tapped. */
    private static void meButton(MomoAct main, int id) {
        // The me tab is opened first and the button must be shown before it is tapped, since it
        // only exists once that tab is laid out.
        main.findViewById(R.id.menu_me_id).performClick();
        waitFor(() -> main.findViewById(id).isShown());
        main.findViewById(id).performClick();
    }

    private static void pass(long ms) {
        // Advances the main looper clock by ms and runs everything scheduled within it; the 1.5 s
        // list growth and the 60 s payment limit depend on this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The page of exactly this class in the host, once it shows. */
    private static View page(FragmentActivity host, Class<? extends Fragment> type) {
        // A one-element array lets the lambda store the match. Only the exact class counts, not
        // subclasses, and the last visible match wins.
        Fragment[] found = new Fragment[1];
        waitFor(() -> {
            for (Fragment f : host.getSupportFragmentManager().getFragments())
                if (f != null && f.getClass() == type && f.isVisible()) found[0] = f;
            return found[0] != null;
        });
        return found[0].getView();
    }

    private static String orderLine(PayActivity pay) {
        // Reads the order fragment's info line, for example "订单详情：1个月VIP  68" after the VIP tab's
        // first product.
        return ((TextView) page(pay, OrderFragment.class).findViewById(R.id.tv_order_info)).getText().toString();
    }

    @Test
    public void rechargeAndVipProductsOpenTheirOrder() {
        MomoAct main = mainAs("13800000107");
        meButton(main, R.id.tv_status_check);
        PayActivity pay = open(main, PayActivity.class);
        ViewPager tabs = (ViewPager) pay.findViewById(R.id.viewpager);
        View candy = page(pay, CandyFragment.class);
        // The candy tab is pager index 0 and the VIP tab is index 1.
        assertEquals(0, tabs.getCurrentItem());
        assertTrue(texts(candy).contains("1000棒棒糖"));
        candy.findViewById(R.id.tv_pay_vip).performClick(); // "开通VIP" hint -> the VIP tab
        waitFor(() -> tabs.getCurrentItem() == 1);
        View vip = page(pay, UserVipFragment.class);
        assertTrue(texts(vip).contains("[特权03]VIP用户可查看异性联系方式"));

        vip.findViewById(R.id.tv_pay_1).performClick();
        assertEquals("订单详情：1个月VIP  68", orderLine(pay));
        // Going back from the order pops the back stack to zero and returns to the VIP tab;
        // title_tv_0 then moves the pager back to the candy tab.
        page(pay, OrderFragment.class).findViewById(R.id.iv_common_back).performClick();
        waitFor(() -> page(pay, UserVipFragment.class) != null && pay.getSupportFragmentManager().getBackStackEntryCount() == 0);
        pay.findViewById(R.id.title_tv_0).performClick();
        assertEquals(0, tabs.getCurrentItem());
        // The candy view fetched earlier is reused, because the pager keeps that fragment's view.
        candy.findViewById(R.id.tv_pay_2).performClick();
        assertEquals("订单详情：无限棒棒糖  298", orderLine(pay));

        // the recent-buyers list grows one row every 1.5 s, however many products were picked
        ListView buys = (ListView) page(pay, OrderFragment.class).findViewById(R.id.lv_order_buys);
        // Worked example: the rows are read at 1.1 s, and the extra 3.1 s reaches 4.2 s, passing
        // the ticks at 1.5 s and 3.0 s, which gives rows + 2.
        pass(1100);
        int rows = buys.getAdapter().getCount();
        pass(3100);
        assertEquals(rows + 2, buys.getAdapter().getCount());

        // an order request failing on the network ends the wait with the failure message
        Server.stop();
        try {
            page(pay, OrderFragment.class).findViewById(R.id.ll_pay_wx).performClick();
            Dialog waiting = dialogShowing("等待支付…");
            // The waiting dialog must close once the failed request returns, followed by the
            // failure toast.
            waitFor(() -> !waiting.isShowing());
            assertEquals("支付信息有误，如有疑问请及时联系客服！", toast());
        } finally {
            Server.start(80);
        }
    }

    @Test
    public void orderIsPlacedAndLeftUnpaid() {
        MomoAct main = mainAs("13800000108");
        meButton(main, R.id.tv_status_check);
        PayActivity pay = open(main, PayActivity.class);
        page(pay, CandyFragment.class).findViewById(R.id.tv_pay_0).performClick();
        assertEquals("订单详情：1000棒棒糖  100", orderLine(pay));
        // The order count before paying, so the new order is found at index before.
        int before = Server.orders().size();
        page(pay, OrderFragment.class).findViewById(R.id.ll_pay_wx).performClick();
        Dialog waiting = dialogShowing("等待支付…");

        waitFor(() -> Server.orders().size() == before + 1);
        Server.Order order = Server.orders().get(before);
        // The new order has id "2", pay type "0" and the logged-in user's uid.
        assertEquals("2", order.id);
        assertEquals("0", order.pay_type);
        assertEquals("2000108", order.uid);
        // the server's pay type 2 opens its pay page, which reports the order unpaid
        Intent[] view = new Intent[1];
        // The assignment inside the condition keeps the first started activity; it must be
        // ACTION_VIEW on the server's order URL built from order_no.
        waitFor(() -> (view[0] = shadowOf(pay).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("https://api.example/api/v1/commodity/order/" + order.order_no, view[0].getDataString());

        // the wait: the check service for this product, then the code's own failure message after 60 s
        Intent[] check = new Intent[1];
        // Drains every started service and keeps the CheckService intent, skipping any others.
        waitFor(() -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
                if (i.getComponent().getClassName().equals(CheckService.class.getName())) check[0] = i;
            return check[0] != null;
        });
        // The service receives pay type "2" as "Action_Pay_Type"; it is then created and started
        // with start id 1, and the waiting dialog stays open.
        assertEquals("2", check[0].getStringExtra("Action_Pay_Type"));
        Robolectric.buildService(CheckService.class, check[0]).create().startCommand(0, 1);
        assertTrue(waiting.isShowing());
        // 61 s goes past the 60 s limit. After that the failure toast shows, the dialog is closed
        // and the order is unpaid, with no lollipops or membership on the server or in the
        // session.
        pass(61000);
        assertEquals("支付信息有误，如有疑问请及时联系客服！", toast());
        assertFalse(waiting.isShowing());
        assertFalse(Server.orders().get(before).paid);
        assertEquals(0, Server.findUser("2000108").lollipop);
        assertFalse(UserSession.getInstance().isValidMember());
        assertEquals(0, UserSession.getInstance().getRemainingLollipop());

        // customer service from the product list
        page(pay, OrderFragment.class).findViewById(R.id.iv_common_back).performClick();
        // The customer-service button on the product list opens a chat whose screen shows the
        // service title.
        page(pay, CandyFragment.class).findViewById(R.id.tv_pay_server).performClick();
        ChatActivity chat = open(pay, ChatActivity.class);
        waitFor(() -> texts(chat.getWindow().getDecorView()).contains("在线客服 - 咨询投诉"));
    }

    @Test
    public void redPacketDrawsThenVipOffer() {
        MomoAct main = mainAs("13800000107");
        main.findViewById(R.id.menu_letter_id).performClick();
        main.findViewById(R.id.iv_news_gift).performClick();
        GiftActivity gift = open(main, GiftActivity.class);
        TextView balance = (TextView) gift.findViewById(R.id.tv_gift_balance);
        // The balance starts at "0.0元", as the formatting of a zero float.
        waitFor(() -> balance.getText().toString().equals("0.0元"));
        Server.User me = Server.findUser("2000107");
        int[] packets = {R.id.iv_gift_0, R.id.iv_gift_1, R.id.iv_gift_2, R.id.iv_gift_3};
        float sum = 0;
        // The three draws bring the server's count to 2, 1 and 0; left is fixed for each pass so
        // the lambda can capture it.
        for (int i = 0; i < 3; i++) {
            int left = 2 - i;
            gift.findViewById(packets[i]).performClick();
            waitFor(() -> me.count == left);
            Dialog result = dialogShowing("成功抽到");
            String drawn = ((TextView) result.findViewById(R.id.tv_dialog_blance)).getText().toString();
            assertTrue(texts(result.getWindow().getDecorView()).contains("成功抽到" + drawn + "元红包"));
            sum += Float.parseFloat(drawn);
            // The running sum of drawn amounts must equal both the server's today value and the
            // shown balance within 0.005, which allows for float rounding.
            assertEquals(sum, me.today, 0.005);
            assertEquals(sum, Float.parseFloat(balance.getText().toString().replace("元", "")), 0.005);
            result.dismiss();
        }
        gift.findViewById(R.id.iv_gift_0).performClick(); // an opened packet draws nothing
        pass(500);
        // Tapping an opened packet leaves the count at 0.
        assertEquals(0, me.count);

        // no draws left, not a member: the VIP offer, leading to the VIP tab
        gift.findViewById(packets[3]).performClick();
        dialogShowing("开通VIP每天可抽6次红包").findViewById(R.id.tv_gift_vip).performClick();
        PayActivity pay = open(gift, PayActivity.class);
        ViewPager tabs = (ViewPager) pay.findViewById(R.id.viewpager);
        waitFor(() -> tabs.getCurrentItem() == 1);

        gift.findViewById(R.id.tv_gift_withdraw).performClick();
        WithdrawActivity withdraw = open(gift, WithdrawActivity.class);
        TextView total = (TextView) withdraw.findViewById(R.id.tv_with_balance);
        // The withdraw screen shows the server total as total + "元".
        waitFor(() -> total.getText().toString().equals(me.total + "元"));
    }

    @Test
    public void withdrawShowsTotalAndNeedsOver30() {
        // 12.5 shows as "12.5元", and submitting shows the 30-yuan minimum message; 31 shows as
        // "31.0元", following float toString.
        Server.findUser("2000102").total = 12.5f;
        MomoAct main = mainAs("13800000102");
        meButton(main, R.id.tv_status_gift_0);
        WithdrawActivity withdraw = open(main, WithdrawActivity.class);
        TextView total = (TextView) withdraw.findViewById(R.id.tv_with_balance);
        waitFor(() -> total.getText().toString().equals("12.5元"));
        withdraw.findViewById(R.id.tv_with_submit).performClick();
        assertEquals("满30元才可以提醒哦！", toast());

        Server.findUser("2000102").total = 31f;
        main.findViewById(R.id.tv_status_gift_0).performClick();
        WithdrawActivity again = open(main, WithdrawActivity.class);
        waitFor(() -> ((TextView) again.findViewById(R.id.tv_with_balance)).getText().toString().equals("31.0元"));
        // Clearing old toasts makes a null result mean the over-30 submit showed no toast at all.
        ShadowToast.reset();
        again.findViewById(R.id.tv_with_submit).performClick();
        assertNull(toast());
    }

    @Test
    public void vipTopicAndFeeDialogsOpenThePayPagesTheyName() {
        MomoAct main = mainAs("13800000107");
        waitFor(() -> main.findViewById(R.id.iv_btn_hiall).isShown());
        // The short pass lets the daily welcome dialog appear, and the loop closes it so later
        // dialog lookups find the intended one.
        pass(100);
        for (Dialog d : ShadowDialog.getShownDialogs()) // the daily welcome, closed first
            if (d.isShowing() && d.findViewById(R.id.tv_welcome_ok) != null) d.findViewById(R.id.tv_welcome_ok).performClick();
        main.findViewById(R.id.iv_btn_hiall).performClick(); // greeting everyone is for members
        Dialog vip = dialogShowing("开通VIP即可无限畅聊");
        vip.findViewById(R.id.ll_pay_select).performClick(); // the second offer: 1 month
        vip.findViewById(R.id.iv_pay_ok).performClick();
        // The dialog's 1-month choice opens the order with the 68 price.
        assertEquals("订单详情：1个月VIP  68", orderLine(open(main, PayActivity.class)));

        main.findViewById(R.id.menu_dynamics_id).performClick();
        waitFor(() -> main.findViewById(R.id.iv_news_photo) != null);
        // The photo icon on the dynamics tab opens the member dialog, and its pay button must land
        // on the VIP tab.
        main.findViewById(R.id.iv_news_photo).performClick(); // photos are for members
        dialogShowing("开通VIP即可查看用户的全部照片").findViewById(R.id.tv_vip_pay).performClick();
        PayActivity vipTab = open(main, PayActivity.class);
        waitFor(() -> ((ViewPager) vipTab.findViewById(R.id.viewpager)).getCurrentItem() == 1);

        main.findViewById(R.id.tv_news_chat).performClick();
        ChatActivity chat = open(main, ChatActivity.class);
        chat.findViewById(R.id.iv_keyboard_voice).performClick(); // no lollipops
        dialogShowing("棒棒糖不足").findViewById(R.id.iv_pay_ok).performClick();
        // The lollipop shortage dialog opens the candy tab's first product order.
        assertEquals("订单详情：1000棒棒糖  100", orderLine(open(chat, PayActivity.class)));
    }
}
