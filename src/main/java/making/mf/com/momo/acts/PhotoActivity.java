/*
 * Shows one image in the shared user container. start passes the URL as an extra, onCreate hands
 * it to a ScanFragment, and onDestroy clears Glide's memory cache.
 */
package making.mf.com.momo.acts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bumptech.glide.Glide;

import making.mf.com.momo.R;
import making.mf.com.momo.fragment.user.ScanFragment;

public class PhotoActivity extends BaseActivity {

    public static void start(Context context, String url) {
        Intent intent = new Intent(context, PhotoActivity.class);
        intent.putExtra("Flag_Imageurl", url);
        context.startActivity(intent);
    }

    private ScanFragment photoFragment; // 大图浏览

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_frags);//复用个容器

        photoFragment = new ScanFragment();
        // If the activity was opened without the extra, this passes null.
        photoFragment.setPhotoUrl(getIntent().getStringExtra("Flag_Imageurl"));

        getSupportFragmentManager().beginTransaction().add(R.id.ll_user_main, photoFragment).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Glide.get(this).clearMemory();
    }
}
