/*
 * Base for the app's screen fragments. It adds or shows itself in a container with slide
 * animations and a back-stack entry. It sets up a title bar whose back arrow pops that stack or
 * finishes the activity, and it keeps one reusable progress dialog. Events reach the host through
 * a Handler supplied by setHandler, as messages whose what is the event's flag. The save-view
 * helpers need initTitleBar to have run with a non-null layout first, because that is where the
 * save view is looked up.
 */
package making.mf.com.momo.base;

import android.app.ProgressDialog;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import making.mf.com.build.core.QiniuUploader;
import making.mf.com.build.core.UserSession;
import making.mf.com.build.data.FragEvents;
import making.mf.com.momo.R;
import making.mf.com.momo.widget.PhotoPicker;

public class BaseFragment extends ImageFragment implements View.OnClickListener {

    protected UserSession accountManager;
    protected QiniuUploader uploader;
    protected PhotoPicker photoPicker;
    /**
     * Set by the host through setHandler; while it is null, sendEvent and sendEventWithText do
     * nothing.
     */
    protected Handler handler;

    private ProgressDialog progressDialog;
    protected boolean loggedIn = false;
    private TextView saveButton;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Shows this fragment if it is already added, otherwise adds it to containerId. Either way the
     * transaction goes on the back stack under tag, so a back press or goBack reverses it. A null
     * manager makes the call do nothing.
     */
    public void showFragment(FragmentManager fragmentManager, int containerId, String tag) {
        if (fragmentManager != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The first pair animates entering and exiting; the second pair runs in reverse when
            // the entry is popped.
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.anim_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
            if (isAdded()) {
                transaction.show(this);
            } else {
                transaction.add(containerId, this);
            }
            transaction.addToBackStack(tag);
            transaction.commit();
        }
    }

    protected void initTitleBar(View layout, String titleString) {
        // Each call also reloads accountManager and loggedIn from the session. A null layout skips
        // the view setup and leaves saveButton unset.
        accountManager = UserSession.getInstance();
        loggedIn = accountManager.isValidMember();
        if (null != layout) {
            layout.setOnClickListener(null);
            TextView titleView = (TextView) layout.findViewById(R.id.title_tv_0);
            titleView.setText(titleString);
            layout.findViewById(R.id.iv_common_back).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.iv_common_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
            saveButton = (TextView) layout.findViewById(R.id.tv_title_save);
        }
    }

    public void showProgress(String progress) {
        if (null == progressDialog) {
            // The first call creates an indeterminate, cancelable dialog. Later calls reuse it,
            // changing only the message and showing it again.
            progressDialog = ProgressDialog.show(getActivity(), null, progress, true, true);
        } else {
            progressDialog.setMessage(progress);
            progressDialog.show();
        }
    }

    /**
     * The event's flag becomes the message what; sendEventWithText also attaches data as the
     * message obj.
     */
    protected void sendEvent(FragEvents event) {
        if (handler != null) {
            handler.sendEmptyMessage(event.getFlag());
        }
    }

    protected void sendEventWithText(FragEvents event, String data) {
        if (handler != null) {
            handler.obtainMessage(event.getFlag(), data).sendToTarget();
        }
    }

    /**
     * Always false here; an override can return true.
     */
    public boolean shouldInterceptBack() {
        return false;
    }

    /**
     * Receives clicks on the save view registered by showSaveIcon and showSaveText, and does
     * nothing unless overridden.
     */
    @Override
    public void onClick(View v) {

    }

    protected void showSaveIcon() {
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(this);
        saveButton.setCompoundDrawables(null, null, null, null);
    }

    protected void showSaveText() {
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(this);
        saveButton.setText("");
    }

    /**
     * Pops the top back-stack entry when there is one, ignoring any exception from the pop. With
     * an empty stack it finishes the host activity instead.
     */
    protected void goBack() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            try {
                getFragmentManager().popBackStack();
            } catch (Exception e) {
            }
        } else {
            getActivity().finish();
        }
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
