package com.velmebex.express.bigbar.adapter

/**
 * The photo screens name the three-photo picker grid (ImagePickerAdapter2) PickAdapter, SrcPickerAdapter
 * (source photos) and DstPickAdapter (destination photos), each with its own OnItemClickListener.
 */
open class PickAdapter : ImagePickerAdapter2() {
    interface OnItemClickListener : ImageItemClickListener

    private var unSelectImgRes = 0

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
