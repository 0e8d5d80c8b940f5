/*
 * Shows another user's profile page: avatar, a background image that zooms with the header scroll,
 * up to three photos, two text blocks and a chat button. Data arrives in two steps: setBasicInfo
 * stores the id, nickname and avatar and marks a load as pending, so onStart shows a progress
 * message; setAllInfo then stores every field through fillInfo and redraws through refreshViews.
 * onCreateView binds the views in initTitleBar and draws whatever fields are already stored.
 * refreshViews and setPhotos write to those views, so they need onCreateView to have run first.
 */
package making.mf.com.momo.fragment.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import making.mf.com.build.core.ImManager;
import making.mf.com.build.data.FragEvents;
import making.mf.com.build.data.entity.UserEntity;
import making.mf.com.momo.R;
import making.mf.com.momo.acts.ChatActivity;
import making.mf.com.momo.base.BaseFragment;
import making.mf.com.momo.widget.CircleImageView;
import making.mf.com.momo.widget.ScrollHeadView;

public class PageFragment extends BaseFragment {
    private String nickname;
    private String avatarUrl;
    private String bgUrl;
    /**
     * Each of the three slots holds an address, and an empty string means no photo. Slots are only
     * overwritten, so a list with one address replaces slot 0 and leaves slots 1 and 2 as they
     * were.
     */
    private String[] photoUrls = {"", "", ""};
    private String profileText;
    private String privacyText;
    private String userId;

    private ScrollHeadView headScroll;
    private CircleImageView avatar;
    private ImageView bgImage;
    private LinearLayout photoLayout;
    private TextView noPhotoText;
    private TextView profileTextView;
    private TextView privacyTextView;

    /**
     * Set by setBasicInfo and cleared by setAllInfo; onStart reads it to decide whether to show
     * the progress message.
     */
    private boolean loadPending = false;

    @Override
    protected void initTitleBar(View rootView, String title) {
        super.initTitleBar(rootView, title);
        avatar = (CircleImageView) rootView.findViewById(R.id.iv_page_avatar);
        bgImage = (ImageView) rootView.findViewById(R.id.iv_page_bg);
        photoLayout = (LinearLayout) rootView.findViewById(R.id.ll_page_photos);
        noPhotoText = (TextView) rootView.findViewById(R.id.tv_page_nophoto);
        headScroll = (ScrollHeadView) rootView.findViewById(R.id.shv_page_list);
        // Binds the background image to the header scroll view so that it can zoom the image.
        headScroll.setZoomImageView(bgImage);
        profileTextView = (TextView) rootView.findViewById(R.id.tv_page_info);
        privacyTextView = (TextView) rootView.findViewById(R.id.tv_page_info_1);
        rootView.findViewById(R.id.iv_page_chat).setOnClickListener(this);
        // Draws the fields stored before the view existed, for example those set by fillInfo, so
        // they show as soon as the page is created.
        refreshViews();
    }

    public void setBasicInfo(String userId, String nickname, String avatarUrl) {
        this.userId = userId;
        this.nickname = nickname;
        // An empty avatar address keeps the avatar already stored.
        if (!TextUtils.isEmpty(avatarUrl)) {
            this.avatarUrl = avatarUrl;
        }
        loadPending = true;
    }

    public void setAllInfo(String nickname, String avatarUrl, String bgUrl, List<String> photoUrls, String profileText, String privacyText, String userId) {
        loadPending = false;
        fillInfo(nickname, avatarUrl, bgUrl, photoUrls, profileText, privacyText, userId);
        refreshViews();
    }

