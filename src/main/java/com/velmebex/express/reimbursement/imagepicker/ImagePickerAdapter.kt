/*
 * Shows picked images in a grid and adds a trailing "add" tile while more may be picked. The
 * images setter is the single entry point: it copies the list, appends an empty ImageItem as a
 * placeholder when below maxImgCount and not in display mode, and redraws. Each holder records the
 * position it was bound to, using -1 for the placeholder, and reports that position on click.
 */
package com.velmebex.express.reimbursement.imagepicker

import android.app.Activity
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.velmebex.express.courier.R
import com.lzy.imagepicker.bean.ImageItem
import java.io.File

class ImagePickerAdapter(private val mContext: Activity, data: List<ImageItem>, private val maxImgCount: Int) : RecyclerView.Adapter<ImagePickerAdapter.SelectedPicViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    private var isAdded = false
    /**
     * Only the images setter reads this flag, so setIsDisplay takes effect on the next assignment
     * to images, not on the data given to the constructor.
     */
    private var isDisplay = false
    private var mData: MutableList<ImageItem>? = null
    fun setIsDisplay(display: Boolean) {
        this.isDisplay = display
    }

    // When isAdded is true, the last entry of mData is the "add" placeholder and is left out here
    var images: List<ImageItem>?
        get() = if (isAdded) ArrayList(mData!!.subList(0, mData!!.size - 1)) else mData
        set(data) {
            mData = ArrayList(data ?: emptyList())
            // itemCount here is the size of the copied data before the placeholder is added. With
            // maxImgCount 3, two images give three rows ending in the add tile, and three images
            // give three rows with no tile.
            isAdded = if (itemCount < maxImgCount && !isDisplay) {
                mData!!.add(ImageItem())
                true
            } else {
                false
            }
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int {
        return mData!!.size
    }

    private var listener: OnRecyclerViewItemClickListener? = null
    fun setOnItemClickListener(listener: OnRecyclerViewItemClickListener) {
        this.listener = listener
    }

    interface OnRecyclerViewItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    override fun onBindViewHolder(holder: SelectedPicViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectedPicViewHolder {
        val view = mInflater.inflate(R.layout.list_item_image,
                parent, false)
        return SelectedPicViewHolder(view)
    }

    inner class SelectedPicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private var clickPosition = 0

        fun bind(position: Int) {
            itemView.setOnClickListener(this)
            var mPos = position
            if (isAdded && position == itemCount - 1) {
                itemView.findViewById<SimpleDraweeView>(R.id.iv_img)
                        .setImageResource(R.drawable.seletor_image_add)
                // The add tile reports -1, so the click listener can tell it apart from a real
                // image index.
                mPos = -1
            } else {
                val item = mData!![position]
                itemView.findViewById<SimpleDraweeView>(R.id.iv_img)
                        .setImageURI(item.path?.let { if (Uri.parse(it).scheme == null) Uri.fromFile(File(it)) else Uri.parse(it) })
            }
            clickPosition = mPos
        }

        override fun onClick(v: View) {
            if (listener != null) {
                listener!!.onItemClick(v, clickPosition)
            }
        }

    }

    /**
     * Placed after every property initializer, so mData, isAdded and isDisplay already hold their
     * defaults when the setter runs.
     */
    init {
        images = data
    }
}
