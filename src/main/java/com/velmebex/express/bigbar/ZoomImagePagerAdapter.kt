/*
 * Pages through images in zoomable Fresco views and keeps its own copy of the image list, which
 * setData refreshes. instantiateItem inflates one zoomable view per page, builds a URI from the
 * item's path, attaches a Fresco controller and adds the view to the container. A path starting
 * with "http" is parsed as a link, and any other path is treated as a file path. destroyItem drops
 * the controller and removes the view. Because getItemPosition returns POSITION_NONE, the pager
 * rebuilds every page whenever the data set changes.
 */
package com.velmebex.express.bigbar

import android.app.Activity
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.samples.zoomable.DoubleTapGestureListener
import com.facebook.samples.zoomable.ZoomableDraweeView
import com.velmebex.express.courier.R
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.adapter.ImagePageAdapter
import java.io.File
import java.util.ArrayList

class ZoomImagePagerAdapter(activity: Activity, images: ArrayList<ImageItem>) :
    ImagePageAdapter(activity, images) {

    private val images = ArrayList<ImageItem>()
    private val allowTouchWhileZoomed: Boolean

    init {
        this.images.addAll(images)
        allowTouchWhileZoomed = true
    }

    /**
     * Clearing the controller first lets Fresco release the page's image before its view leaves
     * the container.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        (`object` as? FrameLayout)?.let {
            val drawee = it.getChildAt(0) as ZoomableDraweeView
            drawee.controller = null
        }
        (`object` as? View)?.let { container.removeView(it) }
    }

    override fun getCount(): Int {
        return images.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        var inflater = LayoutInflater.from(container.context)
        val v = inflater.inflate(R.layout.zoomable_image, container, false)
        val draweeView = v.findViewById<ZoomableDraweeView>(R.id.zoomableView)
        draweeView.setAllowTouchInterceptionWhileZoomed(allowTouchWhileZoomed)
        draweeView.setIsLongpressEnabled(false)
        draweeView.setTapListener(DoubleTapGestureListener(draweeView))
        var uri: Uri? = null
        val string = images[position] as? String
        val image = images[position] as? ImageItem
        if (!TextUtils.isEmpty(string)) {
            if (string!!.startsWith("http")) {
                uri = Uri.parse(string)
            } else {
                uri = Uri.fromFile(File(string))
            }
        } else if (image != null) {
            if (image.path!!.startsWith("http")) {
                uri = Uri.parse(image.path)
            } else {
                uri = Uri.fromFile(File(image.path!!))
            }
        }
        if (uri != null) {
            val controller = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setCallerContext("FlashKit-DisplayPagerAdapter").build()
            draweeView.controller = controller
        } else {
            // With no URI, no view is added, and the returned placeholder matches no view in
            // isViewFromObject.
            return Any()
        }
        container.addView(v)
        return v
    }

    override fun setData(newData: ArrayList<ImageItem>?) {
        super.setData(newData)
        // A null list keeps the current images; a non-null list replaces them.
        if (newData != null) {
            images.clear()
            images.addAll(newData)
        }
    }

    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }
}
