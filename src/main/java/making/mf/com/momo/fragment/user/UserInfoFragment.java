/*
 * Shows the signed-in user's profile from the shared UserSession and lets the user replace the
 * avatar or background picture. Clicking either picture records it in pendingTarget and opens the
 * picker popup. The picked file comes back through onActivityResult and onResult, is uploaded with
 * QiniuUploader, and the upload completion saves the resulting URL through submitUserInfo.
 * onResume either fetches the user from the server or schedules a refresh. A successful fetch
 * stores the user, sets the reload flag and posts message 0 so the handler calls refreshViews.
 */
package making.mf.com.momo.fragment.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import making.mf.com.build.core.HandlerRegistry;
import making.mf.com.build.core.QiniuUploader;
import making.mf.com.build.core.UserSession;
import making.mf.com.build.data.entity.UserEntity;
import making.mf.com.build.data.struct.BaseResult;
import making.mf.com.build.data.struct.LoginResult;
import making.mf.com.build.net.NetworkClient;
import making.mf.com.build.net.ResultCallback;
import making.mf.com.momo.R;
import making.mf.com.momo.base.BaseFragment;
import making.mf.com.momo.dialog.PickPopupLauncher;
import making.mf.com.momo.acts.CheckPermissionsActivity;
import making.mf.com.momo.acts.InfoSafeActivity;
import making.mf.com.momo.acts.InfoTaskActivity;
import making.mf.com.momo.acts.PageActivity;
import making.mf.com.momo.acts.PayActivity;
import making.mf.com.momo.acts.RecentActivity;
import making.mf.com.momo.acts.SetInfoActivity;
import making.mf.com.momo.acts.WithdrawActivity;
import making.mf.com.momo.widget.CircleImageView;
import making.mf.com.momo.widget.PhotoPicker;
import making.mf.com.momo.widget.PickCallback;

import org.json.JSONObject;

/**
 * Acts as its own click listener for every bound view and as the PhotoPicker's callback, so picker
 * results arrive in onResult and onError below.
 */
public class UserInfoFragment extends BaseFragment implements View.OnClickListener, PickCallback<Bitmap, String> {

    private TextView nameView;
    private TextView idView;
    private TextView picCountView;
    private TextView dynamicView;
    private TextView authView;
    private TextView balanceView;
    private TextView checkView;
    private TextView settingsView;
    private TextView safeView;
    private TextView giftView;
    private TextView withdrawView;
    private TextView giftSecondView;
    private TextView recentView;

    private CircleImageView avatarView;
    private ImageView bgView;

    // image view the next picked picture is meant for
    private ImageView pendingTarget;


    private PhotoPicker imagePicker;
    private QiniuUploader uploadManager;

    /**
     * Shared session singleton: refreshViews reads from it, while loadUserInfo and onResult write
     * into its user.
     */
    private UserSession userManager;

    // upload key of the most recently picked avatar
    private String avatarKey;

    /**
     * Every view except checkView is used right after lookup, so the layout must contain those
     * ids; checkView may be absent and is null-checked here and in refreshViews. balanceView and
     * giftSecondView get no listener, and dynamicView's count is fixed at zero here and never
     * updated.
     */
    private void bindViews(View v) {

        avatarView = (CircleImageView) v.findViewById(R.id.iv_user_avatar);
        avatarView.setOnClickListener(this);

        bgView = (ImageView) v.findViewById(R.id.iv_user_bg);
        bgView.setOnClickListener(this);

        nameView = (TextView) v.findViewById(R.id.tv_user_name);
        idView = (TextView) v.findViewById(R.id.tv_user_id);

        maskView = v.findViewById(R.id.iv_user_mask);
        vipView = v.findViewById(R.id.iv_user_vip);

        picCountView = (TextView) v.findViewById(R.id.tv_status_pic);
        picCountView.setOnClickListener(this);

        dynamicView = (TextView) v.findViewById(R.id.tv_status_view);
        dynamicView.setText("0\n动态");
        dynamicView.setOnClickListener(this);

        balanceView = (TextView) v.findViewById(R.id.tv_status_value);

        authView = (TextView) v.findViewById(R.id.tv_status_auth);
        authView.setOnClickListener(this);

        checkView = (TextView) v.findViewById(R.id.tv_status_check);
        if(null!=checkView){
            checkView.setOnClickListener(this);
        }

        settingsView = (TextView) v.findViewById(R.id.tv_status_set);
        settingsView.setOnClickListener(this);

        safeView = (TextView) v.findViewById(R.id.tv_status_safe);
        safeView.setOnClickListener(this);

        giftView = (TextView) v.findViewById(R.id.tv_status_gift);
        giftView.setOnClickListener(this);

        withdrawView =(TextView)v.findViewById(R.id.tv_status_gift_0);
        withdrawView.setOnClickListener(this);

        giftSecondView =(TextView)v.findViewById(R.id.tv_status_gift_1);

        recentView = (TextView) v.findViewById(R.id.tv_status_recent);
        recentView.setOnClickListener(this);
    }