    /**
     * Copies at most three entries into the slots and ignores a null list. Like refreshViews, it
     * switches between the photo row and the no-photo text.
     */
    public void setPhotos(List<String> photos) {
        if (photos != null) {
            for (int i = 0; i < photos.size() && i < 3; i++) {
                photoUrls[i] = photos.get(i);
            }
            if (TextUtils.isEmpty(photoUrls[0]) && TextUtils.isEmpty(photoUrls[1]) && TextUtils.isEmpty(photoUrls[2])) {
                noPhotoText.setVisibility(View.VISIBLE);
                photoLayout.setVisibility(View.GONE);
            } else {
                noPhotoText.setVisibility(View.GONE);
                photoLayout.setVisibility(View.VISIBLE);
                photoLayout.setOnClickListener(this);
                UserEntity userEntity = accountManager.getUser();
                if (!TextUtils.isEmpty(photoUrls[0])) {
                    // Slot 0 always loads unrounded. Slots 1 and 2 go through loadPhoto, so
                    // membership decides how they look.
                    loadImage(photoUrls[0], R.drawable.bg_default_photo, 200, (ImageView) photoLayout.getChildAt(0));
                }
                if (!TextUtils.isEmpty(photoUrls[1])) {
                    loadPhoto(userEntity, photoUrls[1], (ImageView) photoLayout.getChildAt(1));
                }
                if (!TextUtils.isEmpty(photoUrls[2])) {
                    loadPhoto(userEntity, photoUrls[2], (ImageView) photoLayout.getChildAt(2));
                }
            }
        }
    }


    /**
     * Stores fields only and touches no view, so it can be called before onCreateView.
     */
    public void fillInfo(String nickname, String avatarUrl, String bgUrl, List<String> photoUrls, String profileText, String privacyText, String userId) {
        this.nickname = nickname;
        this.avatarUrl = avatarUrl;
        this.bgUrl = bgUrl;
        if (photoUrls != null) {
            for (int i = 0; i < photoUrls.size() && i < 3; i++) {
                this.photoUrls[i] = photoUrls.get(i);
            }
        }
        this.profileText = profileText;
        this.privacyText = privacyText;
        this.userId = userId;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_page_photos:
                sendEvent(FragEvents.Flag_Album);
                break;
            case R.id.iv_page_chat:
                // already chatting with this user: just go back to the chat
                if (TextUtils.equals(ImManager.getInstance().getCurrentTarget(), userId)) {
                    getActivity().finish();
                } else {
                    ChatActivity.startChat(getActivity(), userId, nickname, avatarUrl, true);
                }
                break;
        }
    }

    /**
     * Avatar and background are loaded at sizes 300 and 600, each with its own placeholder. The
     * photo row shows when at least one slot is non-empty.
     */
    private void refreshViews() {
        loadImage(avatarUrl, R.drawable.chat_head_img_default, 300, avatar);
        loadImage(bgUrl, R.drawable.ic_page_default_0, 600, bgImage);

        if (TextUtils.isEmpty(photoUrls[0]) && TextUtils.isEmpty(photoUrls[1]) && TextUtils.isEmpty(photoUrls[2])) {
            noPhotoText.setVisibility(View.VISIBLE);
            photoLayout.setVisibility(View.GONE);
        } else {
            noPhotoText.setVisibility(View.GONE);
            photoLayout.setVisibility(View.VISIBLE);
            photoLayout.setOnClickListener(this);
            UserEntity userEntity = accountManager.getUser();
            if (!TextUtils.isEmpty(photoUrls[0])) {
                loadImage(photoUrls[0], R.drawable.bg_default_photo, 200, (ImageView) photoLayout.getChildAt(0));
            }
            if (!TextUtils.isEmpty(photoUrls[1])) {
                loadPhoto(userEntity, photoUrls[1], (ImageView) photoLayout.getChildAt(1));
            }
            if (!TextUtils.isEmpty(photoUrls[2])) {
                loadPhoto(userEntity, photoUrls[2], (ImageView) photoLayout.getChildAt(2));
            }
        }

        profileTextView.setText(profileText);
        privacyTextView.setText(privacyText);
    }

    private void loadPhoto(UserEntity user, String photoUrl, ImageView img) {
        // Members get the plain image; everyone else gets the rounded variant.
        if (accountManager.isValidMember()) {
            loadImage(photoUrl, R.drawable.bg_default_photo, 200, img);
        } else {
            loadRoundedImage(photoUrl, R.drawable.bg_default_photo, 200, img);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_user_page, null);
        initTitleBar(rootView, nickname);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only a page started through setBasicInfo and not yet filled by setAllInfo shows the
        // loading message.
        if (loadPending) {
            showProgress("用户数据加载中…");
        }
    }
}
