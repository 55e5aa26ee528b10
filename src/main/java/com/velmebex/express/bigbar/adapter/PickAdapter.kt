package com.velmebex.express.bigbar.adapter

/**
 * The photo screens name the three-photo picker grid (ImagePickerAdapter2) PickAdapter, SrcPickerAdapter
 * (source photos) and DstPickAdapter (destination photos), each with its own OnItemClickListener.
 */
open class PickAdapter : ImagePickerAdapter2() {
    interface OnItemClickListener : ImageItemClickListener
}

class SrcPickerAdapter : PickAdapter() {
    interface OnItemClickListener : ImageItemClickListener
}

class DstPickAdapter : PickAdapter() {
    interface OnItemClickListener : ImageItemClickListener
}
