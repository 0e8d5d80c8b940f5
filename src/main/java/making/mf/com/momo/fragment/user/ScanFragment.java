package making.mf.com.momo.fragment.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;

import io.rong.photoview.PhotoView;

import making.mf.com.momo.R;
import making.mf.com.momo.base.BaseFragment;

/**
 * Full-screen zoomable view of one photo. setPhotoUrl must be called before onCreateView, because
 * the image is loaded only there; the address is kept in the saved state for a recreated fragment.
 */
public class ScanFragment extends BaseFragment {

    private PhotoView photoView;

    private String photoUrl;

    @Override
    protected void initTitleBar(View rootView, String title) {
        rootView.findViewById(R.id.iv_scan_back).setOnClickListener(this);
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_scan_back:
                // Back pops this fragment when it was added to the back stack; otherwise it is the
                // activity's only content and the activity closes.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                } else {
                    getActivity().finish();
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photoUrl", photoUrl);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment the system recreates gets no setPhotoUrl call; its address comes back from
        // the saved state.
        if (savedInstanceState != null) {
            photoUrl = savedInstanceState.getString("photoUrl");
        }
        View rootView = inflater.inflate(R.layout.activity_user_scan, null);
        initTitleBar(rootView, "");
        photoView = (PhotoView) rootView.findViewById(R.id.pv_info_scan);
        if (!TextUtils.isEmpty(photoUrl)) {
            Glide.with(getActivity()).load(photoUrl).into(photoView);
        }
        return rootView;
    }
}
