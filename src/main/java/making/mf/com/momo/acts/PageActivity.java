/*
 * Hosts one of three user screens, chosen by the launching intent: the signed-in user's own album,
 * a friend list, or another user's profile. The static start methods encode the choice as the
 * Data_Album extra or the Data_Info list, and onCreate adds the matching fragment. Network
 * callbacks never touch views directly. Instead they post to a Handler, which also takes posts
 * from the fragments it is given. The handler fills in the profile, stores photoUrls, or opens the
 * album and photo-scan fragments. onDestroy nulls the handler and every callback checks it first,
 * so replies that arrive after the screen closes are dropped.
 */
package making.mf.com.momo.acts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;

import making.mf.com.build.core.UserSession;
import making.mf.com.build.data.entity.UserEntity;
import making.mf.com.build.data.struct.LoginResult;
import making.mf.com.build.data.struct.PhotoResult;
import making.mf.com.build.net.NetworkClient;
import making.mf.com.build.net.ResultCallback;
import making.mf.com.build.prefs.PrefsHelper;
import making.mf.com.build.prefs.SensitiveTextMasker;
import making.mf.com.momo.R;
import making.mf.com.momo.fragment.user.FriendFragment;
import making.mf.com.momo.fragment.user.PageFragment;
import making.mf.com.momo.fragment.user.ScanFragment;
import making.mf.com.momo.fragment.user.UserAlbumFragment;
import making.mf.com.momo.widget.PhotoPicker;

public class PageActivity extends CheckPermissionsActivity {
    private PageFragment infoFragment;
    private UserAlbumFragment albumFragment;
    private ScanFragment scanFragment;
    private FriendFragment friendFragment;
    /**
     * This list is shared by the profile and album views. It stays null until a photo request
     * succeeds and is passed as-is, even when null, to the fragments.
     */
    private ArrayList<String> photoUrls = null;
    private UserSession userManager;
    private String userId = "";
    /**
     * Read in onCreate and refreshed in onResume, this flag decides which phone and WeChat texts
     * buildPrivacyText writes.
     */
    private boolean isVip = false;

    public static void startAlbum(Context context) {
        Intent intent = new Intent(context, PageActivity.class);
        intent.putExtra("Data_Album", 1);
        context.startActivity(intent);
    }

    /**
     * Packs the id, image URL and name in that order, and initFromIntent reads them back at
     * indices 0, 1 and 2.
     */
    public static void startWithInfo(Context context, String id, String imageUrl, String name) {
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(id);
        arrayList.add(imageUrl);
        arrayList.add(name);

        Intent intent = new Intent(context, PageActivity.class);
        intent.putStringArrayListExtra("Data_Info", arrayList);
        context.startActivity(intent);
    }

    public static void startPhotoList(Context context) {
        Intent intent = new Intent(context, PageActivity.class);
        intent.putExtra("Data_Album", 2);
        context.startActivity(intent);
    }

