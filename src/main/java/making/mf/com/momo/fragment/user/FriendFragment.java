package making.mf.com.momo.fragment.user;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import making.mf.com.build.data.struct.PhotoResult;
import making.mf.com.build.net.NetworkClient;
import making.mf.com.build.net.ResultCallback;
import making.mf.com.momo.R;
import making.mf.com.momo.acts.PhotoActivity;
import making.mf.com.momo.base.BaseFragment;

/**
 * 我的动态：the signed-in user's own posts, newest as the server lists them. A tap opens the
 * photo full screen.
 */
public class FriendFragment extends BaseFragment {

    private ArrayList<String> photoUrls = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private View emptyView;

    /**
     * There is no onFailure, so a failed request leaves the list and the empty view unchanged.
     */
    private void loadPosts() {
        NetworkClient.getAuthorized("https://service.example/api/v1/topic/user/list/" + accountManager.getUserId(),
                new ResultCallback<PhotoResult>() {
                    @Override
                    public void onSuccess(PhotoResult result) {
                        // isAdded avoids touching views after the fragment has left its activity.
                        if (isAdded() && result.isRequestOk() && result.getPhotos() != null) {
                            // Replaces the list instead of appending, so reloading shows no
                            // duplicates.
                            photoUrls.clear();
                            photoUrls.addAll(result.getPhotos());
                            adapter.notifyDataSetChanged();
                            // Hidden even when the server returns an empty list. Nothing here
                            // shows it again.
                            emptyView.setVisibility(View.GONE);
                        }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_friend, null);
        initTitleBar(root, "我的动态");
        emptyView = root.findViewById(R.id.tv_friend_empty);
        // Every row is 240dp tall, converted to pixels.
        final int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getResources().getDisplayMetrics());
        // Resource 0 because getView builds each ImageView itself.
        adapter = new ArrayAdapter<String>(getActivity(), 0, photoUrls) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused, and only the image is reloaded.
                ImageView view = (ImageView) convertView;
                if (view == null) {
                    view = new ImageView(getActivity());
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                }
                loadImage(getItem(position), R.drawable.bg_default_photo, 0, view);
                return view;
            }
        };
        ListView listView = (ListView) root.findViewById(R.id.lv_friend_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes photoUrls directly because the list has no header rows.
                PhotoActivity.start(getActivity(), photoUrls.get(position));
            }
        });
        // Runs again each time the view is created.
        loadPosts();
        return root;
    }
}
