/*
 * Chat input bar view that switches among the text field with the system soft keyboard, a
 * hold-to-record voice button, a paged emoji grid and a photo/picture media panel. initView
 * inflates the layout, looks up every child and wires the listeners, then builds the emoji pages.
 * All later behaviour runs from click, touch, text-change and page-change callbacks that share the
 * same view fields. Sending text, finished recordings, media picks and the permission checks all
 * go through the ActionListener from setActionListener. Opening a panel hides the soft keyboard
 * first and shows the panel 200 ms later.
 */
package making.mf.com.momo.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import making.mf.com.momo.R;
import making.mf.com.widget.util.DensityUtil;
import making.mf.com.widget.util.EmojiData;
import making.mf.com.widget.util.EmojiGridAdapter;
import making.mf.com.widget.util.EmojiPagerAdapter;
import making.mf.com.widget.util.EmojiSpanUtil;

/**
 * One instance is the click listener for all six icons and the item listener for every emoji grid;
 * it tells them apart by view id or by adapter type.
 */
public class KeyBoard extends FrameLayout implements View.OnClickListener, AdapterView.OnItemClickListener {
    //----------------------------------------控件------------------------------------------------
    private EditText editText;
    private AudioRecorderButton voiceButton;
    private ImageView voiceIcon;
    private ImageView emojiIcon;
    private ImageView sendIcon;
    private ImageView mediaIcon;
    
    private ImageView photoIcon;
    private ImageView picIcon;
    private ViewPager emojiPager;
    private View mediaLayout;
    private View emojiLayout;
    /**
     * The three page indicator dots, taken from the first three children of the dots layout;
     * onPageSelected marks the one matching the current page.
     */
    private View[] dots;

    //--------------------------------------------------------------------------------------------

    private EmojiPagerAdapter pagerAdapter;

    /**
     * Fetched at the end of initView; showInput and hideInput depend on it.
     */
    private InputMethodManager inputMethodManager;

    /**
     * May be null. Every use checks it first, so the actions that need it do nothing until
     * setActionListener is called.
     */
    private ActionListener actionListener;

    public KeyBoard(Context context) {
        super(context);
        initView();
    }

    public KeyBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public KeyBoard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public KeyBoard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Builds one emoji page: a 7-column grid whose outer padding and row and column gaps all equal
     * padding, sized pagerWidth by pagerHeight so it fills the pager. itemWidth is passed to the
     * adapter so that cells match the width computed in initEmojiPager. Item clicks come back to
     * onItemClick.
     */
    private GridView createGridView(List<String> emojiList, int pagerWidth, final int padding, int itemWidth, int pagerHeight) {
        GridView gridView = new GridView(getContext());
        gridView.setBackgroundColor(getResources().getColor(R.color.main_layout_color));
        //设置点击单个item时背景色为透明
        gridView.setSelector(android.R.color.transparent);
        //设置gridView有7列
        gridView.setNumColumns(7);

        //设置gridView间隔都为padding
        gridView.setPadding(padding, padding, padding, padding);
        gridView.setHorizontalSpacing(padding);
        gridView.setVerticalSpacing(padding);

        //params记录gridView宽度和高度
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(pagerWidth, pagerHeight);
        gridView.setLayoutParams(params);

        gridView.setAdapter(new EmojiGridAdapter(getContext(), emojiList, itemWidth));
        gridView.setOnItemClickListener(this);
        return gridView;
    }

