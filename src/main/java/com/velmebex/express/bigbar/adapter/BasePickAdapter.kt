/*
 * Feeds a RecyclerView grid of picked images capped at maxCount, where a trailing blank ImageItem
 * acts as an add slot while the grid is under the cap and not in display mode. setImages copies
 * the caller's list, decides whether to append that slot and redraws, and getImages hands the list
 * back without it. Each holder loads its image through ImagePicker's loader and forwards clicks to
 * the listener with the real position, or -1 for the add slot.
 */
package com.velmebex.express.bigbar.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.courier.R
import com.velmebex.ids.R.id as ViewIds
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem

open class BasePickAdapter(private val maxCount: Int = 3) : RecyclerView.Adapter<BasePickAdapter.ImageViewHolder>() {
    private var images: MutableList<ImageItem>? = null
    private var listener: ImageItemClickListener? = null
    /**
     * True exactly when the last element of images is the placeholder appended by setImages;
     * getImages and bind both depend on it.
     */
    private var hasAddButton: Boolean = false
    /**
     * Read only inside setImages, so it must be set before the images are supplied to have any
     * effect.
     */
    private var isDisplay = false
    private var isEditable = true

    /**
     * Returns a fresh copy minus the placeholder when one exists, otherwise the internal list
     * itself, which is null until setImages has run.
     */
    fun getImages(): List<ImageItem>? {
        if (hasAddButton)
            return ArrayList(images!!.subList(0, images!!.size - 1))
        else
            return images
    }

    override fun getItemCount(): Int {
        return if (images == null) 0 else images!!.size
    }

    fun setImages(images: List<ImageItem>?) {
        this.images = ArrayList<ImageItem>(images ?: emptyList<ImageItem>())
        // a trailing empty item serves as the add button
        if (itemCount < maxCount && !isDisplay) {
            this.images!!.add(ImageItem())
            hasAddButton = true
        } else {
            hasAddButton = false
        }
        notifyDataSetChanged()
    }

    fun setIsDisplay(isDisplay: Boolean) {
        this.isDisplay = isDisplay
    }

    /** Clicks are dropped while not editable (a grid that only shows the parcel's photos). */
    fun setIsEditable(editable: Boolean) {
        this.isEditable = editable
    }

    interface ImageItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    fun setOnItemClickListener(listener: ImageItemClickListener) {
        this.listener = listener
    }

    override fun onBindViewHolder(holder: ImageViewHolder,position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_image, parent, false)
        return ImageViewHolder(view)
    }

    inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private var position: Int = 0

        fun bind(position: Int) {
            itemView.setOnClickListener(this)
            val item = images!![position]
            itemView.setBackgroundResource(R.drawable.src_add)
            // The add slot shows a transparent image and reports -1 on click, so listeners can
            // tell it apart from a real photo.
            val realPosition = if (hasAddButton && position == itemCount - 1) {
                itemView.findViewById<ImageView>(ViewIds.iv_img).setImageResource(android.R.color.transparent)
                -1
            } else {
                ImagePicker.getInstance().imageLoader.displayImage(
                        ExpressApplication.instance().mTopActivity!!,
                        item.path!!,
                        itemView.findViewById(ViewIds.iv_img),
                        itemView.findViewById<ImageView>(ViewIds.iv_img).width
                                .takeIf { it != 0 } ?: itemView.resources.getDimension(R.dimen.logo_width).toInt(),
                        itemView.findViewById<ImageView>(ViewIds.iv_img).height
                                .takeIf { it != 0 } ?: itemView.resources.getDimension(R.dimen.logo_width).toInt()
                )
                position
            }
            this.position = realPosition
        }

        override fun onClick(v: View) {
            if (isEditable) listener?.onItemClick(v, position)
        }
    }
}
