/*
 * Shows three authentication task buttons: profile data, real-name info and photos. A user and a
 * real-info record, passed in through the setters, decide which buttons get a click listener and
 * which image each one shows. setRealInfo updates the buttons only once the fragment is added, and
 * when the real info is complete it reads the user's auth status, so setUser should come first. On
 * a tap, the code checks profile completeness first and the user's auth status second. It then
 * either sends a navigation event or shows a toast.
 */
package making.mf.com.momo.help;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import making.mf.com.build.data.FragEvents;
import making.mf.com.build.data.entity.UserEntity;
import making.mf.com.build.data.struct.RealResult;
import making.mf.com.momo.R;
import making.mf.com.momo.base.BaseFragment;

/**
 * Class Name : AuthTaskFragment
 * Obligation : 认证任务
 */
public class AuthTaskFragment extends BaseFragment {

    private ImageView dataButton;
    private ImageView infoButton;
    private ImageView photoButton;

    private UserEntity user;
    private RealResult.RealInfo realInfo;

    /**
     * True only when a user is set and any of portrait, name, getInsterest, salary, city or work
     * is empty, or the height is not positive. With no user it is false, so the data button is
     * treated as done.
     */
    private boolean isProfileIncomplete() {
        return user != null && (TextUtils.isEmpty(user.getPortrait()) || TextUtils.isEmpty(user.getName()) ||
                TextUtils.isEmpty(user.getInsterest()) || TextUtils.isEmpty(user.getSalary()) ||
                TextUtils.isEmpty(user.getCity()) || TextUtils.isEmpty(user.getCity()) ||
                TextUtils.isEmpty(user.getWork()) || user.getHeight() <= 0);
    }

    /**
     * True only when realInfo is set and its real name, picture or age is empty. A null realInfo
     * counts as complete.
     */
    private boolean isRealInfoIncomplete() {
        return realInfo != null && (TextUtils.isEmpty(realInfo.getRealName()) ||
                TextUtils.isEmpty(realInfo.getPic()) || TextUtils.isEmpty(realInfo.getAge()));
    }

    /**
     * An incomplete profile gets the click listener, and a complete one gets the done image.
     * Before the fragment is added nothing changes, which is why initTitleBar calls this again.
     */
    public void updateDataButton() {
        if (isAdded()) {
            if (isProfileIncomplete()) {
                dataButton.setOnClickListener(this);
            } else {
                dataButton.setImageResource(R.drawable.ic_btn_done);
            }
        }
    }

    @Override
    protected void initTitleBar(View layout, String title) {
        super.initTitleBar(layout, title);
        // The buttons are found before updateDataButton runs, because it reads dataButton.
        dataButton = (ImageView) layout.findViewById(R.id.iv_btn_data);
        infoButton = (ImageView) layout.findViewById(R.id.iv_btn_info);
        photoButton = (ImageView) layout.findViewById(R.id.iv_btn_photo);
        updateDataButton();
    }

    public void setUser(UserEntity user) {
        this.user = user;
    }

    public void setRealInfo(RealResult.RealInfo realInfo) {
        this.realInfo = realInfo;
        if (isAdded()) {
            // Incomplete real info makes the info button clickable. Complete info shows one image
            // for an auth status above 0 and another for 0 or below.
            if (isRealInfoIncomplete()) {
                infoButton.setOnClickListener(this);
            } else {
                if (user.getAuth_status() > 0) {
                    infoButton.setImageResource(R.drawable.ic_btn_upset);
                } else {
                    infoButton.setImageResource(R.drawable.ic_btn_comfirm);
                }
            }
            // The photo button is disabled and shows the uploaded image only when all three photos
            // are set. Any single empty photo, for example photo2, leaves it clickable.
            if (!TextUtils.isEmpty(this.realInfo.getPhoto0()) && !TextUtils.isEmpty(this.realInfo.getPhoto1()) &&
                    !TextUtils.isEmpty(this.realInfo.getPhoto2())) {
                photoButton.setClickable(false);
                photoButton.setImageResource(R.drawable.ic_btn_up);
            } else {
                photoButton.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_btn_data:
                // The profile is checked again at tap time, since setUser may have replaced the
                // user after the listener was set.
                if (isProfileIncomplete()) {
                    sendEvent(FragEvents.Flag_Data);
                }
                break;
            case R.id.iv_btn_info:
                if (isProfileIncomplete()) {
                    Toast.makeText(getActivity(), "请先完善个人资料", Toast.LENGTH_SHORT).show();
                } else if (user.getAuth_status() == -1) {
                    sendEvent(FragEvents.Flag_Info);
                } else {
                    Toast.makeText(getActivity(), "资料审核中", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_btn_photo:
                if (isProfileIncomplete()) {
                    Toast.makeText(getActivity(), "请先完善个人资料", Toast.LENGTH_SHORT).show();
                } else if (user.getAuth_status() == 1) {
                    sendEvent(FragEvents.Flag_Photo);
                } else {
                    if (isRealInfoIncomplete()) {
                        Toast.makeText(getActivity(), "请提交认证信息", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "请等待审核完成", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_user_auth, null);
        initTitleBar(view, "认证任务");
        return view;
    }
}
