/*
 * Shows failed upload tasks in a RecyclerView, one row per UploadTaskItem with its parcel number,
 * user name and error reason. updateData replaces the whole list and redraws every row. A tap
 * passes the row's item to the callback set through setItemClickCallback. A long press flips the
 * error label and records the new visibility in errorVisibility, so a recycled row shows the state
 * of the item it is bound to, not of the item it showed before.
 */
package com.velmebex.express.upload.failed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.configuration.data.UploadTaskItem
import com.velmebex.express.courier.R

class UploadFailAdapter : RecyclerView.Adapter<UploadFailAdapter.UploadFailViewHolder>() {
    private var uploadFailList: List<UploadTaskItem> = emptyList()
    /**
     * Visibility that a long press last gave each item's error label; items never pressed fall
     * back to the holder's layout default.
     */
    private val errorVisibility = mutableMapOf<UploadTaskItem, Int>()

    fun updateData(queryAllItems: List<UploadTaskItem>) {
        // Subtracting the list from itself leaves it empty, so after the next line the list equals
        // queryAllItems.
        uploadFailList -= uploadFailList
        uploadFailList += queryAllItems
        notifyDataSetChanged()
    }


    override fun onBindViewHolder(holder: UploadFailViewHolder, position: Int) {
        holder.itemView?.findViewById<TextView>(R.id.textView)?.text = uploadFailList[position].taskParcelNo
        holder.itemView?.findViewById<TextView>(R.id.textView1)?.text = uploadFailList[position].taskUserName
        // The label is prefixed with "reason: ". Its visibility is restored from what the long
        // press last set for this item.
        holder.itemView?.findViewById<TextView>(R.id.errorMsg)?.text = "reason: ${uploadFailList[position].errorMsg}"
        holder.itemView?.findViewById<TextView>(R.id.errorMsg)?.visibility =
            errorVisibility[uploadFailList[position]] ?: holder.defaultErrorVisibility
    }

    private var mItemCallback: ((UploadTaskItem) -> Unit)? = null

    fun setItemClickCallback(itemCallback: (UploadTaskItem) -> Unit) {
        mItemCallback = itemCallback
    }

    override fun getItemCount() = uploadFailList.size

    inner class UploadFailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val defaultErrorVisibility = itemView.findViewById<TextView>(R.id.errorMsg).visibility

        init {
            itemView.setOnClickListener {
                // Skips taps while the row has no adapter position, where indexing the list with
                // -1 would throw.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                mItemCallback?.invoke(uploadFailList[adapterPosition])
            }
            val errorToggle = ErrorToggleListener(itemView)
            itemView.setOnLongClickListener { view ->
                errorToggle.onLongClick(view).also {
                    // getOrNull turns NO_POSITION into null, so the label still flips but nothing
                    // is stored for it.
                    uploadFailList.getOrNull(adapterPosition)?.let { item ->
                        errorVisibility[item] = itemView.findViewById<TextView>(R.id.errorMsg).visibility
                    }
                }
            }
        }

    }

    // Long press shows or hides the error message of the item
    private class ErrorToggleListener(private val itemView: View) : View.OnLongClickListener {
        override fun onLongClick(view: View?): Boolean {
            itemView.findViewById<TextView>(R.id.errorMsg).visibility =
                if (itemView.findViewById<TextView>(R.id.errorMsg).visibility == View.VISIBLE) View.GONE else View.VISIBLE
            return true
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UploadFailViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.upload_fail_list_item, parent, false)
        return UploadFailViewHolder(view)
    }
}
