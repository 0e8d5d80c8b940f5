package making.mf.com.momo.help;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.OptionsPickerView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import making.mf.com.build.core.QiniuUploader;
import making.mf.com.build.data.AddressJsonRoot;
import making.mf.com.build.data.AddressJsonSub;
import making.mf.com.build.data.FragEvents;
import making.mf.com.build.data.entity.UserEntity;
import making.mf.com.build.data.struct.BaseResult;
import making.mf.com.build.net.NetworkClient;
import making.mf.com.build.net.ResultCallback;
import making.mf.com.build.prefs.AddressReader;
import making.mf.com.momo.R;
import making.mf.com.momo.acts.CheckPermissionsActivity;
import making.mf.com.momo.base.EditDialogFragment;
import making.mf.com.momo.dialog.PickPopupLauncher;
import making.mf.com.momo.dialog.ProfilePicker;
import making.mf.com.momo.widget.PhotoPicker;
import making.mf.com.momo.widget.PickCallback;

import org.json.JSONObject;

/**
 * Class Name : AuthFragment
 * Obligation : 编辑个人资料（认证任务要求的头像、昵称、签名、年龄、城市、职业、收入、身高）
 */
public class AuthFragment extends EditDialogFragment implements PickCallback<Bitmap, String> {

    /**
     * Set through setUser before the view is created, because initTitleBar reads it.
     */
    private UserEntity user;
    /**
     * Parallel by index; the keys are the user/info/modify param names. Only edited entries go
     * into changes and are sent.
     */
    private String[] fieldKeys = {"name", "interest", "age", "city", "work", "salary", "height"};
    /**
     * Same order as fieldKeys. Index i is one field across fieldIds, fieldValues and fieldViews.
     */
    private int[] fieldIds = {R.id.tv_auth_name, R.id.tv_auth_sign, R.id.tv_auth_age, R.id.tv_auth_city,
            R.id.tv_auth_work, R.id.tv_auth_salary, R.id.tv_auth_height};
    /**
     * Size 7 matches fieldKeys.
     */
    private String[] fieldValues = new String[7];
    private TextView[] fieldViews = new TextView[7];
    /**
     * A field edited twice keeps only its last value.
     */
    private HashMap<String, String> changes = new HashMap<>();
    // index of the field the edit dialog or the option picker is filling
    private int editIndex;
    // local path of a picked portrait, uploaded on save
    private String portraitPath;
    private ImageView portraitView;
    private ProfilePicker optionPicker;
    private OptionsPickerView addressPicker;

