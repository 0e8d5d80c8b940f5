/*
 * Edits and submits the user's real-info record. The name is entered through a text dialog and the
 * age through an option picker; the gender is shown from the user, and one photo is picked from
 * the camera or gallery. fieldKeys and fieldValues are parallel arrays that submit turns into
 * request parameters, with fieldValues holding what the user has entered. Saving uploads a newly
 * picked photo to Qiniu first and then posts message 11, so that submit runs on uiHandler's
 * thread. When no new photo was picked but a stored photo URL exists, saving posts 11 at once.
 * setUser and setRealInfo must be called before the view is created, since initTitleBar reads
 * both.
 */
package making.mf.com.momo.help;

import android.content.DialogInterface;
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

import com.bigkoo.pickerview.OptionsPickerView;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import java.util.HashMap;

import making.mf.com.build.data.FragEvents;
import making.mf.com.build.data.entity.UserEntity;
import making.mf.com.build.data.struct.BaseResult;
import making.mf.com.build.data.struct.RealResult;
import making.mf.com.build.core.QiniuUploader;
import making.mf.com.build.net.NetworkClient;
import making.mf.com.build.net.ResultCallback;
import making.mf.com.momo.R;
import making.mf.com.momo.acts.CheckPermissionsActivity;
import making.mf.com.momo.base.EditDialogFragment;
import making.mf.com.momo.dialog.PickPopupLauncher;
import making.mf.com.momo.dialog.ProfilePicker;
import making.mf.com.momo.widget.PhotoPicker;
import making.mf.com.momo.widget.PickCallback;

import org.json.JSONObject;

public class VerifyInfoFragment extends EditDialogFragment implements PickCallback<Bitmap, String> {

