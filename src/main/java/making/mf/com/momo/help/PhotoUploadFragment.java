/*
 * Collects three photos for the user's real-info record and uploads each newly picked one to Qiniu
 * storage in turn. It then sends their URLs, with the stored name, avatar and age and the
 * session's gender, to the real-info endpoint. Tapping a slot opens a camera or gallery popup, and
 * PhotoPicker returns the chosen path through onActivityResult and onResult into that slot. Saving
 * starts a chain in which uploadNext and uploadHandler alternate, one slot per step, until
 * uploadIndex reaches 3 and submit runs. setRealInfo should be called before the view is created
 * and before saving, since both the preview and submit read what it stores.
 */
package making.mf.com.momo.help;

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
import android.widget.Toast;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import java.util.HashMap;

import making.mf.com.build.data.FragEvents;
import making.mf.com.build.data.struct.BaseResult;
import making.mf.com.build.data.struct.RealResult;
import making.mf.com.build.core.QiniuUploader;
import making.mf.com.build.core.UserSession;
import making.mf.com.build.net.NetworkClient;
import making.mf.com.build.net.ResultCallback;
import making.mf.com.momo.R;
import making.mf.com.momo.acts.CheckPermissionsActivity;
import making.mf.com.momo.base.BaseFragment;
import making.mf.com.momo.dialog.PickPopupLauncher;
import making.mf.com.momo.widget.PhotoPicker;
import making.mf.com.momo.widget.PickCallback;

import org.json.JSONObject;

/**
 * 照片上传
 */

public class PhotoUploadFragment extends BaseFragment implements PickCallback<Bitmap, String> {

    /**
     * Slot i of each array belongs to the same photo: photoViews shows it, photoPaths holds a
     * newly picked local file, and uploadedUrls holds its remote URL, which comes either from
     * setRealInfo or from a finished upload.
     */
    private ImageView[] photoViews = new ImageView[3];
    private String[] photoPaths = new String[3], uploadedUrls = new String[3];
    private RealResult.RealInfo realInfo;
    private String userId;
    private QiniuUploader uploader;
    private PhotoPicker photoPicker;
    /**
     * currentIndex is the slot the next picked photo goes into. uploadIndex is the slot the upload
     * chain is working on, from 0 up to 3, where 3 means every slot has been handled.
     */
    private int currentIndex = 0, uploadIndex = 0;
    // uploads the picked photos one after another, then submits
    private Handler uploadHandler = new Handler() {
        // Each step is posted as a message rather than called directly, so the next upload or the
        // submit runs on the thread that created this handler instead of inside the upload
        // callback.
        @Override
        public void handleMessage(Message msg) {
            if (uploadIndex < 3)
                uploadNext();
            else
                submit();
        }
    };

