/*
 * Loads the colleagues a pickup task can be handed to, shows them in a list, and sends the
 * transfer once the user confirms one. onViewPrepared starts the colleague request, reads the task
 * id and reason from the arguments, and sets up the list. getColleague builds one row per
 * colleague, each with its own horizontal list of positions, plus a confirm dialog whose phone
 * number can be tapped to call. Confirming goes through the inherited checkTransferCondition. The
 * transferOrder override posts the transfer, removes the task from the shared cached app data and
 * closes the host activity. reportCall, getCurrentPno and getTicketType supply the task id and
 * category to the base call-reporting flow.
 */
package com.velmebex.express.pickup

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.telephony.PhoneStateListener
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.call.listener.CallStateListener
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.call.ContactTicketCategory
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.configuration.data.ContactItem
import com.velmebex.express.core.AppConfigImp
import com.velmebex.express.courier.R
import com.velmebex.express.delivery.basetag.BaseTagFragment
import com.velmebex.express.login.Login
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.ColleagueDataPickup
import com.velmebex.express.task.data.ColleaguePositionInfo
import com.velmebex.express.task.data.PickupTransferRequestBody
import com.velmebex.express.task.data.ReportCallBody
import com.velmebex.express.task.data.ReportCallItem
import com.velmebex.express.util.startCall
import com.velmebex.express.weight.adapter.BaseItemAdapter
import com.velmebex.express.weight.adapter.BaseViewHolder
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.pickup_transfer_order_new.*
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

open class TransferOrderColleagueFragmentNew:BaseTagFragment() {
//    1、显示员工列表
//    2、点击弹出确认转单窗口
    companion object{
        /**
         * Argument key whose value must be a serializable ConfigItem, since onViewPrepared casts
         * it without a fallback.
         */
        const val REASON_KEY = "reason"
    }
    /**
     * Cast at construction, so it throws if the application config is not an AppConfigImp.
     */
    val mConfig = ExpressApplication.instance().mConfig as AppConfigImp

    /**
     * Task id read from the "task_id" argument; -1 until onViewPrepared runs, and getInt gives 0
     * if the key is missing.
     */
    var pickupId:Int=-1
    var colleagueId:Int=-1
    lateinit var reasonId:String
    /**
     * The transfer reason; its id is sent as the reason in pickupTransfer.
     */
    var mConfigData: ConfigItem? = null