    private UserEntity user;
    /**
     * Both arrays share the same index: 0 name, 1 age, 2 photo URL, and 3 to 5 the photo0 to
     * photo2 keys. Nothing in this class changes indices 3 to 5, so they are sent as empty
     * strings.
     */
    private String[] fieldKeys = {"real_name", "age", "pic", "photo0", "photo1", "photo2"};
    private String[] fieldValues = {"", "", "", "", "", ""};
    /**
     * Age shown when the view is built, and passed to the picker as its starting value. Choosing
     * an age updates fieldValues[1] but not this field.
     */
    private String age;
    private QiniuUploader uploader;
    /**
     * Local file of a newly picked photo. When it is set, saving uploads it before submitting.
     */
    private String photoPath;
    private TextView nameView, ageView, genderView;
    private ImageView photoView;
    private RealResult.RealInfo realInfo;
    private ProfilePicker optionPicker;
    private PhotoPicker photoPicker;
    // 10: refresh the views, 11: submit once the photo is uploaded, or at once with the stored one
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 11 comes either after a successful upload or directly from save, so submit
            // runs on this handler's thread in both cases.
            switch (msg.what) {
                case 10:
                    nameView.setText(fieldValues[0]);
                    if (!TextUtils.isEmpty(fieldValues[2]))
                        loadImage(fieldValues[2], R.drawable.bg_pic_up, 300, photoView);
                    if (!TextUtils.isEmpty(age))
                        ageView.setText(age);
                    break;
                case 11:
                    submit();
                    break;
            }
        }
    };

    @Override
    public void onError(int error, String msg) {
    }

    @Override
    public void onResult(Bitmap bitmap, String path) {
        // An empty path is ignored, so an earlier pick stays in place. The bitmap is not used.
        if (!TextUtils.isEmpty(path)) {
            loadImage(path, R.drawable.bg_pic_up, 300, photoView);
            photoPath = path;
        }
    }

    @Override
    protected void initTitleBar(View view, String title) {
        super.initTitleBar(view, title);
        showSaveIcon();
        view.findViewById(R.id.ll_info_name).setOnClickListener(this);
        view.findViewById(R.id.ll_info_age).setOnClickListener(this);
        nameView = (TextView) view.findViewById(R.id.tv_info_name);
        if (!TextUtils.isEmpty(fieldValues[0]))
            nameView.setText(fieldValues[0]);
        genderView = (TextView) view.findViewById(R.id.tv_info_gender);
        // Reads user, so setUser must be called first.
        genderView.setText(user.getGenderString());
        ageView = (TextView) view.findViewById(R.id.tv_info_age);
        // If no age has been set yet, the stored age fills both the display and fieldValues[1];
        // this reads realInfo, so setRealInfo must come first.
        if (TextUtils.isEmpty(age))
            age = fieldValues[1] = realInfo.getAge();
        ageView.setText(age);
        photoView = (ImageView) view.findViewById(R.id.iv_info_photo);
        photoView.setOnClickListener(this);

        if (!TextUtils.isEmpty(fieldValues[2]))
            loadImage(fieldValues[2], R.drawable.bg_pic_up, 300, photoView);

        // The picker is built here along with the view, so it does not exist until initTitleBar
        // has run.
        OptionsPickerView.Builder pickerBuilder = new OptionsPickerView.Builder(getActivity(), new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                // The selected option text is both shown and stored as the age value.
                ageView.setText(optionPicker.getOption(options1));
                fieldValues[1] = optionPicker.getOption(options1);
            }
        });
        optionPicker = new ProfilePicker(pickerBuilder);
    }

    private void uploadPhoto() {
        // The key comes from the user's id alone.
        uploader.upload(photoPath, uploader.generateKeyU(user.getId()), new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                if (info.isOK()) {
                    // On success the new URL replaces the stored photo URL in fieldValues[2]
                    // before submit runs.
                    fieldValues[2] = QiniuUploader.buildUrl(key);
                    uiHandler.sendEmptyMessage(11);
                } else {
                    Toast.makeText(getActivity(), "提交失败，请确认网络连接或选择其他图片上传", Toast.LENGTH_SHORT).show();
                    dismissProgress();
                }
            }
        });
    }

    /**
     * Checks run in order (name, age, photo) and only the first gap is reported. Each one
     * dismisses the progress that save showed, because submit only runs after a save tap.
     */
    private void submit() {
        if (TextUtils.isEmpty(fieldValues[0])) {
            dismissProgress();
            Toast.makeText(getActivity(), "请您填写姓名", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(fieldValues[1])) {
            dismissProgress();
            Toast.makeText(getActivity(), "请您选择年龄", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(fieldValues[2])) {
            dismissProgress();
            Toast.makeText(getActivity(), "请您上传照片", Toast.LENGTH_SHORT).show();
        } else {
            HashMap<String, String> params = new HashMap<>();
            // Sends all six keys, empty values included, plus the user's gender.
            for (int i = 0; i < fieldKeys.length; i++) {
                params.put(fieldKeys[i], fieldValues[i]);
            }
            params.put("gender", "" + user.getGender());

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
                        Toast.makeText(getActivity(), "设置成功", Toast.LENGTH_SHORT).show();
                        // Announces the info change, then leaves the screen.
                        sendEvent(FragEvents.Action_Info);
                        getFragmentManager().popBackStack();
                        dismissProgress();
                    } else {
                        Toast.makeText(getActivity(), "认证提交失败", Toast.LENGTH_SHORT).show();
                        dismissProgress();
                    }
                }
            }, params);
        }
    }

    public void setUser(UserEntity user) {
        this.user = user;
    }

    /**
     * Copies only a non-empty name and photo URL. The age is read from realInfo later, in
     * initTitleBar.
     */
    public void setRealInfo(RealResult.RealInfo info) {
        realInfo = info;
        if (!TextUtils.isEmpty(realInfo.getRealName()))
            fieldValues[0] = realInfo.getRealName();
        if (!TextUtils.isEmpty(realInfo.getPic()))
            fieldValues[2] = realInfo.getPic();
    }

    @Override
    public boolean shouldInterceptBack() {
        boolean isPicker = false;
        // Returns true, consuming the back press, only when the age picker was open; the picker is
        // closed instead of leaving the screen.
        if (optionPicker.isShowing()) {
            optionPicker.dismiss();
            isPicker = true;
        }
        return isPicker;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (photoPicker != null)
            photoPicker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_info_name:
                // The dialog starts with the current name. Confirming stores its input both on
                // screen and at fieldValues[0].
                showEditDialog(nameView.getText().toString(), "填写姓名", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        nameView.setText(getInput());
                        fieldValues[0] = getInput();
                    }
                });
                break;
            case R.id.ll_info_age:
                // Passes the picker the age read when the view was built, not a later selection.
                optionPicker.setPickType(0, age + "");
                break;
            case R.id.iv_info_photo:
                boolean hasPermission = true;
                // The popup opens only when permissions are granted or the activity cannot check
                // them. Action 1 opens the camera and 2 opens the gallery.
                if (getActivity() instanceof CheckPermissionsActivity) {
                    hasPermission = ((CheckPermissionsActivity) getActivity()).requestCameraPermissions();
                }
                if (hasPermission) {
                    PickPopupLauncher.showPopup(getActivity(), photoView, new making.mf.com.momo.dialog.PickCallback() {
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
                break;
            case R.id.tv_title_save:
                // A newly picked photo takes precedence over the stored URL. If neither exists,
                // the save is refused before any request.
                if (!TextUtils.isEmpty(photoPath)) {
                    uploadPhoto();
                    showProgress("资料上传中…");
                } else if (!TextUtils.isEmpty(fieldValues[2])) {
                    uiHandler.sendEmptyMessage(11);
                    showProgress("资料上传中…");
                } else {
                    Toast.makeText(getActivity(), "请您上传照片", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_user_info, null);
        // The picker and uploader are created before initTitleBar wires up the clicks that use
        // them.
        photoPicker = new PhotoPicker(getActivity(), this);
        uploader = QiniuUploader.getInstance();
        initTitleBar(root, "认证信息");
        return root;
    }
}
