// Stand-in for Fresco's sample "zoomable" library (com.facebook.samples.zoomable, not served from Maven Central):
// a DraweeView whose image can be zoomed and panned through its ZoomableController; taps go to a tap listener.
package com.facebook.samples.zoomable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.DraweeView;

public class ZoomableDraweeView extends DraweeView<GenericDraweeHierarchy> {
    private final ZoomableController zoomableController;
    private final GestureDetector gestureDetector;
    private final GestureDetector.SimpleOnGestureListener tapListenerWrapper = new GestureDetector.SimpleOnGestureListener() {
        @Override public boolean onSingleTapConfirmed(MotionEvent e) { return tapListener != null && tapListener.onSingleTapConfirmed(e); }
        @Override public boolean onDoubleTap(MotionEvent e) { return tapListener != null && tapListener.onDoubleTap(e); }
        @Override public boolean onDoubleTapEvent(MotionEvent e) { return tapListener != null && tapListener.onDoubleTapEvent(e); }
        @Override public void onLongPress(MotionEvent e) { if (tapListener != null) tapListener.onLongPress(e); }
    };
    private GestureDetector.SimpleOnGestureListener tapListener;
    private boolean allowTouchInterceptionWhileZoomed = true;

    public ZoomableDraweeView(Context context) { this(context, (AttributeSet) null); }
    public ZoomableDraweeView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public ZoomableDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHierarchy(new GenericDraweeHierarchyBuilder(context.getResources()).build());
        zoomableController = createZoomableController();
        gestureDetector = new GestureDetector(context, tapListenerWrapper);
        init();
    }
    public ZoomableDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context);
        setHierarchy(hierarchy);
        zoomableController = createZoomableController();
        gestureDetector = new GestureDetector(context, tapListenerWrapper);
        init();
    }

    /**
     * The controller is enabled from construction here, while the library's view enables it only
     * once the final image is set and disables it again on release.
     */
    private void init() {
        zoomableController.setListener(this::invalidate);
    }

    protected ZoomableController createZoomableController() { return AnimatedZoomableControllerSupport.newInstance(); }
    protected Class<?> getLogTag() { return ZoomableDraweeView.class; }

    public ZoomableController getZoomableController() { return zoomableController; }
    public void setAllowTouchInterceptionWhileZoomed(boolean allow) { allowTouchInterceptionWhileZoomed = allow; }
    public void setIsLongpressEnabled(boolean enabled) { gestureDetector.setIsLongpressEnabled(enabled); }
    public void setTapListener(GestureDetector.SimpleOnGestureListener listener) { tapListener = listener; }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        RectF bounds = new RectF(0, 0, getWidth(), getHeight());
        zoomableController.setViewBounds(bounds);
        // The image bounds are set to the whole view here, while the library takes them from the
        // hierarchy's actual image bounds.
        zoomableController.setImageBounds(bounds);
    }

    @Override protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        canvas.concat(zoomableController.getTransform());
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) return true;
        boolean handled = zoomableController.onTouchEvent(event);
        if (handled && !allowTouchInterceptionWhileZoomed && zoomableController.getScaleFactor() > 1f && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return handled || super.onTouchEvent(event);
    }
}
