/*
 * Hosts a single ResetPasswordFragment in the shared fragment container. When started through
 * startWithPhone, the fragment gets a fixed title and that phone number; otherwise it keeps its
 * own defaults. The handler given to the fragment ignores every message.
 */
package making.mf.com.momo.acts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import making.mf.com.momo.R;
import making.mf.com.momo.help.ResetPasswordFragment;

public class ForgetActivity extends BaseActivity {

    private ResetPasswordFragment resetFragment;

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        }

    };


    /**
     * The Flag_Phone extra is what switches onCreate into the titled, prefilled mode, even when
     * the phone value is null.
     */
    public static void startWithPhone(Context context, String phone) {
        Intent intent = new Intent(context, ForgetActivity.class);
        intent.putExtra("Flag_Phone", phone);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_frags);

        resetFragment = new ResetPasswordFragment();
        resetFragment.setHandler(handler);

        if (getIntent().hasExtra("Flag_Phone")) {
            resetFragment.setTitle("重置登录密码");
            resetFragment.setPhone(getIntent().getStringExtra("Flag_Phone"));
        }

        getSupportFragmentManager().beginTransaction()
                .add(R.id.ll_user_main, resetFragment).commit();
    }

}
