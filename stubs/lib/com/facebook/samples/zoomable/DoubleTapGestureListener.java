// Stand-in for Fresco's sample "zoomable" library (com.facebook.samples.zoomable, not served from Maven Central):
// double tap zooms a ZoomableDraweeView in to 2x around the tapped point, or back out to 1x.
package com.facebook.samples.zoomable;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final ZoomableDraweeView draweeView;

    public DoubleTapGestureListener(ZoomableDraweeView draweeView) { this.draweeView = draweeView; }

    @Override public boolean onDoubleTap(MotionEvent e) {
        ZoomableController zc = draweeView.getZoomableController();
        PointF viewPoint = new PointF(e.getX(), e.getY());
        PointF imagePoint = zc.mapViewToImage(viewPoint);
        zc.zoomToPoint(zc.getScaleFactor() < 1.5f ? 2f : 1f, imagePoint, viewPoint);
        return true;
    }
}