    /**
     * EditDialogFragment keeps the listener of its first call, so one listener serves both text
     * fields through editIndex.
     */
    private DialogInterface.OnClickListener editListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setField(editIndex, getInput());
        }
    };

    private void setField(int index, String value) {
        // Empty input is ignored, so a field cannot be cleared.
        if (!TextUtils.isEmpty(value)) {
            fieldValues[index] = value;
            fieldViews[index].setText(value);
            changes.put(fieldKeys[index], value);
        }
    }

    public void setUser(UserEntity user) {
        this.user = user;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    @Override
    protected void initTitleBar(View view, String title) {
        super.initTitleBar(view, title);
        showSaveIcon();
        // Reset on each view build, which drops unsaved edits.
        changes.clear();
        portraitPath = null;
        portraitView = (ImageView) view.findViewById(R.id.iv_auth_portrait);
        portraitView.setOnClickListener(this);
        loadImage(user.getPortrait(), R.drawable.chat_head_img_default, 300, portraitView);
        // A height of 0 or less is shown as empty.
        fieldValues = new String[]{user.getName(), user.getInsterest(), user.getAge(), user.getCity(),
                user.getWork(), user.getSalary(), user.getHeight() > 0 ? "" + user.getHeight() : ""};
        for (int i = 0; i < fieldIds.length; i++) {
            fieldViews[i] = (TextView) view.findViewById(fieldIds[i]);
            fieldViews[i].setText(fieldValues[i]);
            fieldViews[i].setOnClickListener(this);
        }

        optionPicker = new ProfilePicker(new OptionsPickerView.Builder(getActivity(), new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                // editIndex was set by pickOption before the picker opened.
                setField(editIndex, optionPicker.getOption(options1));
            }
        }));
        initAddressPicker();
    }

    // 城市选择，存为“省-市”
    private void initAddressPicker() {
        final List<AddressJsonRoot> addresses = new Gson().fromJson(AddressReader.readAddress(getActivity()),
                new TypeToken<List<AddressJsonRoot>>() {
                }.getType());
        addressPicker = new OptionsPickerView.Builder(getActivity(), new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                // Stored as "province-city". A province without cities gives "province-".
                setField(3, addresses.get(options1).getName() + "-" + (addresses.get(options1).getSub() == null ? "" : addresses.get(options1).getSub().get(options2).getName()));
            }
        }).a();
        List<String> provinces = new ArrayList<>();
        List<List<String>> cities = new ArrayList<>();
        for (AddressJsonRoot root : addresses) {
            provinces.add(root.getName());
            List<String> subs = new ArrayList<>();
            if (root.getSub() != null) {
                for (AddressJsonSub sub : root.getSub()) {
                    subs.add(sub.getName());
                }
            } else {
                // Placeholder, so each province has a second-column entry and the indexes line up.
                subs.add("");
            }
            cities.add(subs);
        }
        addressPicker.a(provinces, cities);// 绑定省、市两级数据
    }

    @Override
    public void onResult(Bitmap bitmap, String path) {
        // An empty path is ignored, so save uploads only a picked portrait.
        if (!TextUtils.isEmpty(path)) {
            portraitPath = path;
            loadImage(path, R.drawable.chat_head_img_default, 300, portraitView);
        }
    }

    @Override
    public void onError(int error, String msg) {
    }

    /**
     * The picked portrait is uploaded first; its URL then goes out with the other changes.
     */
    private void save() {
        if (!TextUtils.isEmpty(portraitPath)) {
            showProgress("资料上传中…");
            // The upload key is generateKeyU of the user id with "a" appended.
            uploader.upload(portraitPath, uploader.generateKeyU(user.getId()) + "a", new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo info, JSONObject response) {
                    if (info.isOK()) {
                        // The path is cleared and the URL kept in changes, so a later save does
                        // not upload again.
                        portraitPath = null;
                        changes.put("portrait", QiniuUploader.buildUrl(key));
                        submit();
                    } else {
                        dismissProgress();
                        Toast.makeText(getActivity(), "头像上传失败，请确认网络已连接", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            submit();
        }
    }

    private void submit() {
        // When nothing changed, the page closes without a request.
        if (changes.isEmpty()) {
            goBack();
            return;
        }
        showProgress("资料保存中…");
        // The params are a copy, so edits made while the request runs do not change what is sent.
        NetworkClient.getWithParams("https://app.example/api/v1/user/info/modify", new ResultCallback<BaseResult>() {
            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                dismissProgress();
                Toast.makeText(getActivity(), "保存失败，请确认网络已连接", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(BaseResult result) {
                dismissProgress();
                if (result.isRequestOk()) {
                    // All fields are copied, edited or not, because fieldValues starts from the
                    // user.
                    user.setName(fieldValues[0]);
                    user.setInsterest(fieldValues[1]);
                    user.setAge(fieldValues[2]);
                    user.setCity(fieldValues[3]);
                    user.setWork(fieldValues[4]);
                    user.setSalary(fieldValues[5]);
                    // Height is set only when a value exists, so an unset height keeps the user's
                    // old value.
                    if (!TextUtils.isEmpty(fieldValues[6]))
                        user.setHeight(Integer.parseInt(fieldValues[6]));
                    if (changes.containsKey("portrait"))
                        user.setPortrait(changes.get("portrait"));
                    // Cleared only on success, so a failed save can be retried with the same
                    // changes.
                    changes.clear();
                    accountManager.setReloadRequired(false);
                    Toast.makeText(getActivity(), "保存成功", Toast.LENGTH_SHORT).show();
                    sendEvent(FragEvents.Action_Data);
                    goBack();
                } else {
                    // A rejected save keeps the page open with the edits.
                    Toast.makeText(getActivity(), result.getErr(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new HashMap<>(changes));
    }

    /**
     * Back closes an open picker first.
     */
    @Override
    public boolean shouldInterceptBack() {
        // Both pickers are checked. Returning true means the back press was used to close one.
        boolean isPicker = false;
        if (optionPicker.isShowing()) {
            optionPicker.dismiss();
            isPicker = true;
        }
        if (addressPicker.isShowing()) {
            addressPicker.dismiss();
            isPicker = true;
        }
        return isPicker;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // photoPicker handles the camera and gallery results and reports back through onResult.
        if (photoPicker != null)
            photoPicker.onActivityResult(requestCode, resultCode, data);
    }

    private void pickOption(int index, int type) {
        editIndex = index;
        optionPicker.setPickType(type, fieldValues[index]);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_auth_portrait:
                boolean hasPermission = true;
                // Only a CheckPermissionsActivity host is asked. Any other host is assumed to have
                // the permission.
                if (getActivity() instanceof CheckPermissionsActivity) {
                    hasPermission = ((CheckPermissionsActivity) getActivity()).requestCameraPermissions();
                }
                if (hasPermission) {
                    PickPopupLauncher.showPopup(getActivity(), portraitView, new making.mf.com.momo.dialog.PickCallback() {
                        @Override
                        public void onPick(View anchor, int action) {
                            switch (action) {
                                // 1 opens the camera and 2 the gallery. Other actions do nothing.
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
            case R.id.tv_auth_name:
                editIndex = 0;
                // editIndex must be set before the dialog, because editListener reads it on
                // confirm.
                showEditDialog(fieldValues[0], "填写昵称", editListener);
                break;
            case R.id.tv_auth_sign:
                editIndex = 1;
                showEditDialog(fieldValues[1], "填写个性签名", editListener);
                break;
            case R.id.tv_auth_age:
                pickOption(2, 0);
                break;
            case R.id.tv_auth_city:
                addressPicker.e();
                break;
            case R.id.tv_auth_work:
                pickOption(4, 2);
                break;
            case R.id.tv_auth_salary:
                pickOption(5, 3);
                break;
            case R.id.tv_auth_height:
                pickOption(6, 4);
                break;
            case R.id.tv_title_save:
                save();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_auth, null);
        // photoPicker and uploader must exist before initTitleBar, because the portrait click and
        // save use them.
        photoPicker = new PhotoPicker(getActivity(), this);
        uploader = QiniuUploader.getInstance();
        initTitleBar(root, "编辑资料");
        return root;
    }
}