    /**
     * Uploads the slot at uploadIndex, or skips it if it has no new local file, which keeps its
     * earlier URL. Example: paths {a, empty, c} upload a under key K_0, skip slot 1, upload c
     * under K_2, and then submit runs with uploadIndex at 3.
     */
    private void uploadNext() {
        if (TextUtils.isEmpty(photoPaths[uploadIndex]) && uploadIndex < 3) {
            uploadIndex++;
            uploadHandler.sendEmptyMessage(10);
        } else {
            // The key is the per-user key plus the slot number, so the three uploads of one save
            // get distinct keys.
            uploader.upload(photoPaths[uploadIndex], uploader.generateKeyU(userId) + "_" + uploadIndex, new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo info, JSONObject response) {
                    if (info.isOK()) {
                        // The URL is stored before uploadIndex is advanced, so it lands in the
                        // slot that was just uploaded.
                        uploadedUrls[uploadIndex++] = QiniuUploader.buildUrl(key);
                        uploadHandler.sendEmptyMessage(10);
                    } else {
                        // A failed upload stops the chain at this slot. The next save restarts
                        // from slot 0 and uploads every picked file again.
                        Toast.makeText(getActivity(), "提交失败，请确认网络连接或选择其他图片上传", Toast.LENGTH_SHORT).show();
                        dismissProgress();
                    }
                }
            });
        }
    }

    private void pickPhoto(int index) {
        boolean hasPermission = true;
        // When the activity can check permissions, the popup opens only if
        // requestCameraPermissions reports them granted. Other activities skip the check.
        if (getActivity() instanceof CheckPermissionsActivity) {
            hasPermission = ((CheckPermissionsActivity) getActivity()).requestCameraPermissions();
        }
        if (hasPermission) {
            // Set before the popup opens, so that onResult later writes into the tapped slot.
            currentIndex = index;
            // The popup is anchored to the first photo view whichever slot was tapped. Action 1
            // opens the camera, 2 opens the gallery, and any other action does nothing.
            PickPopupLauncher.showPopup(getActivity(), photoViews[0], new making.mf.com.momo.dialog.PickCallback() {
                @Override
                public void onPick(View view, int action) {
                    switch (action) {
                        case 1:
                            photoPicker.openCamera();
                            break;
                        case 2:
                            photoPicker.openGallery();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Sends only the slots that have a URL, as photo0 to photo2. It adds the name, avatar and age
     * from realInfo, so realInfo must already be set.
     */
    private void submit() {
        HashMap<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(uploadedUrls[0])) {
            params.put("photo0", uploadedUrls[0]);
        }
        if (!TextUtils.isEmpty(uploadedUrls[1])) {
            params.put("photo1", uploadedUrls[1]);
        }
        if (!TextUtils.isEmpty(uploadedUrls[2])) {
            params.put("photo2", uploadedUrls[2]);
        }
        // If no slot has a URL, no request is made.
        if (!params.isEmpty()) {
            params.put("real_name", realInfo.getRealName());
            params.put("gender", UserSession.getInstance().getGender()+"");
            params.put("pic", realInfo.getPic());
            params.put("age", realInfo.getAge());

            NetworkClient.getWithParams("https://api.example/api/v1/user/real/info", new ResultCallback<BaseResult>() {
                @Override
                public void onFailure(Exception error) {
                    super.onFailure(error);
                    dismissProgress();
                    Toast.makeText(getActivity(), "提交失败，请确认网络连接", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(BaseResult result) {
                    if (result.isRequestOk()) {
                        // Announces the info change to listeners before leaving the screen.
                        sendEvent(FragEvents.Action_Info);
                        Toast.makeText(getActivity(), "提交成功", Toast.LENGTH_SHORT).show();
                        // The back stack is popped only while the fragment is still visible.
                        if (isVisible()) {
                            getFragmentManager().popBackStack();
                            dismissProgress();
                        }
                    } else {
                        Toast.makeText(getActivity(), result.getErr(), Toast.LENGTH_SHORT).show();
                        dismissProgress();
                    }
                }
            }, params);
        }
    }


    @Override
    public void onError(int error, String msg) {

    }

    @Override
    public void onResult(Bitmap bitmap, String path) {
        // An empty path is ignored, so the slot keeps its earlier file. The bitmap is not used;
        // the preview is loaded from the path.
        if (!TextUtils.isEmpty(path)) {
            photoPaths[currentIndex] = path;
            loadImage(path, R.drawable.bg_pic_up, 300, photoViews[currentIndex]);
        }
    }

    @Override
    protected void initTitleBar(View view, String title) {
        super.initTitleBar(view, title);
        showSaveIcon();

        photoViews[0] = (ImageView) view.findViewById(R.id.iv_photo_0);
        photoViews[0].setOnClickListener(this);
        photoViews[1] = (ImageView) view.findViewById(R.id.iv_photo_1);
        photoViews[1].setOnClickListener(this);
        photoViews[2] = (ImageView) view.findViewById(R.id.iv_photo_2);
        photoViews[2].setOnClickListener(this);
        // Shows URLs already set by setRealInfo. Slots without one keep the placeholder.
        for (int i = 0; i < 3; i++) {
            if (!TextUtils.isEmpty(uploadedUrls[i]))
                loadImage(uploadedUrls[i], R.drawable.bg_pic_up, 300, photoViews[i]);
        }
    }

    /**
     * Copies only non-empty photo URLs, so an empty one leaves that slot as it was.
     */
    public void setRealInfo(RealResult.RealInfo info) {
        realInfo = info;
        if (!TextUtils.isEmpty(realInfo.getPhoto0()))
            uploadedUrls[0] = realInfo.getPhoto0();
        if (!TextUtils.isEmpty(realInfo.getPhoto1()))
            uploadedUrls[1] = realInfo.getPhoto1();
        if (!TextUtils.isEmpty(realInfo.getPhoto2()))
            uploadedUrls[2] = realInfo.getPhoto2();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker needs the camera or gallery result in order to deliver onResult.
        if (photoPicker != null)
            photoPicker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_photo_0:
                pickPhoto(0);
                break;
            case R.id.iv_photo_1:
                pickPhoto(1);
                break;
            case R.id.iv_photo_2:
                pickPhoto(2);
                break;
            case R.id.tv_title_save:
                // Saving needs all three slots filled, each by either an existing URL or a newly
                // picked file. Example: URLs {u0, empty, empty} with paths {empty, p1, p2} passes,
                // and only p1 and p2 are uploaded.
                if ((!TextUtils.isEmpty(uploadedUrls[0]) || !TextUtils.isEmpty(photoPaths[0]))
                        && (!TextUtils.isEmpty(uploadedUrls[1]) || !TextUtils.isEmpty(photoPaths[1]))
                        && (!TextUtils.isEmpty(uploadedUrls[2]) || !TextUtils.isEmpty(photoPaths[2]))) {
                    // Resets the chain so that each save starts at slot 0.
                    uploadIndex = 0;
                    uploadNext();
                    showProgress("图片上传中…");
                } else {
                    Toast.makeText(getActivity(), "请提交三张照片", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_user_photo, null);
        // The picker, uploader and user id are set up before any click can reach pickPhoto or
        // uploadNext.
        photoPicker = new PhotoPicker(getActivity(), this);
        uploader = QiniuUploader.getInstance();
        userId = UserSession.getInstance().getUserId();
        initTitleBar(root, "照片上传");
        return root;
    }
}
