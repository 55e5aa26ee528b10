/*
 * Shows messages in a RecyclerView. Callers push pages of data through setData, and each row is
 * bound from the message's string state fields. Tapping a row passes the message id to the
 * supplied callback. The adapter keeps its own list, so what is shown changes only through
 * setData.
 */
package com.velmebex.message.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.message.R as R2
import com.velmebex.message.data.MessageListBaseData
import java.text.SimpleDateFormat
import java.util.Date

class MessageListAdapter(private val context: Context, private val onItemListener: (String) -> Unit) :
    RecyclerView.Adapter<MessageListAdapter.MessageViewHolder>() {

    private val messageList = mutableListOf<MessageListBaseData>()

    override fun getItemCount(): Int {
        return messageList.size
    }

    /**
     * With isRefresh true the list is replaced; otherwise the page is appended, so 20 rows plus a
     * page of 20 gives 40. The whole list is redrawn either way.
     */
    fun setData(listData: List<MessageListBaseData>, isRefresh: Boolean) {
        if (isRefresh) {
            messageList.clear()
        }
        messageList.addAll(listData)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val message = messageList[position]
        holder.mTitleText.text = message.msgTitle
        // Only a readState of exactly "1" selects the title and image and picks color_8181 over
        // color_3130; any other value, including empty, gets color_3130.
        holder.mTitleText.isSelected = message.readState == "1"
        holder.mTitleImage.isSelected = message.readState == "1"
        holder.mTitleText.setTextColor(context.resources.getColor(if (message.readState == "1") R2.color.color_8181 else R2.color.color_3130))
        // pushTime is in seconds
        holder.mPushTimeTextView.text =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(message.pushTime.toLong() * 1000))
        holder.mItemView.setOnClickListener {
            onItemListener.invoke(message.msgId)
        }
        holder.mMessageUpdatedFlagView.visibility =
            if (message.updateState == "1") View.VISIBLE else View.GONE
        holder.mMessageToSignFlagView.visibility =
            if (message.messageCategory == "33") View.VISIBLE else View.GONE
        // The divider is visible whenever either flag next to it is: the updated flag, the
        // category "33" sign flag, or both.
        holder.mDividerView.visibility =
            if (message.messageCategory == "33" || message.updateState == "1") View.VISIBLE else View.GONE
        holder.mTopView.visibility = if (message.isTop) View.VISIBLE else View.GONE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val itemView =
            LayoutInflater.from(context).inflate(R2.layout.item_message, parent, false)
        return MessageViewHolder(itemView)
    }

    class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mTitleText: TextView = itemView.findViewById<TextView>(R2.id.tvNewsTitle)
        val mPushTimeTextView: TextView = itemView.findViewById<TextView>(R2.id.tvNewsTime)
        val mItemView: View = itemView
        val mTopView: View = itemView.findViewById<ImageView>(R2.id.topLabel)
        val mTitleImage: TextView = itemView.findViewById<TextView>(R2.id._image_left)
        val mMessageUpdatedFlagView: TextView = itemView.findViewById<TextView>(R2.id.tvMessageUpdatedFlag)
        val mMessageToSignFlagView: ImageView = itemView.findViewById<ImageView>(R2.id.tvToSignedMessageFlag)
        val mDividerView: ImageView = itemView.findViewById<ImageView>(R2.id.divider)
    }

}
