/*
 * Shows a grid of picked images in a RecyclerView, with an optional trailing "add" cell. setImages
 * copies the list and appends an empty ImageItem as that cell, recording it in added, unless the
 * grid is display-only or already holds maxImgCount items. images strips that cell off again. Each
 * view holder reports the add cell as AdapterView.INVALID_POSITION, so the click listener can tell
 * "add" from a real image. setMaxImgCount and setIsDisplay only take effect at the next setImages
 * call.
 */
package com.velmebex.express.delivery

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.velmebex.core.app.AppContext
import com.velmebex.express.courier.R
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem

internal class ImageGridAdapter : RecyclerView.Adapter<ImageGridAdapter.ImageViewHolder>() {
    private var mData: MutableList<ImageItem>? = null
    private var listener: OnItemClickListener? = null
    private var added = false
    private var maxImgCount = 9
    private var displayOnly = false
    /**
     * Returns a copy without the trailing placeholder when one was added, otherwise the held list
     * itself.
     */
    val images: List<ImageItem>?
        get() = if (added) ArrayList(mData!!.subList(0, mData!!.size - 1)) else mData
    override fun getItemCount(): Int {
        return mData?.size ?: 0
    }

    fun setImages(data: List<ImageItem>?) {
        // The input is copied, so the placeholder never lands in the caller's list; a null
        // argument is not accepted.
        mData = ArrayList(data!!)
        // Append an "add" placeholder while there is room for more images
        added = if (itemCount < maxImgCount && !displayOnly) {
            mData!!.add(ImageItem())
            true
        } else {
            false
        }
        notifyDataSetChanged()
    }

    fun setIsDisplay(display: Boolean) {
        displayOnly = display
    }

    fun setMaxImgCount(imgCount: Int) {
        maxImgCount = imgCount
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        return ImageViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_image, parent, false)
        )
    }

    inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private var pos = 0
        fun bind(position: Int) {
            itemView.setOnClickListener(this)
            var p = position
            val item = mData!![position]
            val image = itemView.findViewById<SimpleDraweeView>(R.id.iv_img)
            // The add cell passes INVALID_POSITION to the listener instead of its index.
            if (added && position == itemCount - 1) {
                image.setImageResource(R.drawable.seletor_image_add)
                p = AdapterView.INVALID_POSITION
            } else {
                val loader = ImagePicker.getInstance().imageLoader
                loader.displayImage(AppContext.appTopActivity(),
                        item.path,
                        image,
                        if (image.width == 0) itemView.resources.getDimension(R.dimen.logo_width).toInt()
                        else image.width,
                        if (image.height == 0) itemView.resources.getDimension(R.dimen.logo_width).toInt()
                        else image.height)
            }
            pos = p
        }

        override fun onClick(v: View) {
            listener?.onItemClick(v, pos)
        }

    }

    internal interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }
}
