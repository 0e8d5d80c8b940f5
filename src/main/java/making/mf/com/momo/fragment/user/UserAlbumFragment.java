/*
 * Shows a user's photo album in a three-column grid. When the album is the signed-in user's own,
 * it also lets them pick a new photo and publish it. setPhotos supplies the list and the owner id.
 * initTitleBar, run from onCreateView, compares that id with the session user to choose the title
 * and show the save action, then sets up the grid and adapter. A picked photo comes back through
 * onResult, is put first in the list and is offered in a publish dialog. Confirming uploads it
 * with QiniuUploader, and a successful upload is posted as a new topic over the network. Each grid
 * cell is loaded plain or rounded from its index, album ownership and loggedIn, which onResume
 * keeps in step with membership.
 */
package making.mf.com.momo.fragment.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import making.mf.com.build.core.QiniuUploader;
import making.mf.com.build.core.UserSession;
import making.mf.com.build.data.entity.UserEntity;
import making.mf.com.build.data.struct.BaseResult;
import making.mf.com.build.net.NetworkClient;
import making.mf.com.build.net.ResultCallback;
import making.mf.com.momo.R;
import making.mf.com.momo.acts.CheckPermissionsActivity;
import making.mf.com.momo.acts.PayActivity;
import making.mf.com.momo.acts.PhotoActivity;
import making.mf.com.momo.dialog.PickPopupLauncher;
import making.mf.com.momo.dialog.VerifyTaskDialog;
import making.mf.com.momo.base.BaseFragment;
import making.mf.com.momo.widget.PhotoPicker;
import making.mf.com.momo.widget.PickCallback;
import making.mf.com.momo.widget.RoundImageView;

import org.json.JSONObject;

/**
 * Implements PickCallback so the PhotoPicker created in onCreateView can report picked photos back
 * through onResult and onError.
 */
public class UserAlbumFragment extends BaseFragment implements PickCallback<Bitmap, String> {
    private UserEntity user;
    /**
     * Shared by the adapter and the publish flow. Index 0 is the most recently picked photo.
     */
    private List<String> photoUrls = new ArrayList<>();
    private String userId;

    private RecyclerView albumList;
    private View emptyView;

    private AlbumAdapter adapter;
    private VerifyTaskDialog tipDialog;

    @Override
    public void onResult(Bitmap bitmap, String url) {
        // An empty address is ignored. Inserting at 0 puts the new photo in the first grid cell
        // before the dialog opens.
        if (!TextUtils.isEmpty(url) && photoUrls != null) {
            photoUrls.add(0, url);
            adapter.notifyDataSetChanged();
            showPublishDialog(url);
        }
    }