    /**
     * A null or empty map sends nothing. For example, an upload key that neither equals avatarKey
     * nor ends in "b" leaves the map empty, so no request is made. The callback reads the same map
     * to see which field was saved.
     */
    private void submitUserInfo(HashMap<String, String> params) {
        if (null != params && !params.isEmpty()) {
            NetworkClient.getWithParams("https://api.service.example/api/v1/user/info/modify", new ResultCallback<BaseResult>() {

                @Override
                public void onSuccess(BaseResult result) {
                    if (result.isRequestOk()) {
                        // Replaces the local file path put in by onResult with the uploaded URL,
                        // but only when this request saved the avatar.
                        if (params.containsKey("portrait")) {
                            userManager.getUser().setPortrait(params.get("portrait"));
                        }
                        Toast.makeText(getActivity(), "修改成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), result.getErr(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Exception exception) {
                    super.onFailure(exception);
                }
            }, params);
        }
    }

    /**
     * Assumes the session already holds a user. The avatar and background are requested with sizes
     * 300 and 600, each falling back to its default drawable.
     */
    private void refreshViews() {
        UserEntity user = userManager.getUser();

        // 加载用户头像
        loadImage(user.getPortrait(), R.drawable.chat_head_img_default, 300, avatarView);

        // 加载用户背景图
        loadImage(user.getBackground(), R.drawable.ic_page_default_0, 600, bgView);
        nameView.setText(user.getName());
        idView.setText("ID:"+user.getId());

        balanceView.setText(userManager.getRemainingLollipop() + "\n余额");
        picCountView.setText((user.getTopic_num()) + "\n照片");
        // The mask and VIP badge are only ever made visible here, never hidden, so they keep
        // whatever state the layout or an earlier refresh gave them.
        if (userManager.isValidMember()) {
            maskView.setVisibility(View.VISIBLE);
            vipView.setVisibility(View.VISIBLE);
        }
        // Gender 0 shows the withdraw entry and hides check and gift. giftSecondView becomes
        // INVISIBLE so it still takes up space. Any other gender shows check and gift and removes
        // both withdraw views with GONE.
        if (user.getGender() == 0) {
            if (null != checkView) checkView.setVisibility(View.GONE);
            giftView.setVisibility(View.GONE);
            withdrawView.setVisibility(View.VISIBLE);
            giftSecondView.setVisibility(View.INVISIBLE);
        } else {
            if (null != checkView) checkView.setVisibility(View.VISIBLE);
            giftView.setVisibility(View.VISIBLE);
            withdrawView.setVisibility(View.GONE);
            giftSecondView.setVisibility(View.GONE);
        }
    }

    /**
     * Only a response with isRequestOk updates anything; failed or rejected requests leave the
     * session and views unchanged.
     */
    public void loadUserInfo() {
        NetworkClient.getAuthorized("https://api.service.example/api/v1/user/info/" + userManager.getUserId(),
                new ResultCallback<LoginResult>() {

                    @Override
                    public void onSuccess(LoginResult result) {
                        if (result.isRequestOk()) {
                            userManager.saveUser(getActivity(), result.getInfo());
                            // Setting the flag makes later onResume calls refresh from the stored
                            // user instead of fetching again, since nothing in this class clears
                            // it.
                            userManager.setReloadRequired(true);

                            if (null != handler) {
                                handler.sendEmptyMessage(0);
                            }
                        }
                    }
                });
    }

    /**
     * Picker errors are ignored; no message is shown.
     */
    @Override
    public void onError(int errorCode, String msg) {

    }

    /**
     * An empty path does nothing. The key is generateKeyU(userId) for the avatar and the same
     * value plus "b" for any other target, including a null pendingTarget. If generateKeyU returns
     * K, the background key is "Kb". The local path is stored on the session user before the
     * upload starts, and avatarKey is set first so the completion can compare against it.
     */
    @Override
    public void onResult(Bitmap bitmap, String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            String imgKey = uploadManager.generateKeyU(userManager.getUserId()) + (pendingTarget == avatarView ? "" : "b");

            UserEntity user = userManager.getUser();
            if (pendingTarget == avatarView) {
                avatarKey = imgKey;
                user.setPortrait(filePath);
            } else {
                user.setBackground(filePath);
            }
            uploadManager.upload(filePath, imgKey, new UpCompletionHandler() {

                @Override
                public void complete(String key, ResponseInfo responseInfo, JSONObject jsonObject) {
                    HashMap<String, String> params = new HashMap<>();
                    // Prints the full upload response to standard output on every completion,
                    // whatever its outcome.
                    System.out.println(responseInfo.toString());

                    // Status 614 only shows the toast; no save request is sent.
                    if (responseInfo.statusCode == 614) {
                        Toast.makeText(getActivity(), "此图片已设置成功", Toast.LENGTH_SHORT).show();
                    } else if (responseInfo.isOK()) {
                        // The upload key tells avatar from background. The latest avatarKey is
                        // saved as the avatar and a key ending in "b" as the background; an
                        // earlier avatar, replaced before its upload ended, is not saved at all.
                        if (TextUtils.equals(key, avatarKey)) {
                            params.put("portrait", QiniuUploader.buildUrl(key));
                        } else if (key.endsWith("b")) {
                            params.put("background", QiniuUploader.buildUrl(key));
                        }
                        submitUserInfo(params);
                    } else {
                        MobclickAgent.onEvent(getActivity(), "upAvatar", responseInfo.toString());
                        Toast.makeText(getActivity(), "图片上传失败，请确认网络已连接", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every result, including the 9000 request from the settings screen, to the
        // picker; before onCreateView creates the picker, results are dropped.
        if (null != imagePicker) {
            imagePicker.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; ids that are not listed, such as the balance
        // view's, fall through with no action.
        switch (v.getId()) {
            case R.id.tv_status_check:
                PayActivity.start(getActivity(), 0, 0, "useract");
                break;
            case R.id.tv_status_set:
                Intent intent = new Intent(getActivity(), SetInfoActivity.class);
                // Request code 9000 is handled by no branch here; its result only reaches
                // imagePicker through onActivityResult.
                startActivityForResult(intent, 9000);
                break;
            case R.id.tv_status_recent:
                startActivity(new Intent(getActivity(), RecentActivity.class));
                break;
            case R.id.iv_user_avatar:
                // permitted is only updated when the host is a CheckPermissionsActivity; under any
                // other host it keeps its last value, starting at true.
                if(getActivity() instanceof  CheckPermissionsActivity){
                    permitted=  ((CheckPermissionsActivity)getActivity()).requestCameraPermissions();
                }
                if(permitted){
                    // pendingTarget is set before the popup opens, so onResult later knows which
                    // picture the file belongs to.
                    pendingTarget = avatarView;
                    PickPopupLauncher.showPopup(getActivity(), avatarView, new making.mf.com.momo.dialog.PickCallback() {

                        @Override
                        public void onPick(View view, int position) {
                            // Position 1 opens the camera and 2 the gallery; any other position
                            // does nothing.
                            switch (position) {
                                case 1:
                                    imagePicker.openCamera();
                                    break;
                                case 2:
                                    imagePicker.openGallery();
                                    break;
                            }
                        }
                    });
                }

                break;
            case R.id.iv_user_bg:
                if(getActivity() instanceof  CheckPermissionsActivity){
                    permitted=  ((CheckPermissionsActivity)getActivity()).requestCameraPermissions();
                }
                if(permitted){
                    // Same flow as the avatar, except that targeting bgView makes onResult add the
                    // "b" suffix to the upload key.
                    pendingTarget = bgView;
                    PickPopupLauncher.showPopup(getActivity(), bgView, new making.mf.com.momo.dialog.PickCallback() {

                        @Override
                        public void onPick(View view, int position) {
                            switch (position) {
                                case 1:
                                    imagePicker.openCamera();
                                    break;
                                case 2:
                                    imagePicker.openGallery();
                                    break;
                            }
                        }
                    });
                }
                break;
            case R.id.tv_status_pic:
                PageActivity.startAlbum(getActivity());
                break;
            case R.id.tv_status_view:
                PageActivity.startPhotoList(getActivity());
                break;
            case R.id.tv_status_gift:
            // Both gift entries open the same withdraw screen.
            case R.id.tv_status_gift_0:
                startActivity(new Intent(getActivity(), WithdrawActivity.class));
                break;
            case R.id.tv_status_safe:
                startActivity(new Intent(getActivity(), InfoSafeActivity.class));
                break;

            case R.id.tv_status_auth:
                startActivity(new Intent(getActivity(), InfoTaskActivity.class));
                break;
        }
    }

    private View maskView;
    private View vipView;
    /**
     * Shared by the avatar and background clicks; whichever ran last decides whether the next
     * click under a non-permission host opens the popup.
     */
    boolean permitted = true;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_userinfo, null);

        // The session must be fetched before refreshViews below, and bindViews must run first so
        // the views it fills exist.
        userManager = UserSession.getInstance();

        bindViews(v);

        // The picker is created after the views are bound, so it exists before any picture click
        // can reach it.
        imagePicker = new PhotoPicker(getActivity(), this);
        uploadManager = QiniuUploader.getInstance();

        // Fills the views at once only when a user has already been loaded; otherwise onResume's
        // fetch fills them later.
        if (userManager.isReloadRequired()) {
            refreshViews();
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removes the handler from the shared HandlerRegistry once the view is torn down.
        HandlerRegistry.getInstance().unregister(handler);
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no reload flag the user is fetched from the server; with the flag set, refreshViews
        // runs from the stored user after a 300 ms delay through the handler.
        if (!userManager.isReloadRequired()) {
            loadUserInfo();
        }else{
            handler.sendEmptyMessageDelayed(0,300);
        }
    }

    /**
     * Created with the no-argument constructor, so it uses the looper of the thread that
     * constructs the fragment. Only what 0 is handled, by refreshing the views; other messages are
     * ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 0:
                    refreshViews();
                    break;
            }
        }
    };



}
