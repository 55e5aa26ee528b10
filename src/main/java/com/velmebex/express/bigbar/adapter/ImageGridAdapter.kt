/*
 * Shows up to three picked images in a RecyclerView. While fewer than three are set and display
 * mode is off, a blank "add" cell is shown as well. `setImages` copies the input, decides whether
 * that placeholder is needed and appends it; `getImages` strips it again, so callers see only real
 * images. `setIsDisplay` affects only later `setImages` calls and must come first. Each holder
 * remembers which position it shows. A click reports that position, or -1 for the placeholder, to
 * the listener.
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

class ImageGridAdapter : RecyclerView.Adapter<ImageGridAdapter.ImageViewHolder>() {

    private var images: MutableList<ImageItem>? = null
    private var listener: OnItemClickListener? = null
    /**
     * This limit only decides when the placeholder appears; a longer input list is not truncated.
     */
    private val maxCount = 3
    private var added = false
    private var display = false

    fun getImages(): List<ImageItem>? {
        return if (added)
            // Example: two images plus the placeholder give three items, and `subList(0, 2)`
            // copies just the two real ones; without a placeholder, the internal list itself is
            // returned.
            ArrayList(images!!.subList(0, images!!.size - 1))
        else images
    }

    override fun getItemCount(): Int {
        return images?.size ?: 0
    }

    fun setImages(data: List<ImageItem>?) {
        images = ArrayList(data ?: emptyList<ImageItem>())
        // a blank placeholder item is appended while more images can still be added
        added = itemCount < maxCount && !display
        if (added) images!!.add(ImageItem())
        notifyDataSetChanged()
    }

    fun setIsDisplay(display: Boolean) {
        this.display = display
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        return ImageViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_image,
                parent,
                false
            )
        )
    }

    inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * Reset on every bind, because holders are reused across positions.
         */
        private var clickPosition: Int = 0
        fun bind(position: Int) {
            itemView.setOnClickListener(this)
            val item = images!![position]
            itemView.setBackgroundResource(R.drawable.dst_add)

            // When a placeholder exists it is always the last item; setting a transparent image
            // clears any picture left on a reused view.
            if (added && (position == itemCount - 1)) {
                clickPosition = -1
                itemView.findViewById<ImageView>(ViewIds.iv_img)
                    .setImageResource(android.R.color.transparent)
            } else {
                clickPosition = position
                // Before layout the view measures 0, so the `logo_width` dimension is used as the
                // load size for both width and height.
                ImagePicker.getInstance().imageLoader.displayImage(
                    ExpressApplication.instance().mTopActivity!!, item.path!!,
                    itemView.findViewById<ImageView>(ViewIds.iv_img),
                    if (itemView.findViewById<ImageView>(ViewIds.iv_img).width == 0) itemView.resources.getDimension(R.dimen.logo_width)
                        .toInt() else itemView.findViewById<ImageView>(ViewIds.iv_img).width,
                    if (itemView.findViewById<ImageView>(ViewIds.iv_img).height == 0) itemView.resources.getDimension(R.dimen.logo_width)
                        .toInt() else itemView.findViewById<ImageView>(ViewIds.iv_img).height
                )
            }
        }

        override fun onClick(v: View) {
            if (listener != null) listener?.onItemClick(v, clickPosition)
        }

    }
}