    /**
     * Shows a loading dialog, fetches the colleague list and binds it to _recycler; only code 1
     * with non-empty data fills the list.
     */
    private fun getColleague(){
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.show()
        lifecycleScope.launchWhenCreated {
            val res = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(TaskService::class.java)
                .getPickupColleague().awaitFlashResponse()
            // Dismissed before any result check, so it also closes when the response is null or
            // unsuccessful.
            loadingDialog.dismiss()
            if(res?.code == 1){
                // Null data ends silently, while an empty list shows a toast.
                val colleagues = res.data ?: return@launchWhenCreated
                if(colleagues.isEmpty()){
                    Toast.makeText(requireActivity(),R.string.no_colleague,Toast.LENGTH_SHORT).show()
                    return@launchWhenCreated
                }
                // The view may already be gone when the request returns, so binding stops if the
                // synthetic view is null.
                _recycler ?: return@launchWhenCreated
                val adapter = object : BaseItemAdapter<ColleagueDataPickup>(R.layout.item_collegue_new){
                    override fun fillData(holder: BaseViewHolder, position: Int, data: ColleagueDataPickup) {
                        val id_tv = holder.findView<TextView>(R.id._colleague_id)
                        id_tv.text = data.id.toString()+"("+data.name+")"
                        val areaBuilder = StringBuilder()
                        // Joins sorting codes with commas and no trailing comma, e.g. ["A1","B2"]
                        // gives "A1,B2"; a null or empty list leaves the area text unset.
                        data.sorting_codes?.let {
                            if(it.isNotEmpty()){
                                it.forEachIndexed { index, s ->
                                    if(index == it.size-1){
                                        areaBuilder.append(s)
                                    }else{
                                        areaBuilder.append(s).append(",")
                                    }
                                }
                                val areaText = holder.findView<TextView>(R.id._area_id)
                                areaText.text = areaBuilder
                            }
                        }
                        //岗位RV
                        val positionRV = holder.findView<RecyclerView>(R.id._position_recycler)
                        // Each row owns its own adapter, so positions scroll horizontally inside
                        // the row.
                        positionRV.layoutManager = LinearLayoutManager(_mActivity, RecyclerView.HORIZONTAL,false)
                        val positionAdapter = object :BaseItemAdapter<ColleaguePositionInfo>(R.layout.item_chose_colleague){
                            override fun fillData(
                                holder: BaseViewHolder,
                                position: Int,
                                data: ColleaguePositionInfo
                            ) {
                                // The item layout's root view must be a TextView for this cast to
                                // work.
                                val tv = holder.itemView as TextView
                                tv.text = data.position_text
                            }
                        }
                        holder.findView<RecyclerView>(R.id._position_recycler).adapter = positionAdapter
                        positionAdapter.updateData(data.position_dtos)

                        //每项点击事件 显示二次确认弹窗
                        holder.itemView.setOnClickListener {
                            val alertDialog = HintDialog(_mActivity)
                            alertDialog.setListener(object : HintDialog.ButtonClickListener {

                                override fun leftClick() {
                                    // A colleague without a mobile number cannot be transferred
                                    // to, so the confirm button does nothing.
                                    if(TextUtils.isEmpty(data.mobile)){
                                        return
                                    }
                                    // Uses this fragment's pickupId and the tapped colleague's id.
                                    checkTransferCondition(data.mobile!!,pickupId.toString(),null,data.id)
                                }

                                override fun rightClick() {
                                }
                            })
                            alertDialog.setButtonMessage(resources.getString(R.string.transfer_order),getString(com.velmebex.express.update.R.string.cancel))
                            val mobile = data.mobile
                            // Message is "confirm text\nid name\n tel:" followed by the mobile, so
                            // the number always sits at the end.
                            var prefix = getString(R.string.confirm_transfer_this_staff)+"\n"+data.id+" "+data.name+"\n "+getString(R.string.tel)
                            prefix += mobile ?: ""
                            // With a null or empty mobile both indexes equal prefix.length, giving
                            // zero-width spans. Example: a 20-character text before "0812" gives
                            // indexStart 20 and indexEnd 24, because indexOf returns the first
                            // place the number occurs.
                            val indexStart = if (mobile.isNullOrEmpty()) prefix.length else prefix.indexOf(mobile)
                            val indexEnd = indexStart + (mobile?.length?:0)
                            val tvMessage = alertDialog.hintView.findViewById<TextView>(com.velmebex.express.update.R.id.hint_message)
                            val ssb = SpannableStringBuilder(prefix).apply {
                                // Grays the text from the end of the number to the end of the
                                // message.
                                setSpan(ForegroundColorSpan(Color.parseColor("#666666")), indexEnd, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                setSpan(object: ClickableSpan(){
                                    override fun onClick(widget: View) {
                                        if(TextUtils.isEmpty(mobile)){
                                            return
                                        }
                                        // Starts the call, then registers a call-state listener
                                        // whose finish callback does nothing here; onDestroy
                                        // unregisters it.
                                        startCall(mobile!!, _mActivity)
                                        mFlashPhoneStateListener = CallStateListener.setCallListener { }
                                        mTelephonyManager?.listen(mFlashPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
                                    }
                                    override fun updateDrawState(ds: TextPaint) {
                                        super.updateDrawState(ds)
                                        // Draws the number in the app's link color without an
                                        // underline, instead of the default link style.
                                        ds.color = resources.getColor(R.color.color_169b)
                                        ds.isUnderlineText = false
                                    }

                                }, indexStart, indexEnd,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            }
                            tvMessage.text = ssb//dialog文案
                            val tel_tv = alertDialog.hintView.findViewById<TextView>(com.velmebex.express.update.R.id.hint_message)
                            // Without LinkMovementMethod the ClickableSpan would not receive taps.
                            tel_tv.movementMethod = LinkMovementMethod.getInstance()
                            alertDialog.show()
                        }

                    }
                }
                _recycler.adapter = adapter
                adapter.updateData(colleagues)
            }
        }
    }


    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        getColleague()
        // Read after getColleague has started; throws if the fragment has no arguments.
        pickupId = arguments!!.getInt("task_id")
        // Throws if the reason argument is missing or is not a ConfigItem.
        mConfigData = arguments?.getSerializable(REASON_KEY)!! as ConfigItem
        transfer_title.back.setOnClickListener {
            _mActivity.onBackPressed()
        }
        _recycler.layoutManager = LinearLayoutManager(_mActivity)
    }

    override fun getLayoutRes() = R.layout.pickup_transfer_order_new

    /**
     * Posts the transfer of pickupId to colleagueId with mConfigData's id as the reason. On code 1
     * it updates the cached task list and closes the activity; other codes do nothing visible.
     */
    override fun transferOrder(id: String?, colleagueId: Int?) {
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.show()
        lifecycleScope.launchWhenCreated {
            try {
                val res = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(TaskService::class.java)
                    .pickupTransfer(pickupId,PickupTransferRequestBody(1, mConfigData!!.id, colleagueId, null)
                ).awaitFlashResponse()

                // Dismissed here on success and again in finally, so the dialog also closes when
                // the request throws.
                loadingDialog.dismiss()
                if(res?.code == 1 ){
                    Toast.makeText(requireActivity(),R.string.hint_transfer_success,Toast.LENGTH_SHORT).show()
                    //移除任务列表中的数据
                    val appConfig = ExpressApplication.instance().mConfig as AppConfigImp
                    val mAppData = appConfig.mAppData
                    // Takes the last cached pickup with this id; the unfinished count drops by one
                    // only if a match was found.
                    val findResultItem = mAppData?.pickup?.findLast { it.id == pickupId }
                    if(findResultItem != null){
                        appConfig.mAppData!!.pickup.remove(findResultItem)
                        appConfig.mAppData!!.unfinished -= 1
                    }

                    // RESULT_OK lets the caller know the task left this courier's list.
                    _mActivity.setResult(Activity.RESULT_OK)
                    _mActivity.finish()
                }
            } catch (e: FlashErrorResponse) {
                // Error code 100112 starts a new login; any other error code shows the server's
                // message.
                if(e.errorResponse.code== 100112){
                    Login.instance.reLogin()
                }else{
                    Toast.makeText(requireActivity(),e.errorResponse.message,Toast.LENGTH_SHORT).show()
                }
            } finally {
                loadingDialog.dismiss()
            }

        }

    }

    /**
     * Reports the last call against this pickup with the number, durations, start time, channel,
     * type and hang-up type. Returns true only after the request completes; errors from
     * awaitFlashResponse reach the caller.
     */
    override suspend fun reportCall(last: ContactItem): Boolean {
        Retrofit.Builder()
            .client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(fetchCallUrl())
            .build()
            .create(TaskService::class.java)
            .reportTransferCall(ReportCallBody(listOf(ReportCallItem(pickupId, 1)), last.number, last.diabolo_duration,
                last.duration, last.start_time, getChannel(), last.type, last.hangup_type)).awaitFlashResponse()
        return true
    }
    override fun getCurrentPno(): String? {
        // Returns "-1" if called before onViewPrepared has set the id.
        return pickupId.toString()
    }

    override fun getTicketType(): ContactTicketCategory {
        return ContactTicketCategory.TICKET_PICKUP
    }

    /**
     * Stops call-state updates and clears the finish callback so the listener no longer calls back
     * into this fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        mFlashPhoneStateListener?.let {
            mTelephonyManager?.listen(it,PhoneStateListener.LISTEN_NONE)
            it.mCallFinishListener = null
        }
    }
}
