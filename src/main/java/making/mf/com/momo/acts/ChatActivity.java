/*
 * Hosts the chat screen with a ChatFragment for one target user and a PhoneBindFragment. Both post
 * to one Handler, which is also registered with HandlerRegistry so other components can reach it.
 * Message 2007 shows phone binding, and 2101 confirms a binding and pops that screen. Message 2108
 * with event type 2 or 3 makes the chat send an unlock notice. Back presses go to the chat
 * fragment first.
 */
package making.mf.com.momo.acts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import io.rong.imlib.model.UserInfo;

import making.mf.com.build.core.HandlerRegistry;
import making.mf.com.build.core.UserSession;
import making.mf.com.momo.R;
import making.mf.com.momo.chat.ChatFragment;
import making.mf.com.momo.help.PhoneBindFragment;
import making.mf.com.momo.sers.NotiService;

public class ChatActivity extends CheckPermissionsActivity {

    private ChatFragment chatFragment;
    private PhoneBindFragment phoneBindFragment;

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2007:
                    phoneBindFragment.showFragment(getSupportFragmentManager(),
                            R.id.ll_user_main, "7");
                    break;
                case 2101:
                    Toast.makeText(ChatActivity.this, "手机号绑定成功", Toast.LENGTH_SHORT).show();
                    UserSession.getInstance().setReloadRequired(false);
                    getSupportFragmentManager().popBackStack();
                    break;
                case 2108:
                    // Messages from outside can arrive before the fragment is attached or without
                    // a type; both cases are dropped.
                    if (!chatFragment.isAdded() || msg.obj == null)
                        return;
                    String type = msg.obj.toString();
                    if (TextUtils.equals(type, "2") || TextUtils.equals(type, "3")) {
                        chatFragment.sendUnlockNotice();
                    }
                    break;
            }
        }

    };


    /**
     * Packs the target into the IM library's UserInfo parcelable and sets the avatar URI only when
     * a URL is given. fromAvatar travels under FromPage and is read back in onCreate.
     */
    public static void startChat(Context context, String userId, String userName, String avatarUrl, boolean fromAvatar) {
        Intent intent = new Intent(context, ChatActivity.class);
        UserInfo info = new UserInfo(userId, userName, null);
        if (!TextUtils.isEmpty(avatarUrl))
            info.setPortraitUri(Uri.parse(avatarUrl));
        intent.putExtra("UserInfo", info);
        intent.putExtra("FromPage", fromAvatar);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the chat fragment, whatever the request code.
        chatFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_frags);

        chatFragment = new ChatFragment();
        chatFragment.setHandler(handler);
        phoneBindFragment = new PhoneBindFragment();
        phoneBindFragment.setHandler(handler);

        // Without a UserInfo extra, the fragment is added with no target set.
        Parcelable p = getIntent().getParcelableExtra("UserInfo");
        if (p != null)
            chatFragment.setTarget((UserInfo) p, getIntent().getBooleanExtra("FromPage", false));
        getSupportFragmentManager().beginTransaction()
                .add(R.id.ll_user_main, chatFragment).commit();
        // Registered after both fragments exist, so outside messages always find them created; it
        // is unregistered in onDestroy.
        HandlerRegistry.getInstance().register(handler);
    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The history is cleared on every exit. NotiService is told Action_Used only when the
        // used-lollipop count is positive.
        chatFragment.clearHistory();
        if (UserSession.getInstance().getUsedLollipop() > 0)
            NotiService.start(this, "Action_Used");
        HandlerRegistry.getInstance().unregister(handler);
        // Drops queued messages so none run against the destroyed fragments.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key's down event goes to the fragment; if the fragment consumes it, the
        // activity stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (chatFragment.shouldInterceptBack())
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
