/*
 * Shows recommended users one page at a time in a ViewPager and lets the user send each of them
 * one of three question texts. initTitleBar, which onCreateView calls, builds the pager and
 * adapter and starts loadRecommend. Its result is posted to the handler as message 0, which passes
 * the list to GuidePagerAdapter. Swipes are blocked, so pages change only through onClick. That
 * method sends the tapped text to the user on the current page, then moves to the next page, or
 * finishes the activity after the last one.
 */
package making.mf.com.momo.fragment.feed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.message.TextMessage;

import java.util.ArrayList;

import making.mf.com.build.core.ImManager;
import making.mf.com.build.data.entity.UserEntity;
import making.mf.com.build.data.struct.GuideResult;
import making.mf.com.build.net.NetworkClient;
import making.mf.com.build.net.ResultCallback;
import making.mf.com.momo.R;
import making.mf.com.momo.adapter.GuidePagerAdapter;
import making.mf.com.momo.base.BaseFragment;

public class GuideFragment extends BaseFragment {
    private ViewPager pager;
    private GuidePagerAdapter adapter;
    private ImManager chatManager;
    /**
     * Message 0 carries the recommended user list. A null list leaves the adapter unchanged.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (msg.obj != null) {
                        adapter.setUsers((ArrayList<UserEntity>) msg.obj);
                    }
                    break;
            }
        }
    };

    @Override
    protected void initTitleBar(View rootView, String title) {
        super.initTitleBar(rootView, title);
        // Besides hiding the back button, this override does all of the screen's setup, so it must
        // run after the layout is inflated.
        rootView.findViewById(R.id.iv_common_back).setVisibility(View.GONE);
        chatManager = ImManager.getInstance();
        pager = (ViewPager) rootView.findViewById(R.id.vp_guide_question);
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch stops the pager from swiping. The only way to move is
                // setCurrentItem in onClick.
                return true;
            }
        });
        pager.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                return true;
            }
        });
        adapter = new GuidePagerAdapter(getActivity(), this);
        pager.setAdapter(adapter);
        loadRecommend();
    }

    /**
     * Only an OK result reaches the adapter, and no failure handler is supplied.
     */
    public void loadRecommend() {
        NetworkClient.getAuthorized("https://app.example/api/v1/user/recommend",
                new ResultCallback<GuideResult>() {
            @Override
            public void onSuccess(GuideResult result) {
                if (result.isRequestOk()) {
                    if (handler != null) {
                        handler.obtainMessage(0, result.getList()).sendToTarget();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_guide_q0:
            case R.id.tv_guide_q1:
            case R.id.tv_guide_q2: {
                //send meg q
                int position = pager.getCurrentItem();
                UserEntity recipient = adapter.getUser(position);
                if (recipient != null) {
                    // The message text is the label of the tapped question view. The sender's
                    // message user is set as its user info, and extra JSON is built from the
                    // recipient's message user.
                    TextMessage textMessage = TextMessage.obtain(((TextView) v).getText().toString());
                    textMessage.setUserInfo(accountManager.getUser().getMsgUser());
                    textMessage.setExtra(chatManager.getExtraJson(recipient.getMsgUser()));
                    chatManager.sendMessage(recipient.getId(), textMessage);
                }
                // The pager advances even when no user was found for the current page.
                if (position + 1 < adapter.getCount()) {
                    pager.setCurrentItem(position + 1);
                } else {
                    getActivity().finish();
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_user_guide, null);
        initTitleBar(root, "缘分推荐");
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
