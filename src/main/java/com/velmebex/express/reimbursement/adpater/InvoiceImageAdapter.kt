/*
 * Shows picked images (ImageItem) as thumbnails in Fresco SimpleDraweeView rows. updateData
 * replaces the list and redraws it. A tap reports only the adapter position, so the listener has
 * to read items itself to find the image.
 */
package com.velmebex.express.reimbursement.adpater

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.velmebex.express.courier.R
import com.velmebex.ids.R as ViewIds
import com.lzy.imagepicker.bean.ImageItem
import java.io.File

/**
 * 自定义图片选择的适配器
 */
class InvoiceImageAdapter(private val mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var items = ArrayList<ImageItem>()
    private var mOnItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflating with a null parent drops the row root's XML layout params, and RecyclerView
        // falls back to the LayoutManager defaults.
        val inflate = LayoutInflater.from(parent.context).inflate(R.layout.item_image_reimbrusement,
                null)
        return FundsViewHolder(inflate)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemViewHolder = holder as FundsViewHolder
        itemViewHolder.initData(position)
    }


    /**
     * 图片item
     */
    inner class FundsViewHolder(val mItemView: View) :
            RecyclerView.ViewHolder(mItemView) {

        init {
            mItemView.setOnClickListener {
                // The listener may be unset, and the holder may have lost its position after a
                // removal. In either case the tap is ignored.
                if (mOnItemClickListener!=null && adapterPosition != RecyclerView.NO_POSITION){
                    mOnItemClickListener!!.onItemClick(adapterPosition)

                }
            }
        }

        fun initData(position: Int) {
            val data = items[position]
            val sdvImg = mItemView.findViewById<SimpleDraweeView>(ViewIds.id.iv_img)
            val uri: Uri? = data.path?.let { if (Uri.parse(it).scheme == null) Uri.fromFile(File(it)) else Uri.parse(it) }
            sdvImg.setImageURI(uri)

        }
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        mOnItemClickListener = onItemClickListener
    }


    /**
     *刷新
     */
    fun updateData(datas: ArrayList<ImageItem>) {
        // Clears and refills the list in place, then redraws every row.
        items.clear()
        items.addAll(datas)
        notifyDataSetChanged()
    }

}
