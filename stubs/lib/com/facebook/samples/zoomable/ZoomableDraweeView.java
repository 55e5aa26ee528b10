// Stand-in for ZoomableDraweeView of Fresco's "zoomable" sample (com.facebook.samples.zoomable, not published on
// Maven Central): a Fresco SimpleDraweeView showing one image that a tap listener (DoubleTapGestureListener) can zoom.
// The sample's pinch-zoom controller is left out: here the zoom is the view's own scale, toggled by the listener.
package com.facebook.samples.zoomable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

public class ZoomableDraweeView extends SimpleDraweeView {
    private GestureDetector mTapDetector;
    private boolean mAllowTouchInterceptionWhileZoomed = true;
    private boolean mLongpressEnabled = true;

    public ZoomableDraweeView(Context context) {
        super(context);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ZoomableDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    /** Whether a parent (a pager) may take over touches while the image is zoomed in. */
    public void setAllowTouchInterceptionWhileZoomed(boolean allow) {
        mAllowTouchInterceptionWhileZoomed = allow;
    }

    public void setIsLongpressEnabled(boolean enabled) {
        mLongpressEnabled = enabled;
        if (mTapDetector != null) {
            mTapDetector.setIsLongpressEnabled(enabled);
        }
    }

    public void setTapListener(GestureDetector.SimpleOnGestureListener listener) {
        mTapDetector = new GestureDetector(getContext(), listener);
        mTapDetector.setOnDoubleTapListener(listener);
        mTapDetector.setIsLongpressEnabled(mLongpressEnabled);
    }

    public boolean isZoomed() {
        return getScaleX() > 1f;
    }

    /** Zooms to the given scale around the point (view coordinates); 1 shows the whole image. */
    public void zoomTo(float scale, float x, float y) {
        setPivotX(x);
        setPivotY(y);
        setScaleX(scale);
        setScaleY(scale);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTapDetector != null && mTapDetector.onTouchEvent(event)) {
            return true;
        }
        if (isZoomed() && !mAllowTouchInterceptionWhileZoomed && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(event);
    }
}
