package com.velmebex.express.bigbar.adapter

import com.lzy.imagepicker.bean.ImageItem

/**
 * The photo screens name the three-photo picker grid (BasePickAdapter) PickAdapter, SrcPickerAdapter
 * (source photos) and DstPickAdapter (destination photos), each with its own OnItemClickListener;
 * the keeper's difficult-parcel screens give it their own photo limit: PickAdapter(maxCount).
 */
open class PickAdapter(maxCount: Int = 3) : BasePickAdapter(maxCount) {
    interface OnItemClickListener : ImageItemClickListener

    /** Also set as a property by its callers; setUnSelectImgRes(res) is the same. */
    var unSelectImgRes = 0
        @JvmName("unSelectImgRes") get
        @JvmName("unSelectImgRes") set

    /** Set as a property by its callers: the same as setOnItemClickListener(listener). */
    var onItemClickListener: ImageItemClickListener? = null
        @JvmName("onItemClickListener") set(value) {
            field = value
            value?.let { setOnItemClickListener(it) }
        }

    /** The callers read and set the images as a property (getImages/setImages). */
    var images: List<ImageItem>?
        @JvmName("images") get() = getImages()
        @JvmName("images") set(value) = setImages(value)

    /** Background drawn behind every cell (the add tile shows it through its transparent image); 0 keeps src_add. */
    fun setUnSelectImgRes(res: Int) {
        unSelectImgRes = res
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        if (unSelectImgRes != 0) holder.itemView.setBackgroundResource(unSelectImgRes)
    }
}

class SrcPickerAdapter : PickAdapter() {
    interface OnItemClickListener : ImageItemClickListener
}

class DstPickAdapter : PickAdapter() {
    interface OnItemClickListener : ImageItemClickListener
}