    /**
     * Picker errors show nothing to the user.
     */
    @Override
    public void onError(int what, String msg) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands camera and gallery results to the picker, which is null until onCreateView has
        // run.
        if (photoPicker != null) {
            photoPicker.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void initTitleBar(View rootView, String title) {
        // Read here because the title and the grid binding both compare the album owner with the
        // session user.
        accountManager = UserSession.getInstance();
        user = accountManager.getUser();
        // userId comes from setPhotos; if setPhotos has not been called yet, userId is null, it
        // matches no user id and the album gets the other-user title.
        if (TextUtils.equals(userId, user.getId())) {
            super.initTitleBar(rootView, "我的" + title);
            showSaveText();
        } else {
            super.initTitleBar(rootView, title);
        }
        albumList = (RecyclerView) rootView.findViewById(R.id.rv_album_list);
        albumList.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        // 6dp spacing between grid cells, no top spacing on the first row
        albumList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Trace: positions 0 to 2 form the first row and get no top gap, while position 3
                // and later get 6dp. Positions 0, 3, 6 and so on start a row and get a 6dp left
                // gap. Every cell gets a 6dp right gap, so columns are 6dp apart and both edges
                // have 6dp.
                if (parent.getChildAdapterPosition(view) > 2) {
                    outRect.top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
                }
                if (parent.getChildAdapterPosition(view) % 3 == 0) {
                    outRect.left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
                }
                outRect.right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
            }
        });
        // Reuses the adapter when the view is recreated, so the existing list stays bound.
        if (adapter == null) {
            adapter = new AlbumAdapter();
        }
        albumList.setAdapter(adapter);
        emptyView = rootView.findViewById(R.id.tv_media_empty);
        // Only hides the empty text when photos exist. The layout's initial visibility covers the
        // empty case.
        if (photoUrls != null && photoUrls.size() > 0) {
            emptyView.setVisibility(View.INVISIBLE);
            albumList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null list keeps the current photos. A null adapter means the views do not exist yet, and
     * initTitleBar sets visibility later from the stored list.
     */
    public void setPhotos(List<String> photos, String userId) {
        this.userId = userId;
        if (photos != null) {
            photoUrls.clear();
            photoUrls.addAll(photos);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                if (photoUrls != null && photoUrls.size() > 0) {
                    albumList.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_save:
                // only verified users may upload photos
                if (user.getAuth_status() != 5) {
                    SpannableStringBuilder builder = new SpannableStringBuilder("完成认证的用户才能上传照片，请先认证");
                    builder.setSpan(new RelativeSizeSpan(0.9f), 0, "完成认证的用户才能上传照片，请先认证".length(),
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(builder)
                            .setPositiveButton("知道了", null)
                            .show();
                } else {
                    boolean canOpenCamera = true;
                    // Permission is checked only when the host activity is a
                    // CheckPermissionsActivity; any other host goes straight to the picker popup.
                    if (getActivity() instanceof CheckPermissionsActivity) {
                        canOpenCamera = ((CheckPermissionsActivity) getActivity()).requestCameraPermissions();
                    }
                    if (canOpenCamera) {
                        // The popup is anchored to the empty-state view. Choice 1 opens the camera
                        // and choice 2 opens the gallery.
                        PickPopupLauncher.showPopup(getActivity(), emptyView, new making.mf.com.momo.dialog.PickCallback() {
                            @Override
                            public void onPick(View view, int id) {
                                switch (id) {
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
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created before initTitleBar so the save action, the publish dialog and onActivityResult
        // can use them.
        photoPicker = new PhotoPicker(getActivity(), this);
        uploader = QiniuUploader.getInstance();

        View rootView = inflater.inflate(R.layout.activity_user_album, null);
        initTitleBar(rootView, "照片");
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the grid only when membership has changed since the last resume.
        if (loggedIn != accountManager.isValidMember()) {
            loggedIn = accountManager.isValidMember();
            adapter.notifyDataSetChanged();
        }
    }

    private void loadAlbumPhoto(String url, ImageView view) {
        // Members get plain images; everyone else gets the rounded variant.
        if (loggedIn) {
            loadImage(url, R.drawable.bg_default_photo, 300, view);
        } else {
            loadRoundedImage(url, R.drawable.bg_default_photo, 300, view);
        }
    }

    /**
     * The dialog is built once and reused. Its buttons read publishUrl instead of the url of the
     * first call, so they always act on the latest pick.
     */
    private AlertDialog dialog;
    private ImageView dialogImage;
    // photo currently offered in the publish dialog
    private String publishUrl;

    private void showPublishDialog(final String url) {
        publishUrl = url;
        if (dialog == null) {
            dialogImage = new ImageView(getActivity());
            dialog = new AlertDialog.Builder(getActivity())
                    .setView(dialogImage)
                    .setTitle("发布照片")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showProgress("发布中…");
                            // Uploads the picked photo under a key generated from the album
                            // owner's id. The result arrives in uploadHandler.
                            uploader.upload(publishUrl, uploader.generateKeyP(userId), uploadHandler);
                        }

                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling removes the first list entry equal to this address, which
                            // is the one inserted at index 0.
                            photoUrls.remove(publishUrl);
                            adapter.notifyDataSetChanged();
                        }
                    })
                    .create();
        }
        // Loads the preview at 400 by 400 pixels, so a large picked photo is not loaded at full
        // size into the dialog.
        Glide.with(getActivity()).load(url).override(400, 400).into(dialogImage);
        dialog.show();
    }

    private UpCompletionHandler uploadHandler = new UpCompletionHandler() {
        @Override
        public void complete(String key, ResponseInfo info, JSONObject response) {
            // A failed upload only dismisses the progress and shows no message. A successful one
            // publishes the address built from the stored key.
            if (info.isOK()) publishTopic(QiniuUploader.buildUrl(key)); else dismissProgress();
        }
    };

    private void publishTopic(String photoUrl) {
        HashMap<String, String> params = new HashMap<>();
        params.put("url", photoUrl);
        // The uploaded image address and a type value of 1 are sent as query parameters.
        params.put("type", "1");
        NetworkClient.getWithParams("https://api.example/api/v1/topic/new", new ResultCallback<BaseResult>() {
            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                dismissProgress();
            }

            @Override
            public void onSuccess(BaseResult result) {
                // The progress shown on confirm is dismissed on every answer. The local topic
                // count is bumped so it matches without a refetch.
                if (result.isRequestOk()) {
                    Toast.makeText(getActivity(), "照片发布成功", Toast.LENGTH_SHORT).show();
                    user.setTopic_num(user.getTopic_num() + 1);
                    dismissProgress();
                } else {
                    Toast.makeText(getActivity(), result.getErr(), Toast.LENGTH_SHORT).show();
                    dismissProgress();
                }
            }
        }, params);
    }

    private class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {
        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return photoUrls != null ? photoUrls.size() : 0;
        }

        @Override
        public void onBindViewHolder(AlbumViewHolder holder, int position) {
            holder.bind(photoUrls.get(position), position);
        }

        @Override
        public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AlbumViewHolder();
        }

        class AlbumViewHolder extends RecyclerView.ViewHolder {
            private String photoUrl;

            public AlbumViewHolder() {
                // Each cell is a round image view built in code. It fills its column's width,
                // takes its height from a dimension resource and center-crops the photo.
                super(new RoundImageView(getActivity()));
                ((ImageView) this.itemView).setScaleType(ImageView.ScaleType.CENTER_CROP);
                this.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) getResources().getDimension(R.dimen.height_album_grid)));
            }

            public void bind(String photoUrl, final int index) {
                // The image and the click listener are redone only when the address differs from
                // the one this holder last showed.
                if (!TextUtils.equals(photoUrl, this.photoUrl)) {
                    this.photoUrl = photoUrl;
                    // the first photo and the own album are always shown in full
                    if (index == 0 || TextUtils.equals(userId, user.getId())) {
                        loadImage(photoUrl, R.drawable.bg_default_photo, 300, ((ImageView) this.itemView));
                    } else {
                        loadAlbumPhoto(photoUrl, ((ImageView) this.itemView));
                    }
                    this.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Members and the first photo open the full viewer. Others get a
                            // membership offer that opens PayActivity when the session gender is
                            // 1, and otherwise a verification-task dialog that is created once and
                            // reused.
                            if (loggedIn || index == 0) {
                                PhotoActivity.start(getActivity(), AlbumViewHolder.this.photoUrl);
                            } else {
                                if (UserSession.getInstance().getGender() == 1) {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("开通会员查看所有照片")
                                            .setPositiveButton("去开通", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    PayActivity.start(getActivity(), 1, 0, "albumact");
                                                }
                                            })
                                            .setNegativeButton("舍不得", null)
                                            .show();
                                } else {
                                    if (tipDialog == null) {
                                        tipDialog = new VerifyTaskDialog(getActivity());
                                    }
                                    tipDialog.showMessage("完成认证任务无限制浏览用户动态！");
                                }
                            }
                        }
                    });
                }
            }
        }
    }
}
