// Stand-in for Fresco's sample "zoomable" library (com.facebook.samples.zoomable, not served from Maven Central):
// the zoom state of a ZoomableDraweeView as a transform matrix, with only the members the app's views use.
package com.facebook.samples.zoomable;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

public interface ZoomableController {
    void setEnabled(boolean enabled);
    boolean isEnabled();
    float getScaleFactor();
    boolean isIdentity();
    Matrix getTransform();
    void setImageBounds(RectF imageBounds);
    void setViewBounds(RectF viewBounds);
    boolean onTouchEvent(MotionEvent event);
    PointF mapViewToImage(PointF viewPoint);
    void zoomToPoint(float scale, PointF imagePoint, PointF viewPoint);
    void setListener(Runnable onTransformChanged);
}
