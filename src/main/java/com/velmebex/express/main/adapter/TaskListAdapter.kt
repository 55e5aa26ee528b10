/*
 * Shows courier tasks from mTaskDataList in a RecyclerView as delivery or pickup cards, with an
 * optional summary row when haveException is set. setDataChange replaces the list and redraws it.
 * onCreateViewHolder inflates the layout for the type that getItemViewType picks. onBindViewHolder
 * then turns the adapter position into a list index, skipping the summary row, and passes that
 * item to the holder's setData. Each holder's onClick may show a HintDialog first and then reports
 * the tap to the ItemClickListener, while a tap on an underlined countdown view opens a
 * FlashWebActivity page.
 */
package com.velmebex.express.main.adapter

import android.graphics.Color
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.express.courier.R
import com.velmebex.express.data.TaskListData
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.web.FlashWebActivity
import com.velmebex.util.TimeFormatter
import com.velmebex.widget.countdown.ContactCountDownView
import com.velmebex.widget.dialog.HintDialog
import me.yokeyword.fragmentation.SupportActivity
import org.jetbrains.anko.startActivity

class TaskListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds the task items; holders index it by adapter position, shifted down by one for rows
     * after the summary row.
     */
    val mTaskDataList = ArrayList<TaskListData>()
    /**
     * When null, taps on delivery and pickup rows do nothing, since every callback goes through a
     * safe call or a null check.
     */
    var clickListener: ItemClickListener? = null
    /**
     * Adapter position of the summary row; it is read only while haveException is true.
     */
    private var mPosition = 0
    /**
     * When true, an extra summary row is counted and drawn at mPosition; setDataChange resets it
     * to false.
     */
    private var haveException = false

    override fun getItemCount(): Int {
        // For example, 3 tasks with the flag set give 4 rows.
        return if (haveException) {
            mTaskDataList.size + 1
        } else {
            mTaskDataList.size
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Data rows are not typed one by one: all of them take their type from the first item's
        // taskType (0 means delivery, anything else pickup). A mixed list is therefore drawn
        // entirely with one kind of card. Indexing [0] relies on the list being non-empty whenever
        // a data row is bound.
        if (haveException && position == mPosition) {
            return ViewType.TYPE_EXCEPTION.ordinal
        } else {
            return if (mTaskDataList[0].taskType == 0) {
                ViewType.TYPE_DELIVERY
            } else {
                ViewType.TYPE_PICKUP
            }.ordinal
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // With haveException true and mPosition 0, positions 1, 2 and 3 read items 0, 1 and 2.
        // Positions at or before mPosition read the same index. The safe casts skip binding if a
        // holder of the other kind arrives.
        val viewTypeResult = getItemViewType(position)
        when (viewTypeResult) {
            ViewType.TYPE_DELIVERY.ordinal -> {
                (holder as? DeliveryViewHolder)?.setData(mTaskDataList[if (haveException && position > 0 && position > mPosition) {
                    position - 1
                } else {
                    position
                }])
            }

            ViewType.TYPE_PICKUP.ordinal -> {
                (holder as? PickupViewHolder)?.setData(mTaskDataList[if (haveException && position > 0 && position > mPosition) {
                    position - 1
                } else {
                    position
                }])
            }

            // The summary row binds no single item; its holder reads the whole list itself.
            ViewType.TYPE_EXCEPTION.ordinal -> {
                (holder as? ExceptionViewHolder)?.setData()
            }
        }
    }

    /**
     * Used by the summary row's count: it matches a task that is abnormal and not marked for
     * priority delivery.
     */
    private fun isAbnormalNotPriority(data: TaskListData): Boolean {
        return data.isAbNormal && !data.priority_delivery_enabled
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The last branch, which pairs item_task with a DeliveryViewHolder, runs only for a type
        // that is none of the three ViewType values.
        return if (viewType == ViewType.TYPE_DELIVERY.ordinal) {
            DeliveryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_delivery_task, parent, false))
        } else if (viewType == ViewType.TYPE_PICKUP.ordinal) {
            PickupViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_pickup_task,
                    parent,
                    false
                )
            )
        } else if (viewType == ViewType.TYPE_EXCEPTION.ordinal) {
            ExceptionViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_exception_task,
                    parent,
                    false
                )
            )
        } else {
            DeliveryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_task, parent, false))
        }
    }

    fun setDataChange(listNews: List<TaskListData>?) {
        // The adapter keeps its own list and copies the items into it, so later changes to the
        // listNews collection do not reach the adapter. A null argument just empties the list.
        // notifyDataSetChanged redraws every row because no per-item diff is made.
        mTaskDataList.clear()
        haveException = false
        mPosition = 0
        listNews?.run {
            mTaskDataList.addAll(this)
        }
        notifyDataSetChanged()
    }

    fun setItemClickListener(listener: ItemClickListener) {
        clickListener = listener
    }

    /**
     * Delivery card: setData binds one task, and onClick turns a tap into deliveryClick or
     * dailePhone.
     */
    inner class DeliveryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        init {
            itemView.setOnClickListener(this)
            // The page opens only when the countdown view reports underlined text and the context
            // is a SupportActivity. Its URL is fetchCallUrl(false, "sop") with the
            // "#/dispatch_sop" fragment appended.
            itemView.findViewById<ContactCountDownView>(R.id.deliveryContactCountdown).setOnClickListener{
                if (mItemView.findViewById<ContactCountDownView>(R.id.deliveryContactCountdown).isUnderlineText()){
                    mItemView.context.let {context->
                        (context as?SupportActivity)?.let {
                            it.startActivity<FlashWebActivity>(FlashWebActivity.WEB_PARAM_URL to "${fetchCallUrl(false,"sop")}#/dispatch_sop")
                        }
                    }
                }
            }
        }

        val mItemView: View
            get() = itemView

        override fun onClick(v: View?) {
            // The position is translated the same way onBindViewHolder does it. A negative value,
            // such as RecyclerView.NO_POSITION (-1) for a row that is not laid out, ends the tap
            // without a callback.
            val position = if (haveException && adapterPosition > 0 && adapterPosition > mPosition) {
                adapterPosition - 1
            } else {
                adapterPosition
            }
            if (position < 0) {
                return
            }
            // As on a pickup row: with the pre-call prompt, a dialog offers to go on (left) or dial (right).
            val data = mTaskDataList[position]
            val phone = data.dst_phone
            // The dialog is offered only when dst_phone exists and the tapped view is known.
            // Otherwise the tap goes straight to deliveryClick, even when the prompt flag is set.
            if (data.pre_call_window_prompt && phone != null && v != null) {
                HintDialog(v.context).apply {
                    setMessage(v.context.getString(R.string.confirm_call))
                    setButtonMessage(v.context.getString(R.string.delivery), v.context.getString(R.string.dial_number))
                    setListener(object : HintDialog.ButtonClickListener {
                        // Both buttons use the data and phone captured at tap time, not a later
                        // lookup in the list.
                        override fun leftClick() { clickListener?.deliveryClick(data) }
                        override fun rightClick() { clickListener?.dailePhone(phone, data.orderId) }
                    })
                }.show()
                return
            }
            clickListener?.deliveryClick(data)
        }

        /**
         * Most views get an explicit value in every branch, because RecyclerView reuses holders
         * and any view left unset would keep the previous task's state.
         */
        fun setData(data: TaskListData) {
            // Priority or speed tasks get color_faeb whatever their delivery_category. Otherwise
            // category 2 gets bg_blue, 3 gets bg_transport and any other value color_fff.
            if (data.priority_delivery_enabled || data.speed_enabled) {
                itemView.setBackgroundColor(ExpressApplication.instance().resources.getColor(R.color.color_faeb))
            } else {
                itemView.setBackgroundColor(
                    when (data.delivery_category) {
                        2
                        -> {
                            ExpressApplication.instance().resources.getColor(R.color.bg_blue)
                        }

                        3 -> {
                            ExpressApplication.instance().resources.getColor(R.color.bg_transport)
                        }

                        else -> {
                            ExpressApplication.instance().resources.getColor(R.color.color_fff)
                        }
                    }
                )
            }

            // The red flag marks an abnormal task that is not yet complete (completeFlag 0); every
            // other task gets the green flag.
            itemView.findViewById<TextView>(R.id.tv_flag)
                .setBackgroundResource(if (data.isAbNormal && data.completeFlag == 0) R.drawable.bg_flag_red else R.drawable.bg_flag_green)
            itemView.findViewById<TextView>(R.id.deliveryAddress).text = data.address
            itemView.findViewById<TextView>(R.id.customer).text = "Cust:${data.userName}"
            itemView.findViewById<TextView>(R.id.pnoView).text = "Pno:${data.orderId}"
            itemView.findViewById<TextView>(R.id.flagCod).visibility =
                if (data.isCOD) View.VISIBLE else View.GONE

            itemView.findViewById<TextView>(R.id.flagReturn).visibility =
                if (data.display_express_fee == true) View.VISIBLE else View.GONE

            itemView.findViewById<TextView>(R.id.abnormalFlag).visibility =
                if (data.isAbNormal && data.completeFlag == 0) View.VISIBLE else View.GONE
            itemView.findViewById<TextView>(R.id._top_tags).visibility =
                if (data.speed_enabled && data.priority_delivery_enabled) View.VISIBLE else View.GONE
            itemView.findViewById<TextView>(R.id.priority).visibility =
                if (data.priority_delivery_enabled) View.VISIBLE else View.GONE
            itemView.findViewById<TextView>(R.id.speed).visibility =
                if (data.speed_enabled) View.VISIBLE else View.GONE
            // The label is shown for COD tasks, or for return tasks whose settlement_category is
            // not 2 and whose display_express_fee is true. For example, a non-COD return with
            // settlement_category 2 hides it.
            itemView.findViewById<TextView>(R.id.deliveryPayStyle).visibility =
                if (!data.isCOD && (!data.isReturn || data.settlement_category == 2 || data.display_express_fee != true)) View.GONE else View.VISIBLE
            // The group is shown for an unfinished abnormal task only when there is something to
            // show: a changeTime or a non-empty rejectReason.
            itemView.findViewById<Group>(R.id.deliveryChangeTimeGroup).visibility =
                if (data.isAbNormal && data.completeFlag == 0 && ((data.changeTime != null) || (!data.rejectReason.isNullOrEmpty()))) View.VISIBLE else View.GONE
            if (data.countdown_enabled){
                itemView.findViewById<ContactCountDownView>(R.id.deliveryContactCountdown).visibility = View.VISIBLE
                // A completed task (completeFlag 1) with no recorded call has its countdown
                // stopped and hidden. Any other task restarts the countdown from the current time,
                // and communication_timeout_at must then be non-null or the !! throws.
                if (data.completeFlag==1&&data.latestCallTime==null){
                    itemView.findViewById<ContactCountDownView>(R.id.deliveryContactCountdown).stopCountDown()
                    itemView.findViewById<ContactCountDownView>(R.id.deliveryContactCountdown).visibility = View.GONE
                }else{
                    itemView.findViewById<ContactCountDownView>(R.id.deliveryContactCountdown).startCountDown(System.currentTimeMillis(),data.communication_timeout_at!!,data.latestCallTime)
                }
                itemView.findViewById<TextView>(R.id.deliverDeadline).visibility = View.VISIBLE
                // Times here are in seconds: they are multiplied by 1000 for DateUtils.isToday and
                // compared with currentTimeMillis divided by 1000. An unfinished task shows red
                // "Today" by default. A changeTime that falls today replaces that with "Time out"
                // once it has passed, or with "Today" plus its time, and a changeTime on another
                // day hides the label.
                if (data.completeFlag == 0) {
                    itemView.findViewById<TextView>(R.id.deliverDeadline).text = "Today"
                    itemView.findViewById<TextView>(R.id.deliverDeadline)
                        .setTextColor(itemView.resources.getColor(R.color.color_ff01))
                    data.changeTime?.let {
                        if (DateUtils.isToday(it * 1000)) {
                            itemView.findViewById<TextView>(R.id.deliverDeadline).visibility =
                                View.VISIBLE
                            itemView.findViewById<TextView>(R.id.deliverDeadline).text =
                                if (System.currentTimeMillis() / 1000 > data.changeTime!!) "Time out" else "Today ${TimeFormatter.getTodayHMTime(
                                    data.changeTime!!
                                )}"
                        } else {
                            itemView.findViewById<TextView>(R.id.deliverDeadline).visibility = View.GONE
                        }
                    }
                }
                else {
                    // A completed task shows its completion time in black; completeTime must be
                    // non-null here.
                    itemView.findViewById<TextView>(R.id.deliverDeadline).text = "Today ${
                        TimeFormatter.getTodayHMTime(
                            data.completeTime!!
                        )
                    }"
                    itemView.findViewById<TextView>(R.id.deliverDeadline).setTextColor(Color.BLACK)
                }
            }else{
                // Without a countdown, both the countdown view and the deadline label are hidden,
                // and the countdown is also told to stop.
                itemView.findViewById<ContactCountDownView>(R.id.deliveryContactCountdown).visibility = View.GONE
                itemView.findViewById<ContactCountDownView>(R.id.deliveryContactCountdown).stopCountDown()
                itemView.findViewById<TextView>(R.id.deliverDeadline).visibility = View.GONE
            }

            itemView.findViewById<TextView>(R.id.deliveryAbnormalReason).text = data.markText

            // tv_change_time shows the formatted changeTime for makerId 70 and the rejectReason
            // for makerId 2. This method writes its text only in these two cases.
            if (data.isAbNormal && data.makerId != null && data.makerId == 70) {
                if (data.changeTime != null) {
                    itemView.findViewById<TextView>(R.id.tv_change_time).text =
                        DateTimeUtils.getStandardDate(data.changeTime!!)
                }
            }
            if (data.isAbNormal && data.makerId != null && data.makerId == 2) {
                if (!data.rejectReason.isNullOrEmpty()) {
                    itemView.findViewById<TextView>(R.id.tv_change_time).text = data.rejectReason
                }
            }

        }

    }

    /**
     * Pickup card: setData binds one task, and onClick turns a tap into pickupClick or dailePhone.
     */
    inner class PickupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        init {
            itemView.setOnClickListener(this)
            // This works like the delivery countdown, but the URL ends with the "#/receive_sop"
            // fragment instead.
            itemView.findViewById<ContactCountDownView>(R.id.pickupContactCountdown).setOnClickListener{
                if (mItemView.findViewById<ContactCountDownView>(R.id.pickupContactCountdown).isUnderlineText()){
                    mItemView.context.let {context->
                        (context as?SupportActivity)?.let {
                            it.startActivity<FlashWebActivity>(FlashWebActivity.WEB_PARAM_URL to "${fetchCallUrl(false,"sop")}#/receive_sop")
                        }
                    }
                }
            }

            itemView.findViewById<ImageView>(R.id.pickup_tip_icon).setOnClickListener {
                // The tip icon opens an informational HintDialog after hintCancelView is called.
                // Both button callbacks are empty, so a press adds no behaviour beyond what
                // HintDialog does itself.
                val dialog = HintDialog(itemView.context)

                dialog.setMessage(itemView.context.getString(R.string.pickup_task_dialog_tips))
                dialog.hintCancelView()
                dialog.setListener(object : HintDialog.ButtonClickListener {
                    override fun leftClick() {

                    }

                    override fun rightClick() {
                    }

                })
                dialog.show()

            }

        }

        val mItemView: View
            get() = itemView

        override fun onClick(b: View?) {
            b?.let {
                it.context ?: return
                // A tap needs a listener and a src_phone. Without src_phone the tap does nothing,
                // and pickupClick is not called either.
                val position = if (haveException && adapterPosition > 0 && adapterPosition > mPosition) {
                    adapterPosition - 1
                } else {
                    adapterPosition
                }
                if (position < 0) {
                    return
                }
                if (clickListener != null && mTaskDataList[position].src_phone != null){
                    mTaskDataList[position].current_at
                    // With the pre-call prompt, the left button goes on to pickupClick and the
                    // right button dials src_phone with orderId, which must be non-null. Both
                    // callbacks read mTaskDataList[position] when they are pressed, so they see
                    // whatever item sits at that index at that moment.
                    if (mTaskDataList[position].pre_call_window_prompt){
                        //弹窗提示
                        var dialog = HintDialog(it.context)
                        dialog.hintView.findViewById<TextView>(R.id.btn_left).setBackgroundResource(R.drawable.cancel_bg)
                        dialog.hintView.findViewById<TextView>(R.id.btn_right).setBackgroundResource(R.drawable.confrim_bg)
                        dialog.setMessage(it.context.getString(R.string.pickup_dialog_tips))
                        dialog.setButtonMessage(it.context.getString(R.string.keep_pick_up),it.context.getString(R.string.dial_number))
                        dialog.setListener(object : HintDialog.ButtonClickListener {
                            override fun leftClick() {
                                clickListener?.pickupClick(mTaskDataList[position])
                            }

                            override fun rightClick() {
                                val phone = mTaskDataList[position].src_phone
                                if (phone != null) {
                                    clickListener?.run {
                                        dailePhone(phone,mTaskDataList[position].orderId!!)
                                    }
                                }
                            }

                        })
                        dialog.show()
                    }else{
                        clickListener?.pickupClick(mTaskDataList[position])
                    }
                }
            }

        }

        fun setData(data: TaskListData) {
            // lazada_enabled wins over pickup_category. Otherwise categories 2 and 6 get
            // color_f294, 4 gets bg_711 and any other value white.
            if (data.lazada_enabled) {
                itemView.setBackgroundResource(R.color.color_faeb)
            } else {
                when (data.pickup_category) {
                    2 ->
                        itemView.setBackgroundResource(R.color.color_f294)
                    4 ->
                        itemView.setBackgroundResource(R.color.bg_711)
                    6 ->
                        itemView.setBackgroundResource(R.color.color_f294)
                    else -> {
                        itemView.setBackgroundResource(R.color.color_fff)//默认白色
                    }
                }
            }
            itemView.findViewById<TextView>(R.id.flagPickup).setBackgroundResource(if (data.isAbNormal && data.completeFlag == 0) R.drawable.bg_flag_red else R.drawable.bg_flag_pickup)
            itemView.findViewById<TextView>(R.id.pickupAddress).text = data.address
            // The distance string from ParcelTextFormatter is appended to the localized label.
            itemView.findViewById<TextView>(R.id.distance).text = itemView.resources.getString(R.string.distance) + ParcelTextFormatter.getDistance(data.distance)
            itemView.findViewById<TextView>(R.id.pkgAmount).text = "PKG:${data.parcel_number}" //pkg数量
            // The remark is trimmed before both checks, so a remark made only of spaces hides the
            // view.
            val remark: String = data.custom_remark
            itemView.findViewById<TextView>(R.id.remark).run {
                visibility = if (remark.trim().isNotEmpty()) View.VISIBLE else View.GONE
                text = itemView.resources.getString(R.string.note_) + remark.trim()
            }
            itemView.findViewById<TextView>(R.id.priPickupFlag).visibility = if (data.lazada_enabled) View.VISIBLE else View.GONE
            // pickup_category 6 hides the settlement label; settlement_category 2 turns its
            // background purple instead of green.
            itemView.findViewById<TextView>(R.id.payStyle).visibility = if (data.pickup_category == 6) View.GONE else View.VISIBLE
            itemView.findViewById<TextView>(R.id.payStyle).text = data.settlement_category_text
            itemView.findViewById<TextView>(R.id.payStyle).setBackgroundResource(if (data.settlement_category == 2) R.drawable.bg_flag_purple else R.drawable.bg_flag_green)
            itemView.findViewById<TextView>(R.id.abnormal).visibility = if (data.isAbNormal && data.completeFlag == 0) View.VISIBLE else View.GONE
            itemView.findViewById<TextView>(R.id.speedFlag).visibility = if (data.speed_enabled) View.VISIBLE else View.GONE
            itemView.findViewById<ImageView>(R.id.pickup_tip_icon).visibility = if(data.pre_call_alert_icon) View.VISIBLE else View.GONE
            if (data.countdown_enabled){
                //需要展示倒计时
                itemView.findViewById<ContactCountDownView>(R.id.pickupContactCountdown).visibility = View.VISIBLE
                if (data.completeFlag==1&&data.latestCallTime==null){
                    itemView.findViewById<ContactCountDownView>(R.id.pickupContactCountdown).stopCountDown()
                    itemView.findViewById<ContactCountDownView>(R.id.pickupContactCountdown).visibility = View.GONE
                }else{
                    itemView.findViewById<ContactCountDownView>(R.id.pickupContactCountdown).startCountDown(System.currentTimeMillis(),data.communication_timeout_at!!,data.latestCallTime)
                }
                itemView.findViewById<TextView>(R.id.pickupDeadline).visibility = View.VISIBLE
                // A completed task, or one with no timeout_at, shows its completion time with the
                // label disabled, and completeTime must then be non-null. Otherwise the label is
                // enabled and shows one of three things, based on timeout_at in seconds. It shows
                // "Time out" once timeout_at has passed, "Today" plus the time when it falls later
                // today, and "ND" in the selected state for a later day.
                if (data.completeFlag != 0 || data.timeout_at == null) {
                    itemView.findViewById<TextView>(R.id.pickupDeadline).text = "Today ${TimeFormatter.getTodayHMTime(data.completeTime!!)}"
                    itemView.findViewById<TextView>(R.id.pickupDeadline).isSelected = false
                    itemView.findViewById<TextView>(R.id.pickupDeadline).isEnabled = false
                }else{
                    itemView.findViewById<TextView>(R.id.pickupDeadline).isEnabled = true
                    itemView.findViewById<TextView>(R.id.pickupDeadline).isSelected = false
                    if (System.currentTimeMillis()/1000>data.timeout_at!!) {
                        itemView.findViewById<TextView>(R.id.pickupDeadline).text = "Time out"
                    }else if (DateUtils.isToday(data.timeout_at!! * 1000)) {
                        itemView.findViewById<TextView>(R.id.pickupDeadline).text = "Today ${TimeFormatter.getTodayHMTime(data.timeout_at!!)}"
                    } else {
                        itemView.findViewById<TextView>(R.id.pickupDeadline).text = "ND"
                        itemView.findViewById<TextView>(R.id.pickupDeadline).isSelected = true
                    }
                }
            }else{
                // Without a countdown, the view is stopped and hidden along with the deadline
                // label.
                itemView.findViewById<ContactCountDownView>(R.id.pickupContactCountdown).stopCountDown()
                itemView.findViewById<ContactCountDownView>(R.id.pickupContactCountdown).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.pickupDeadline).visibility = View.GONE
            }

            itemView.findViewById<TextView>(R.id.pickupFlagReason).text = data.markText
            // The text is emptied when changeTime is null. The view itself is shown only when
            // changeTime is set and makerId is 9.
            itemView.findViewById<TextView>(R.id.pickupChangeTime).text = if (data.changeTime != null) DateTimeUtils.getStandardDate(data.changeTime!!) else ""
            itemView.findViewById<Group>(R.id.pickupAbnormal).visibility = if (data.isAbNormal && data.completeFlag == 0) View.VISIBLE else View.GONE
            itemView.findViewById<TextView>(R.id.pickupChangeTime).visibility = if (data.changeTime != null && data.makerId != null && data.makerId == 9) View.VISIBLE else View.GONE
        }
    }

    /**
     * Summary row: it shows a hint string and a count taken from the whole task list.
     */
    inner class ExceptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val mItemView: View
            get() = itemView

        fun setData() {
            // The hint depends on the first task's taskType. With 5 tasks, of which 2 are abnormal
            // and 1 of those has priority delivery, the text reads hint(1).
            val hint = if (mTaskDataList[0].taskType == 0) {
                itemView.resources.getString(R.string.hintFlag)
            } else {
                itemView.resources.getString(R.string.hintFlagTask)
            }
            itemView.findViewById<TextView>(R.id.exceptionView).text =
                "$hint(${mTaskDataList.filter { isAbnormalNotPriority(it) }.size})"
        }
    }

    /**
     * Callbacks for row taps. dailePhone receives the pickup's src_phone (a delivery's dst_phone) and orderId.
     */
    interface ItemClickListener {
        /**
         * Called for a delivery row tap, either directly or from the left button of the pre-call
         * dialog.
         */
        fun deliveryClick(task: TaskListData)

        /**
         * Called for a pickup row tap that has a src_phone, either directly or from the left
         * button of the pre-call dialog.
         */
        fun pickupClick(task: TaskListData)

        fun dailePhone(phone:String,orderId: String)
    }

}