    /**
     * Called from every constructor. The view lookups must come before initEmojiPager, which uses
     * emojiPager and dots. The inflated layout must supply every id used here, and the dots layout
     * needs at least three children.
     */
    private void initView() {
        //背景调成红色
        setBackgroundColor(Color.RED);

        //inflate视图，layout_chat_keyboard布局文件作为子布局
        LayoutInflater.from(getContext()).inflate(R.layout.layout_chat_keyboard, this);
        editText = (EditText) findViewById(R.id.et_keyboard_content);

        //键盘上内容改变
        editText.addTextChangedListener(new TextWatcher() {
            //改变前
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            //改变时
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            //改变完
            @Override
            public void afterTextChanged(Editable s) {
                // This also fires on programmatic setText. Sending, which clears the text, and
                // emoji insertion therefore update the icons too.
                if (s.length() > 0) {
                    //若改变后内容长度大于0，让发送可见，媒体隐藏
                    sendIcon.setVisibility(View.VISIBLE);
                    mediaIcon.setVisibility(View.GONE);
                } else {
                    //若改变后内容长度等于0，让发送隐藏，媒体图标与语音图标可见性一致
                    sendIcon.setVisibility(View.GONE);
                    // Copying voiceIcon's visibility keeps the media icon hidden when the text is
                    // cleared after hideVoiceAndMedia.
                    mediaIcon.setVisibility(voiceIcon.getVisibility());
                }
            }
        });

        editText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //触摸时隐藏emoji和media布局
                emojiLayout.setVisibility(View.GONE);
                emojiIcon.setSelected(false);
                mediaLayout.setVisibility(View.GONE);
                // Returning false lets the EditText still handle the touch, so it gains focus and
                // places the cursor as usual.
                return false;
            }
        });

        voiceButton = (AudioRecorderButton) findViewById(R.id.ab_keyboard_voice);
        // A finished recording goes straight to the listener if one is set; otherwise it is
        // dropped.
        voiceButton.setAudioFinishRecorderListener(new AudioRecorderButton.AudioFinishRecorderListener() {
            @Override
            public void onFinish(float second, String filePath) {
                if (actionListener != null) {
                    actionListener.onRecordFinished(second, filePath);
                }
            }
        });
        voiceIcon = (ImageView) findViewById(R.id.iv_keyboard_voice);
        voiceIcon.setOnClickListener(this);
        emojiIcon = (ImageView) findViewById(R.id.iv_keyboard_emoji);
        emojiIcon.setOnClickListener(this);
        sendIcon = (ImageView) findViewById(R.id.iv_keyboard_send);
        sendIcon.setOnClickListener(this);
        mediaIcon = (ImageView) findViewById(R.id.iv_keyboard_media);
        mediaIcon.setOnClickListener(this);

        photoIcon = (ImageView) findViewById(R.id.iv_keyboard_photo);
        photoIcon.setOnClickListener(this);
        picIcon = (ImageView) findViewById(R.id.iv_keyboard_pic);
        picIcon.setOnClickListener(this);
        emojiPager = (ViewPager) findViewById(R.id.vp_keyboard_emoji);

        mediaLayout = findViewById(R.id.ll_keyboard_media);
        emojiLayout = findViewById(R.id.rl_keyboard_emoji);
        LinearLayout dotsLayout = (LinearLayout) findViewById(R.id.ll_keyboard_dots);
        dots = new View[3];
        dots[0] = dotsLayout.getChildAt(0);
        // The first dot starts selected to match the pager's initial page 0.
        dots[0].setSelected(true);
        dots[1] = dotsLayout.getChildAt(1);
        dots[2] = dotsLayout.getChildAt(2);

        initEmojiPager();
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * The context must be an Activity, because it is cast to one to read the screen width.
     * Example: a 1080 px screen with 8 dp = 24 px gives itemWidth = (1080 - 192) / 7 = 126
     * (integer division) and pagerHeight = 126 * 3 + 24 * 4 = 474.
     */
    private void initEmojiPager() {
        //参数1：pagerWidth
        //屏幕宽度
        int screenWidth = DensityUtil.getScreenWidth((Activity) getContext());
        //参数2:padding
        int padding = DensityUtil.dip2px(getContext(), 8.0F);
        //参数3:itemWidth
        //一行7个表情，加上两头和中间的分割线共8个padding
        int itemWidth = (screenWidth - padding * 8) / 7;
        //页面view高度：4 * padding + 3 * item的宽度
        int pagerHeight = itemWidth * 3 + padding * 4;

        //一页展示20个表情，最后一个为删除按钮
        List<GridView> gridViewList = new ArrayList<>();
        List<String> emojiList = new ArrayList<>();
        
        // Keys are cut into pages of 20, so 45 keys give pages of 20, 20 and 5. Page contents
        // follow the key set's iteration order.
        for(String key :EmojiData.emojiMap.keySet()){
            emojiList.add(key);
            if (emojiList.size()==20){
                //创建gridview，作为当前页面 创建完，返回完整的表情gridview
                GridView gridView = createGridView(emojiList,screenWidth,padding,itemWidth,pagerHeight);
                gridViewList.add(gridView);
                //生成完，作为新的emojilist，进入下一次循环
                emojiList = new ArrayList<>();
            }
        }

        //最后一页可能不到20个表情
        if (emojiList.size()>0){
            gridViewList.add(createGridView(emojiList,screenWidth,padding,itemWidth,pagerHeight));
        }

        //实例化适配器对象，设置为emojiPager的适配器
        pagerAdapter = new EmojiPagerAdapter(gridViewList);
        emojiPager.setAdapter(pagerAdapter);

        //设置表情emojiPager的width和height
        ViewGroup.LayoutParams params = emojiPager.getLayoutParams();
        // The pager's existing layout params object is changed in place to the screen width and
        // the same height as each page.
        params.width = screenWidth;
        params.height = pagerHeight;

        //监听viewpager页面切换，更新指示点
        emojiPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Selects the dot whose index equals the new page and clears the others.
                for(int i=0; i<3; i++){
                    dots[i].setSelected(i==position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    //显示输入
    public void showInput(){
        //输入框获取焦点再显示输入法
        editText.requestFocus();
        // Focus is requested first because the soft keyboard attaches to the focused text field.
        inputMethodManager.showSoftInput(editText, 0);
    }
    //隐藏输入
    public  void hideInput(){
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(),0);
    }

    public void stopVoiceRecord(){
        voiceButton.reset();
    }

    /**
     * Hides both entry points. Nothing in this class makes voiceIcon visible again, and mediaIcon
     * only copies its visibility.
     */
    public void hideVoiceAndMedia(){
        voiceIcon.setVisibility(View.GONE);
        mediaIcon.setVisibility(GONE);
    }

    /**
     * Closes at most one panel per call, checking media before emoji. Returns true when it closed
     * one, so the caller can consume the back press, and false when neither panel is open.
     */
    public boolean handleBackPressed(){
        if(mediaLayout.getVisibility() ==View.VISIBLE){
            mediaLayout.setVisibility(View.GONE);
            return true;
        } else if(emojiLayout.getVisibility()==View.VISIBLE) {
            emojiLayout.setVisibility(View.GONE);
            emojiIcon.setSelected(false);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_keyboard_voice:
                //先通过回调判断当前是否可用以及有没有音频权限
                if(actionListener == null || !actionListener.canUseVoice() || !actionListener.hasAudioPermission()){
                }  else {
                    // Toggles between the voice button and the text field. Switching to voice also
                    // dismisses the soft keyboard and closes both panels, so only the record
                    // button shows.
                    if(voiceButton.getVisibility() ==View.VISIBLE) {
                        //如果语音按钮是可见状态，隐藏掉，显示输入框
                        voiceButton.setVisibility(View.GONE);
                        editText.setVisibility(View.VISIBLE);
                    } else {
                        //如果语音按钮不可见状态，隐藏输入框，显示语音按钮
                        hideInput();
                        voiceButton.setVisibility(View.VISIBLE);
                        editText.setVisibility(View.GONE);
                        emojiLayout.setVisibility(View.GONE);
                        emojiIcon.setSelected(false);
                        mediaLayout.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.iv_keyboard_emoji:
                //如果emoji布局可见，隐藏该布局，显示输入框
                if(emojiLayout.getVisibility() == View.VISIBLE){
                    emojiLayout.setVisibility(View.GONE);
                    emojiIcon.setSelected(false);
                    voiceButton.setVisibility(View.GONE);
                    editText.setVisibility(View.VISIBLE);
                    // Delayed so the text field is visible again before it requests focus and asks
                    // for the soft keyboard.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showInput();
                        }
                    },200);
                } else {
                    //如果emoji布局不可见，隐藏软键盘，显示表情布局
                    hideInput();
                    // The icon is selected at once, while the panel itself appears after the
                    // delay.
                    emojiIcon.setSelected(true);
                    //小延时，确保软键盘消失了
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mediaLayout.setVisibility(View.GONE);
                            voiceButton.setVisibility(View.GONE);
                            editText.setVisibility(View.VISIBLE);
                            emojiLayout.setVisibility(View.VISIBLE);
                        }
                    },200);
                }
                break;
            case R.id.iv_keyboard_send:
                // Empty text is never sent. Clearing the field afterwards triggers
                // afterTextChanged, which hides the send icon again.
                if (actionListener != null && editText.getText().length() > 0){
                    actionListener.onSendText(editText.getText().toString());
                    editText.setText("");
                }
                break;
            case R.id.iv_keyboard_media:
                // Opening the media panel requires a listener, and both canUseVoice and
                // hasMediaPermission must return true; otherwise the click is ignored.
                if (actionListener == null || !actionListener.canUseVoice() || !actionListener.hasMediaPermission()){
                }else {
                    hideInput();
                    emojiIcon.setSelected(false);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            emojiLayout.setVisibility(View.GONE);
                            voiceButton.setVisibility(View.GONE);
                            editText.setVisibility(View.VISIBLE);
                            mediaLayout.setVisibility(View.VISIBLE);
                        }
                    },200);
                }
                break;
            case R.id.iv_keyboard_photo:
                if (actionListener != null){
                    // Type 0 is reported for the photo icon and type 1 for the picture icon below.
                    actionListener.onMediaSelected(0);
                }
                break;
            case R.id.iv_keyboard_pic:
                if (actionListener != null){
                    actionListener.onMediaSelected(1);
                }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter adapter = parent.getAdapter();
        //只处理表情gridview的点击
        if (adapter instanceof EmojiGridAdapter){
            EmojiGridAdapter emojiGridAdapter = (EmojiGridAdapter)adapter;
            //点击最后一个删除按键，删除一个字符
            if (position == emojiGridAdapter.getCount()-1){
                editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DEL));
            } else {
                String emojiName = emojiGridAdapter.getEmojiName(position);
                // The emoji name is spliced into the plain text at the cursor, and the whole text
                // is then replaced with a spanned version. Because setText moves the cursor, it is
                // restored just after the inserted name: with the cursor at 2 and a 6-character
                // name, it ends at 8.
                int index = editText.getSelectionStart();
                StringBuilder stringBuilder = new StringBuilder(editText.getText().toString());

                stringBuilder.insert(index,emojiName);
                //为stringBuilder加span
                editText.setText(EmojiSpanUtil.addEmojiSpans(getContext(),(int)editText.getTextSize(),stringBuilder.toString()));
                editText.setSelection(index + emojiName.length());
            }
        }
    }

    /**
     * Replaces any previous listener. Passing null turns off every listener-driven action.
     */
    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Callbacks and checks supplied by the host. The three boolean methods gate the voice and
     * media panels; the other three receive results.
     */
    public interface ActionListener{
        boolean hasMediaPermission();

        boolean canUseVoice();

        boolean hasAudioPermission();

        void onRecordFinished(float second , String filePath);

        void onSendText(String content);

        void onMediaSelected(int type);
    }
}
