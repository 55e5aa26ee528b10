/*
 * Zoomable Drawee view that keeps all of ZoomableDraweeView's behaviour except two hooks: the zoom
 * controller it builds is an AnimatedZoomableControllerSupport, and log output is tagged with this
 * class instead of the parent's. The four constructors only forward to the matching parent
 * constructors.
 */
package com.facebook.samples.zoomable;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.generic.GenericDraweeHierarchy;

public class ZoomableDraweeViewSupport extends ZoomableDraweeView {

    /**
     * The tag is a Class object, handed back through getLogTag so logging names this subclass.
     */
    private static final Class<?> LOG_TAG = ZoomableDraweeViewSupport.class;

    public ZoomableDraweeViewSupport(Context context) {
        super(context);
    }

    public ZoomableDraweeViewSupport(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public ZoomableDraweeViewSupport(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
    }

    public ZoomableDraweeViewSupport(Context context, GenericDraweeHierarchy hierarchy) {
       super(context,hierarchy);
    }

    /**
     * Overrides the parent's controller factory hook; returning the animated variant is the only
     * change to zoom handling.
     */
    @Override
    protected ZoomableController createZoomableController() {
        return AnimatedZoomableControllerSupport.newInstance();
    }

    @Override
    protected Class<?> getLogTag() {
        return LOG_TAG;
    }
}