    private void initFromIntent() {
        ArrayList<String> userInfo = getIntent().getStringArrayListExtra("Data_Info");
        // Three entries are read, so the list needs at least three items; startWithInfo always
        // supplies them. Without a non-empty list, no profile data is set and no request is made.
        if (userInfo != null && userInfo.size() > 0) {
            infoFragment.setBasicInfo(userInfo.get(0), userInfo.get(1), userInfo.get(2));
            userId = userInfo.get(0);
            // userId must be set before this call, because the request URL ends with it.
            loadUserInfo();
        }
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (msg.obj != null) {
                        UserEntity user = (UserEntity) msg.obj;
                        // If the fragment is not attached yet, filling is skipped, and
                        // loadPhotos(2) is skipped as well.
                        if (infoFragment.isAdded()) {
                            infoFragment.setAllInfo(user.getName(), user.getPortrait(),
                                    user.getBackground(), photoUrls,
                                    buildProfileText(user.getId(), user.getAge(), user.getCity(),
                                            user.getWork(), user.getHeight() + ""),
                                    buildPrivacyText(user.getGender(), user.getInsterest(),
                                            user.getPhone(), user.getWechat()), user.getId());
                            // Profile data comes first and photos second. This call's reply lands
                            // in case 2.
                            loadPhotos(2);
                        }
                    }
                    break;
                // There is no break here, so after the error toast case 11 also runs and dismisses
                // the progress.
                case 10:
                    Toast.makeText(PageActivity.this, "获取信息异常！", Toast.LENGTH_SHORT).show();
                case 11:
                    infoFragment.dismissProgress();
                    break;
                case 2:
                    if (infoFragment.isAdded()) {
                        if (msg.obj != null) {
                            // obj is the list that loadPhotos posted from photoResult.getPhotos().
                            photoUrls = (ArrayList<String>) msg.obj;
                            infoFragment.setPhotos(photoUrls);
                        }
                        infoFragment.dismissProgress();
                    }
                    break;
                // On the own-album path (Data_Album 1), loadPhotos(3) lands here and hands the
                // list, together with the user's own id, to the album.
                case 3:
                    if (msg.obj != null) {
                        photoUrls = (ArrayList<String>) msg.obj;
                        albumFragment.setPhotos(photoUrls, userId);
                    }
                    infoFragment.dismissProgress();
                    break;
                // Opens the album over the container with the most recently loaded photoUrls,
                // under the tag 20.
                case 2017:
                    albumFragment.setPhotos(photoUrls, userId);
                    albumFragment.showFragment(getSupportFragmentManager(),
                            R.id.ll_user_main, "20");
                    break;
                case 2018:
                    // msg.obj is turned into the URL string for the scan fragment. A null obj
                    // shows nothing.
                    if (msg.obj != null) {
                        scanFragment.setPhotoUrl(msg.obj.toString());
                        scanFragment.showFragment(getSupportFragmentManager(),
                                R.id.ll_user_main, "21");
                    }
                    break;
            }
        }
    };

    private String buildPrivacyText(int gender, String insterest, String phone, String wechat) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(insterest)) {
            // The signature goes through SensitiveTextMasker only for gender 0 or 1. Any other
            // gender value shows it unmasked.
            if (gender == 0 || gender == 1) {
                sb.append("个性签名：").append(new SensitiveTextMasker().maskSensitive(insterest));
            } else {
                sb.append("个性签名：").append(insterest);
            }
        }
        // The newline separates the signature from the phone line only when a signature was
        // written.
        if (sb.length() > 0) {
            sb.append("\n");
        }
        // The phone and WeChat lines are each one of two fixed texts chosen by isVip, so the
        // result always ends with those two lines.
        if (isVip) {
            sb.append("手机：保密");
        } else {
            sb.append("手机：仅对VIP用户开放");
        }
        if (isVip) {
            sb.append("\n").append("微信：保密");
        } else {
            sb.append("\n").append("微信：仅对VIP用户开放");
        }
        return sb.toString();
    }

    private String buildProfileText(String id, String age, String city, String work, String height) {
        StringBuilder sb = new StringBuilder();
        sb.append("ID：").append(id);
        // Age is shown only when it is non-empty and not "0".
        if (!TextUtils.isEmpty(age) && !TextUtils.equals(age, "0")) {
            sb.append("\n").append("年龄：").append(age);
        }
        // Locally listed users are shown with the viewer's own province
        if ((PrefsHelper.getString(PageActivity.this, "LOCALLIST") + ",").contains("," + id + ",")) {
            String province = PrefsHelper.getString(PageActivity.this, "province");
            // For a listed user with no saved province, the city line is left out even if the
            // user's own city is set.
            if (!TextUtils.isEmpty(province)) {
                sb.append("\n").append("城市：").append(province);
            }
        } else if (!TextUtils.isEmpty(city)) {
            sb.append("\n").append("城市：").append(city);
        }
        if (!TextUtils.isEmpty(work)) {
            sb.append("\n").append("职业：").append(work);
        }
        // Height arrives as a string built from getHeight(). "0" is skipped and "保密" is shown
        // without a unit, while 170 gives 身高：170cm.
        if (!TextUtils.isEmpty(height) && !TextUtils.equals(height, "0")) {
            sb.append("\n").append("身高：").append(height);
            if (!TextUtils.equals(height, "保密")) {
                sb.append("cm");
            }
        }
        return sb.toString();
    }

    /**
     * messageType picks the handler case that receives the list: 2 fills the profile and 3 fills
     * the album. Any failure or non-OK reply posts 11 to dismiss the progress.
     */
    public void loadPhotos(final int messageType) {
        NetworkClient.getAuthorized("https://service.example/api/v1/topic/user/list/" + userId,
                new ResultCallback<PhotoResult>() {
                    @Override
                    public void onFailure(Exception e) {
                        if (handler != null) {
                            handler.sendEmptyMessage(11);
                        }
                    }

                    @Override
                    public void onSuccess(PhotoResult photoResult) {
                        if (handler != null) {
                            if (photoResult.isRequestOk()) {
                                handler.obtainMessage(messageType, photoResult.getPhotos())
                                        .sendToTarget();
                            } else {
                                handler.sendEmptyMessage(11);
                            }
                        }
                    }
                });
    }

    public void loadUserInfo() {
        NetworkClient.getAuthorized("https://service.example/api/v1/user/info/" + userId,
                new ResultCallback<LoginResult>() {
                    @Override
                    public void onFailure(Exception e) {
                        if (handler != null) {
                            // Both success and failure are delayed by 300 ms, so case 1 or case 10
                            // runs after that pause.
                            handler.sendEmptyMessageDelayed(10, 300);
                        }
                    }

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        if (handler != null) {
                            if (loginResult.isRequestOk()) {
                                handler.sendMessageDelayed(
                                        handler.obtainMessage(1, loginResult.getInfo()), 300);
                            } else {
                                handler.sendEmptyMessageDelayed(10, 300);
                            }
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Picker request codes are forwarded to albumFragment, and every other request goes to the
        // default handling.
        if (requestCode == PhotoPicker.REQUEST_GALLERY || requestCode == PhotoPicker.REQUEST_CAMERA || requestCode == PhotoPicker.REQUEST_CONTENT) {
            albumFragment.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_frags);

        infoFragment = new PageFragment();
        // Both fragments share the same handler, so anything they post arrives in handleMessage
        // here.
        infoFragment.setHandler(handler);

        albumFragment = new UserAlbumFragment();
        albumFragment.setHandler(handler);

        scanFragment = new ScanFragment();
        friendFragment = new FriendFragment();

        userManager = UserSession.getInstance();
        // This flag is sampled before any text is built, and onResume keeps it current afterwards.
        isVip = userManager.isValidMember();

        int albumType = getIntent().getIntExtra("Data_Album", 0);
        if (albumType == 1) {
            // This path needs a signed-in user in UserSession, because getUser() is dereferenced
            // directly.
            userId = userManager.getUser().getId();
            // The album first gets the current photoUrls, which is null at this point. The real
            // list arrives later through case 3.
            albumFragment.setPhotos(photoUrls, userId);
            loadPhotos(3);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.ll_user_main, albumFragment)
                    .commit();
        } else if (albumType == 2) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.ll_user_main, friendFragment)
                    .commit();
        } else {
            // This fills in basic info and starts loadUserInfo before the fragment transaction
            // commits. Case 1 checks isAdded before using the fragment.
            initFromIntent();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.ll_user_main, infoFragment)
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        // Nulling the handler makes the callbacks in loadPhotos and loadUserInfo skip posting once
        // the activity is destroyed.
        handler = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the flag is refreshed here. Profile text already on screen is not rebuilt.
        if (isVip != userManager.isValidMember()) {
            isVip = userManager.isValidMember();
        }
    }
}
