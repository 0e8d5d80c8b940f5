/*
 * A ViewPager whose swiping is off until setScrollable(true). While scrollable is false, both
 * touch methods return false, so gestures pass on to other views, and the one-argument
 * setCurrentItem jumps without animation.
 */
package making.mf.com.momo.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class BaseViewPager extends ViewPager {

    private boolean scrollable = false;

    public BaseViewPager(Context context) {
        super(context);
    }

    public BaseViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollable && super.onTouchEvent(ev);
    }

    @Override
    public void setCurrentItem(int item) {
        // Smooth scrolling follows the same flag; callers who want to choose use the two-argument
        // form.
        super.setCurrentItem(item, scrollable);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    public void setScrollable(boolean enable) {
        scrollable = enable;
    }
}
