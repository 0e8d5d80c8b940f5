// Stand-in for RongCloud IMKit's io.rong.photoview.PhotoView (not served): the view that shows a full-size photo.
// The app only inflates it and loads a picture into it, so a plain ImageView is all it needs.
package io.rong.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    /**
     * Unlike PhotoView, this view has no pinch or double-tap zoom.
     */
    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
