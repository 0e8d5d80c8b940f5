/*
 * ScrollView that stretches a header image when the user pulls past the top and springs it back on
 * release. Overscroll deltas in overScrollBy grow or shrink the image's layout height, and
 * onScrollChanged trims it as the content scrolls up. ACTION_UP starts a ZoomAnimation back to
 * defaultHeight. setZoomImageView must be called before any scroll or touch reaches the view,
 * because all three overrides use that image.
 */
package making.mf.com.momo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ScrollView;

import making.mf.com.momo.R;

public class ScrollHeadView extends ScrollView{
    private ImageView zoomImageView;
    private int defaultHeight;

    /**
     * Animates the image height linearly from its height at construction to toHeight. With start
     * 800 and target 500 the delta is 300, so the height is 650 halfway through.
     */
    public class ZoomAnimation extends Animation{
        private ImageView imageView;
        private int targetHeight;
        private int startHeight;
        private int heightDelta;

        public ZoomAnimation(ImageView imageView, int toHeight) {
            this.imageView = imageView;
            this.targetHeight = toHeight;
            this.startHeight = imageView.getHeight();
            this.heightDelta = startHeight - targetHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            imageView.getLayoutParams().height = (int) (startHeight - heightDelta * interpolatedTime);
            imageView.requestLayout();
            super.applyTransformation(interpolatedTime, t);
        }
    }

    public ScrollHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Resting height of the header, read once from a dimension resource; the image shrinks
        // back to it on release.
        defaultHeight = context.getResources().getDimensionPixelSize(R.dimen.size_default_height);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        View child = (View) zoomImageView.getParent();
        int top = child.getTop();
        // Runs only while the image's parent sits above the viewport and the image is still taller
        // than its resting height. Adding the negative top shrinks the image by the hidden amount,
        // and the parent is laid out again at top 0.
        if (top<0 && zoomImageView.getHeight()> defaultHeight){
            zoomImageView.getLayoutParams().height =  top + zoomImageView.getHeight();
            int cl = 0, ct = 0, cr = 0, cb = 0;
            cl = child.getLeft();
            ct = 0;
            cr = child.getRight();
            cb = child.getHeight();
            child.layout(cl,ct,cr,cb);
            zoomImageView.requestLayout();
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // 手指抬起时，头部图片动画恢复到默认高度
        if (ev.getAction() == MotionEvent.ACTION_UP){
            ZoomAnimation zoomAnimation = new ZoomAnimation(zoomImageView,defaultHeight);
            zoomAnimation.setDuration(300);
            zoomImageView.startAnimation(zoomAnimation);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // 越界滚动时按滚动距离改变头部图片高度
        if (deltaY<0){
            // A negative deltaY means pulling down past the top, so the image grows by that
            // distance: height 500 with deltaY -20 becomes 520. Positive deltas shrink it only
            // while it is above its resting height.
            zoomImageView.getLayoutParams().height = zoomImageView.getHeight() - deltaY;
            zoomImageView.requestLayout();
        } else if (zoomImageView.getHeight() > defaultHeight){
            zoomImageView.getLayoutParams().height = zoomImageView.getHeight() - deltaY;
            zoomImageView.requestLayout();
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    public void setZoomImageView(ImageView zoomImageView) {
        this.zoomImageView = zoomImageView;
    }
}
