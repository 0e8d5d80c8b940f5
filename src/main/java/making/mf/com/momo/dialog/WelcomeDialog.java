/*
 * Non-cancelable welcome dialog that fills up to six cards, each with a photo, a name and an age,
 * from InfoEntity items. Confirming dismisses the dialog and then marks every bound entity as
 * liked. bindInfos must have stored a list before confirm is tapped, because the click handler
 * loops over that stored list. The caller's dismiss listener is attached to the dialog itself.
 */
package making.mf.com.momo.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import making.mf.com.build.data.entity.InfoEntity;
import making.mf.com.momo.R;

public class WelcomeDialog extends BaseDialog {

    private ImageView[] photoViews;
    private TextView[] nameViews, descViews;

    private List<InfoEntity> infos;

    public WelcomeDialog(Activity context, DialogInterface.OnDismissListener listener) {
        super(context, R.layout.dialog_welcome);

        // Overrides the base class's outside-tap cancel and also blocks the back key, so within
        // this class only the confirm button closes the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.findViewById(R.id.tv_welcome_ok).setOnClickListener(v -> {
            dialog.dismiss();

            //标记全部为喜欢
            for (InfoEntity info : infos) {
                // These are the caller's own objects from the stored list, so the caller sees the
                // liked flag change.
                info.setLiked(true);
            }
        });

        dialog.setOnDismissListener(listener);

        //初始化数据
        photoViews = new ImageView[6];
        // Six slots for each kind of view; index i in every array belongs to the same card.
        photoViews[0] = (ImageView) dialog.findViewById(R.id.iv_welcome_bg0);
        photoViews[1] = (ImageView) dialog.findViewById(R.id.iv_welcome_bg1);
        photoViews[2] = (ImageView) dialog.findViewById(R.id.iv_welcome_bg2);
        photoViews[3] = (ImageView) dialog.findViewById(R.id.iv_welcome_bg3);
        photoViews[4] = (ImageView) dialog.findViewById(R.id.iv_welcome_bg4);
        photoViews[5] = (ImageView) dialog.findViewById(R.id.iv_welcome_bg5);

        nameViews = new TextView[6];
        nameViews[0] = (TextView) dialog.findViewById(R.id.tv_welcome_name0);
        nameViews[1] = (TextView) dialog.findViewById(R.id.tv_welcome_name1);
        nameViews[2] = (TextView) dialog.findViewById(R.id.tv_welcome_name2);
        nameViews[3] = (TextView) dialog.findViewById(R.id.tv_welcome_name3);
        nameViews[4] = (TextView) dialog.findViewById(R.id.tv_welcome_name4);
        nameViews[5] = (TextView) dialog.findViewById(R.id.tv_welcome_name5);

        descViews = new TextView[6];
        descViews[0] = (TextView) dialog.findViewById(R.id.tv_welcome_des0);
        descViews[1] = (TextView) dialog.findViewById(R.id.tv_welcome_des1);
        descViews[2] = (TextView) dialog.findViewById(R.id.tv_welcome_des2);
        descViews[3] = (TextView) dialog.findViewById(R.id.tv_welcome_des3);
        descViews[4] = (TextView) dialog.findViewById(R.id.tv_welcome_des4);
        descViews[5] = (TextView) dialog.findViewById(R.id.tv_welcome_des5);
    }

    public void bindInfos(List<InfoEntity> infos) {
        // Shows the dialog on every call, but only the first call, while infos is still null,
        // binds data. Later calls keep the original list even when a new one is given.
        show();

        if (this.infos == null) {
            this.infos = infos;

            //绑定信息资料
            for (int i = 0; i < infos.size() && i < 6; i++) {
                // Stops at the list size or six. For example, 4 entities fill cards 0 to 3 and
                // leave cards 4 and 5 as laid out, while 9 entities fill six cards and ignore the
                // rest.
                InfoEntity info = infos.get(i);
                if (!TextUtils.isEmpty(info.getPortrait())) {
                    // Loads the portrait at 200x200 with a placeholder and no animation. An empty
                    // portrait leaves the view's layout image.
                    com.bumptech.glide.Glide.with(dialog.getContext()).load(info.getPortrait())
                            .placeholder(R.drawable.bg_default_photo).dontAnimate()
                            .override(200, 200).into(photoViews[i]);
                }

                if (!TextUtils.isEmpty(info.getName())) {
                    nameViews[i].setText(info.getName());
                } else {
                    // An empty name falls back to the entity id as the label.
                    nameViews[i].setText(info.getId());
                }

                // The age is the only text put in the description view; an empty age leaves it as
                // laid out.
                if (!TextUtils.isEmpty(info.getAge())) {
                    descViews[i].setText(info.getAge());
                }
            }
        }
    }


}
