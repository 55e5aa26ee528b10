/*
 * Backs a RecyclerView grid of picked images that can end with an empty add tile. setImages copies
 * the given list and, when display mode is off and there are fewer than maxImgCount images,
 * appends a blank ImageItem as that tile; getImages strips it again. Each holder loads its image
 * through ImagePicker's loader in bind and remembers a position for clicks, reporting -1 for the
 * add tile. setIsDisplay must be called before setImages to affect the tile, and clicks reach the
 * listener only while editing is allowed.
 */
package com.velmebex.express.bigbar.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.courier.R
import com.velmebex.ids.R.id as ViewIds
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem

class ConfigurableImageGridAdapter(private val maxImgCount: Int = 3) :
    RecyclerView.Adapter<ConfigurableImageGridAdapter.ImageViewHolder>() {

    private var listener: OnItemClickListener? = null
    /**
     * Null until setImages is first called; the item count is zero then.
     */
    private var images: MutableList<ImageItem>? = null
    private var isDisplay: Boolean = false

    // 用于判断当前添加的是不是footer
    private var isAdded: Boolean = false
    @DrawableRes
    var unSelectImgRes: Int = 0

    // 用于配置是否可编辑，不可以编辑时，不可点击
    private var isEditable = true

    fun getImages(): List<ImageItem>? {
        // remove footer
        if (isAdded) {
            // A copy of everything except the trailing blank tile; without the footer flag the
            // live list, or null, is returned.
            return ArrayList(images!!.subList(0, images!!.size - 1))
        }
        return images
    }

    override fun getItemCount(): Int = images?.size ?: 0

    fun setImages(data: List<ImageItem>?) {
        images = ArrayList(data ?: emptyList())
        // itemCount already reflects the new list here, e.g. maxImgCount 3 with 2 images gives 3
        // rows, the last one the add tile; 3 images give no tile.
        if (itemCount < maxImgCount && !isDisplay) {
            images!!.add(ImageItem())
            isAdded = true
        } else {
            isAdded = false
        }
        notifyDataSetChanged()
    }

    fun setIsDisplay(display: Boolean) {
        this.isDisplay = display
    }

    fun setIsEditable(editable: Boolean) {
        this.isEditable = editable
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        return ImageViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_image, parent, false)
        )
    }

    inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {

        private var position: Int = 0

        override fun onClick(view: View) {
            if (listener != null && isEditable) {
                listener!!.onItemClick(view, position)
            }
        }

        fun bind(index: Int) {
            itemView.setOnClickListener(this)
            var position = index
            val item = images!![index]
            if (isAdded && index == itemCount - 1) {
                itemView.findViewById<ImageView>(ViewIds.iv_img)
                    .setImageResource(android.R.color.transparent)
                // -1 tells the listener that the add tile was tapped rather than an image.
                position = -1
            } else {
                ImagePicker.getInstance().getImageLoader().displayImage(
                    ExpressApplication.instance().mTopActivity!!, item.path!!,
                    itemView.findViewById(ViewIds.iv_img),
                    if (itemView.findViewById<ImageView>(ViewIds.iv_img).width == 0)
                        itemView.resources.getDimension(R.dimen.logo_width).toInt()
                    else itemView.findViewById<ImageView>(ViewIds.iv_img).width,
                    if (itemView.findViewById<ImageView>(ViewIds.iv_img).height == 0)
                        itemView.resources.getDimension(R.dimen.logo_width).toInt()
                    else itemView.findViewById<ImageView>(ViewIds.iv_img).height
                    // 尺寸为0时使用默认尺寸
                )
            }
            this.position = position
            // unSelectImgRes is read on every bind, so a change shows once rows are rebound.
            itemView.setBackgroundResource(unSelectImgRes)
        }
    }

    /**
     * 外部通过接口将点击时间透出
     */
    interface OnItemClickListener {

        fun onItemClick(view: View, position: Int)
    }
}
