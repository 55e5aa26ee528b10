// Stand-in for DoubleTapGestureListener of Fresco's "zoomable" sample (com.facebook.samples.zoomable, not published on
// Maven Central): a double tap zooms the ZoomableDraweeView in (2x around the tap), a second double tap zooms it out.
package com.facebook.samples.zoomable;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {
    private static final float ZOOMED_SCALE = 2f;
    private final ZoomableDraweeView mDraweeView;

    public DoubleTapGestureListener(ZoomableDraweeView zoomableDraweeView) {
        mDraweeView = zoomableDraweeView;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (mDraweeView.isZoomed()) {
            mDraweeView.zoomTo(1f, e.getX(), e.getY());
        } else {
            mDraweeView.zoomTo(ZOOMED_SCALE, e.getX(), e.getY());
        }
        return true;
    }
}
