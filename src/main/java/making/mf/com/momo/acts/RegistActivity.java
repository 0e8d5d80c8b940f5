/*
 * Registration screen. A header holds the avatar, nickname and gender choice, an expandable list
 * holds five optional profile rows, and a footer holds the submit and rules buttons. Pickers write
 * chosen values into infoValues by index, and the adapter reads them back for display. A picked
 * photo is shown at once and uploaded in the background; its URL lands in infoValues[5]. register
 * sends the nickname, a generated password, gender, device details and every filled value. On
 * success it saves the user, fetches push settings and opens MomoAct.
 */
package making.mf.com.momo.acts;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.OptionsPickerView;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import making.mf.com.build.core.QiniuUploader;
import making.mf.com.build.core.UserSession;
import making.mf.com.build.data.AddressJsonRoot;
import making.mf.com.build.data.AddressJsonSub;
import making.mf.com.build.data.struct.LoginResult;
import making.mf.com.build.data.struct.PushResult;
import making.mf.com.build.net.NetworkClient;
import making.mf.com.build.net.ResultCallback;
import making.mf.com.build.prefs.AddressReader;
import making.mf.com.build.prefs.PrefsHelper;
import making.mf.com.momo.R;
import making.mf.com.momo.dialog.ProfilePicker;
import making.mf.com.momo.dialog.PickPopupLauncher;
import making.mf.com.momo.widget.CircleImageView;
import making.mf.com.momo.widget.PhotoPicker;
import making.mf.com.momo.widget.PickCallback;

import org.json.JSONObject;

/**
 * Handles its own clicks, and receives photo results through PickCallback from the PhotoPicker it
 * creates.
 */
public class RegistActivity extends CheckPermissionsActivity implements View.OnClickListener, PickCallback<Bitmap, String> { // 用户注册页

    /**
     * Text of the single group row. It changes with the gender choice and starts matching the
     * default female selection.
     */
    private String moreHint = "填写更多资料，女神主动来找"; // 默认值
    private String[] infoLabels = {"年龄", "城市", "职业", "收入", "身高"};
    /**
     * Indexes 0 to 4 match the five list rows. Index 5, portrait, is never shown and is filled
     * only by the avatar upload.
     */
    private String[] infoKeys = {"age", "city", "work", "salary", "height", "portrait"};
    /**
     * Parallel to infoKeys. An empty string means not filled, and register skips that key.
     */
    private String[] infoValues = {"", "", "", "", "", ""};
    /**
     * Kept as the fallback when the package lookup in onCreate fails.
     */
    private String versionName = "1.0.0"; // 版本

    private CircleImageView avatarView; // 头像
    private TextView nameView;
    private TextView maleOption;
    private TextView femaleOption;
    private TextView submitButton;
    private TextView ruleButton;

    private PhotoPicker photoPicker;
    private QiniuUploader uploadManager; // 上传七牛统一用它

    private ExpandableListView infoList; // 资料选项
    private RegistInfoAdapter infoAdapter;
    private AlertDialog nameDialog; // 昵称输入框
    private ProfilePicker optionPicker; // 年龄、职业、收入、身高的选择器
    private OptionsPickerView addressPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist_new);
        initViews();

        // Results come back through onResult once onActivityResult forwards the camera or gallery
        // return.
        photoPicker = new PhotoPicker(this, RegistActivity.this);
        uploadManager = QiniuUploader.getInstance();

        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The return value is ignored here. The avatar click checks permissions again before
        // offering the camera or gallery.
        requestCameraPermissions();
    }

    private void initViews() {
        infoList = (ExpandableListView) findViewById(R.id.elv_regist_new); // 个人资料选项列表
        View headView = LayoutInflater.from(this).inflate(R.layout.activity_regist_top, null);
        // Header and footer are added before setAdapter, because older Android list views accept
        // them only in that order.
        infoList.addHeaderView(headView); // 列表头
        View footView = LayoutInflater.from(this).inflate(R.layout.activity_regist_btm, null);
        infoList.addFooterView(footView); // 列表底

        avatarView = (CircleImageView) headView.findViewById(R.id.iv_regist_avatar);
        nameView = (TextView) headView.findViewById(R.id.tv_regist_name);
        femaleOption = (TextView) headView.findViewById(R.id.tv_regist_1);
        // Female is the default, so gender is sent as "1" unless male is chosen.
        femaleOption.setSelected(true);
        maleOption = (TextView) headView.findViewById(R.id.tv_regist_0);

        submitButton = (TextView) footView.findViewById(R.id.tv_regist_btn);
        submitButton.setOnClickListener(this);
        ruleButton = (TextView) footView.findViewById(R.id.tv_regist_rule);
        ruleButton.setOnClickListener(this);

        headView.findViewById(R.id.ll_regist_name).setOnClickListener(this);
        maleOption.setOnClickListener(this);
        femaleOption.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        headView.findViewById(R.id.iv_top_back).setOnClickListener(this);

        infoAdapter = new RegistInfoAdapter();
        infoList.setAdapter(infoAdapter);
        infoList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                // Row 1 opens the city picker instead of optionPicker.
                switch (childPosition) {
                    case 0: // 年龄
                        optionPicker.setPickType(0, "");
                        break;
                    case 1: // 城市
                        addressPicker.e();
                        break;
                    case 2: // 职业
                        optionPicker.setPickType(2, "");
                        break;
                    case 3: // 收入
                        optionPicker.setPickType(3, "");
                        break;
                    case 4: // 身高
                        optionPicker.setPickType(4, "");
                        break;
                }
                // Returning false leaves the click unconsumed.
                return false;
            }
        });

        initAddressPicker();
        initOptionPicker();
    }

    private void initOptionPicker() {
        optionPicker = new ProfilePicker(new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {

            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // The pick type set on click is used as the index. Picking after setPickType(3,
                // "") writes the income row, infoValues[3].
                infoValues[optionPicker.getPickType()] = optionPicker.getOption(options1); // 按当前选择的类型写入对应项
                infoAdapter.notifyDataSetChanged();
            }
        }));
    }

    // 城市选择
    private void initAddressPicker() {
        String address = AddressReader.readAddress(this);
        final List<AddressJsonRoot> addresses = new Gson().fromJson(address, new TypeToken<List<AddressJsonRoot>>() {
        }.getType());
        addressPicker = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // Gives "province-city", or "province-" when the province has no sub list. In that
                // case the single empty second-column entry makes option2 0.
                infoValues[1] = addresses.get(options1).getName() + "-" + (addresses.get(options1).getSub() == null ? "" : addresses.get(options1).getSub().get(option2).getName());// 省-市
                infoAdapter.notifyDataSetChanged();
            }
        }).a();

        List<String> mOptions1Items = new ArrayList<>();
        List<List<String>> options2Items = new ArrayList<>();
        for (AddressJsonRoot root : addresses) {
            mOptions1Items.add(root.getName());

            List<String> subs = new ArrayList<>();
            if (root.getSub() != null) {
                for (AddressJsonSub sub : root.getSub()) {
                    subs.add(sub.getName());
                }
            } else {
                // A single empty entry keeps each province paired with a non-empty second column.
                subs.add("");
            }

            // options2Items.get(i) holds the cities of mOptions1Items.get(i); the picker relies on
            // this alignment.
            options2Items.add(subs);
        }

        addressPicker.a(mOptions1Items, options2Items);// 绑定省、市两级数据
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_top_back:
                finish();
                break;
            case R.id.tv_regist_1:
                maleOption.setSelected(false);
                femaleOption.setSelected(true);
                // Only the displayed image changes. A portrait URL already stored in infoValues[5]
                // is still sent on register.
                avatarView.setImageResource(R.drawable.ic_avatar_1);
                moreHint = "填写更多资料，女神主动来找";
                infoAdapter.notifyDataSetChanged();
                break;
            case R.id.tv_regist_0:
                maleOption.setSelected(true);
                femaleOption.setSelected(false);
                avatarView.setImageResource(R.drawable.ic_avatar_0);
                moreHint = "填写更多资料，男神主动来找";
                infoAdapter.notifyDataSetChanged();
                break;
            case R.id.iv_regist_avatar: // 修改头像
                if (requestCameraPermissions()) {
                    PickPopupLauncher.showPopup(this, avatarView, new making.mf.com.momo.dialog.PickCallback() {
                        @Override
                        public void onPick(View anchor, int pos) {
                            switch (pos) {
                                case 1: // 拍照
                                    photoPicker.openCamera();
                                    break;
                                case 2: // 相册
                                    photoPicker.openGallery();
                                    break;
                            }
                        }
                    });
                }
                break;
            case R.id.ll_regist_name: // 设置昵称
                showNameDialog();
                break;
            case R.id.tv_regist_btn:
                // The nickname is the only required field; every profile row is optional.
                if (TextUtils.isEmpty(nameView.getText())) {
                    Toast.makeText(this, "请填写昵称", Toast.LENGTH_SHORT).show();
                } else {
                    register();
                }
                break;
            case R.id.tv_regist_rule: // 查看规则
                Intent intent = new Intent(this, SetInfoActivity.class);
                intent.putExtra("ShowRule", true);
                startActivity(intent);
                break;
        }
    }

    private void register() {
        showProgress("", "新用户注册中…");

        // The 32 hex characters of a UUID without dashes, cut to 16. It is generated rather than
        // typed, and saved under InfoPwd only after success.
        final String password = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        HashMap<String, String> params = new HashMap<>();
        params.put("name", nameView.getText().toString());
        params.put("password", password);
        // "0" when male is selected, "1" otherwise.
        params.put("gender", maleOption.isSelected() ? "0" : "1");

        // 渠道
        params.put("channel", getChannel());
        // 版本明细
        params.put("version", versionName + ":" + Build.VERSION.SDK_INT + ":" + Build.MANUFACTURER);
        // 包名
        params.put("package", getApplicationInfo().packageName);

        params.put("province", PrefsHelper.getString(this, "province"));
        params.put("real_city", PrefsHelper.getString(this, "city"));
        // 附加已填写的资料
        for (int index = 0; index < infoKeys.length; index++) {
            if (!TextUtils.isEmpty(infoValues[index])) {
                params.put(infoKeys[index], infoValues[index]);
            }
        }

        String url = "https://api.service.example/api/v1/user/register";
        NetworkClient.getWithParams(url, new ResultCallback<LoginResult>() {
            @Override
            public void onFailure(Exception e) {
                // The form keeps its values, so tapping submit again resends them with a new
                // password.
                dismissProgress();
            }

            @Override
            public void onSuccess(LoginResult result) {
                dismissProgress();
                if (result.isRequestOk()) { // 注册成功
                    MobclickAgent.onEvent(RegistActivity.this, "regist", result.getUid());
                    PrefsHelper.putString(RegistActivity.this, "InfoPwd", password);

                    // The user is saved before the push request and the switch to MomoAct.
                    UserSession.getInstance().saveUser(RegistActivity.this, result.getInfo());
                    fetchPushConfig();
                    Intent intent = new Intent(RegistActivity.this, MomoAct.class);
                    // CLEAR_TOP removes any activities above an existing MomoAct in the task
                    // instead of stacking a new one on them.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        }, params);
    }

    private void fetchPushConfig() { // 拉取推送配置: 开关和时间段
        NetworkClient.getAuthorized(String.format("https://api.service.example/api/v1/other/push/config?channel=%s&version=%s",
                getChannel(), versionName), new ResultCallback<PushResult>() {
            @Override
            public void onSuccess(PushResult pushResult) {
                // Writes only to UserSession, not to views, so a reply after this activity
                // finishes still takes effect.
                if (pushResult.isRequestOk()) {
                    UserSession.getInstance().setTimeWindow(
                            pushResult.getStatus(), pushResult.getStartTime(), pushResult.getStopTime());
                }
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPermissionCheckDone(int requestCode) {

    }

    @Override
    public void onError(int errorId, String msg) {

    }

    @Override
    public void onResult(Bitmap result, final String url) {
        if (!TextUtils.isEmpty(url)) {
            // The local file is shown at once while the upload runs. The placeholder covers the
            // load.
            Glide.with(this).load(url).placeholder(R.drawable.chat_head_img_default).dontAnimate().into(avatarView);
            uploadManager.upload(url,
                    uploadManager.generateKeyU(UUID.randomUUID().toString().substring(0, 6)),
                    new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject response) {
                            // Registering before this callback runs, or after a failed upload, sends no
                            // portrait.
                            if (info.isOK())
                                infoValues[5] = QiniuUploader.buildUrl(key);// 上传后的地址作为头像
                        }
                    }
            );
        }
    }


    /**
     * Reads labels and values straight from the activity's arrays. getGroup and getChild return
     * null and all ids are 0.
     */
    private class RegistInfoAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return 1;
        }

        @Override
        public int getChildrenCount(int i) {
            // Five rows, matching infoLabels and the first five entries of infoValues.
            return 5;
        }

        @Override
        public Object getGroup(int i) {
            return null;
        }

        @Override
        public Object getChild(int i, int i1) {
            return null;
        }

        @Override
        public long getGroupId(int i) {
            return 0;
        }

        @Override
        public long getChildId(int i, int i1) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(RegistActivity.this).inflate(R.layout.item_regist_more, null);
            }

            TextView textView = (TextView) view.findViewById(R.id.tv_regist_more);
            textView.setText(moreHint);
            // Selected state follows expansion, so the header can be styled when it is open.
            textView.setSelected(isExpanded);

            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(RegistActivity.this).inflate(R.layout.item_regist_select, null);
            }

            TextView textView = (TextView) view.findViewById(R.id.tv_regist_label);
            textView.setText(infoLabels[childPosition]);

            TextView inputView = (TextView) view.findViewById(R.id.tv_regist_input);
            // Without a value the input is cleared, so a reused row shows the hint.
            if (!TextUtils.isEmpty(infoValues[childPosition])) {
                // The unit is added only for display. A value "175" shows as "175cm" but is sent
                // as height=175.
                if (childPosition == 4) { // 身高
                    inputView.setText(infoValues[childPosition] + "cm");

                } else {
                    inputView.setText(infoValues[childPosition]);
                }
            } else {
                inputView.setText("");
            }

            return view;
        }

        @Override
        public boolean isChildSelectable(int i, int i1) {
            // Rows report as selectable so taps reach the child click listener set in initViews.
            return true;
        }
    }

    // 显示昵称输入框
    protected void showNameDialog() {
        // Built once and reused, so the field keeps its previous text between shows.
        if (nameDialog == null) {
            View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_edit, null);
            final EditText input = (EditText) dialogView.findViewById(R.id.et_dialog);
            input.setHint("设置昵称");
            nameDialog = new AlertDialog.Builder(this).setView(dialogView).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Any text, even empty, is copied over. An empty name is caught only when
                    // submit is pressed.
                    nameView.setText(input.getText());
                }
            }).create();
        }

        nameDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The null check covers results arriving before onCreate has created the picker.
        if (photoPicker != null) {
            photoPicker.onActivityResult(requestCode, resultCode, data); // 拍照或相册返回
        }
    }
}
