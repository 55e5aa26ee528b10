/*
 * Lets the user pick a store to receive a pickup task, then transfers the task there.
 * onViewPrepared reads the task id and a ConfigItem from the arguments, loads the store list from
 * TaskService and shows it through StoreAdapter. Tapping a row opens a HintDialog with the store's
 * name and a tappable phone number. The number starts a call and registers a call-state listener
 * that onDestroy removes again, while the dialog's left button passes the store to the inherited
 * checkTransferCondition. transferOrder sends the transfer, drops the task from the cached app
 * data and finishes the host activity with RESULT_OK.
 */
package com.velmebex.express.pickup

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.telephony.PhoneStateListener
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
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
import com.velmebex.express.task.data.PickupTransferRequestBody
import com.velmebex.express.task.data.PickupTransferStoreData
import com.velmebex.express.task.data.ReportCallBody
import com.velmebex.express.task.data.ReportCallItem
import com.velmebex.express.util.startCall
import com.velmebex.express.weight.adapter.BaseItemAdapter
import com.velmebex.express.weight.adapter.BaseViewHolder
import com.velmebex.call.listener.CallStateListener
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.pickup_transfer_order_new.*
import retrofit2.Retrofit

class TransferOrderStoreFragment : BaseTagFragment() {

    /**
     * Stops call-state updates and clears mCallFinishListener, so a call that ends after the
     * fragment is gone no longer reaches it through the telephony service.
     */
    override fun onDestroy() {
        super.onDestroy()
        mFlashPhoneStateListener?.let {
            mTelephonyManager?.listen(it, PhoneStateListener.LISTEN_NONE)
            it.mCallFinishListener = null
        }
    }

    /**
     * Files contacts made from this screen under the pickup ticket category.
     */
    override fun getTicketType(): ContactTicketCategory {
        return ContactTicketCategory.TICKET_PICKUP
    }

    /**
     * Returns the task id as text, for example 4521 gives "4521"; before onViewPrepared runs it is
     * "-1".
     */
    override fun getCurrentPno(): String? {
        return pickupId.toString()
    }

    /**
     * Reports one contact as a single ReportCallItem built from pickupId and 1, together with the
     * call's number, durations, start time, channel, type and hang-up type.
     */
    override suspend fun reportCall(item: ContactItem): Boolean {
        // A Retrofit client is built for each request, using the shared OkHttp client and the URL
        // from fetchCallUrl.
        val response =
            Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl()).build().create(TaskService::class.java)
                .reportTransferCall(
                    ReportCallBody(
                        listOf(ReportCallItem(pickupId, 1)),
                        item.number,
                        item.diabolo_duration,
                        item.duration,
                        item.start_time,
                        getChannel(),
                        item.type,
                        item.hangup_type
                    )
                ).awaitFlashResponse()
        // Returns true whenever the awaited call returns normally; the response body does not
        // change the result.
        return true
    }

    /**
     * Task id used in call reports, the transfer request and the lookup in the cached pickup list.
     */
    private var pickupId: Int = -1
    /**
     * Set from the "reason" argument; its id goes into the transfer request body, so transferOrder
     * needs onViewPrepared to have run first.
     */
    var mConfigData: ConfigItem? = null

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // The arguments must hold a ConfigItem under "reason"; the two non-null assertions throw
        // otherwise.
        mConfigData = arguments!!.getSerializable("reason")!! as ConfigItem
        arguments?.let {
            // Bundle.getInt returns 0 when "task_id" is absent, so the -1 initial value lasts only
            // until this line.
            pickupId = it.getInt("task_id")
        }

        transfer_title.back.setOnClickListener {
            _mActivity.onBackPressed()
        }

        transfer_title.tvTitle.text =
            getString(R.string.choose_receive_store)

        val loadingHint = LoadingDialog(_mActivity)
        loadingHint.show()

        val recycler = _recycler
        recycler.layoutManager = LinearLayoutManager(_mActivity)
        // The request runs in the view lifecycle scope and only proceeds while the fragment is at
        // least created.
        lifecycleScope.launchWhenCreated {
            val response = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl()).build()
                .create(TaskService::class.java).getPickuptransferStore().awaitFlashResponse()
            // The loading dialog closes before the response is checked, so it closes for every
            // response that returns.
            loadingHint.dismiss()

            // Only code 1 fills the list; any other code, or a null response, leaves the list
            // blank with no message.
            if (response?.code == 1) {
                response.data?.let {
                    if (it.isEmpty()) {
                        Toast.makeText(requireActivity(), R.string.no_colleague, Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        // The synthetic view is looked up again after the await, and the coroutine
                        // stops if the view no longer exists.
                        val recycler = _recycler
                            ?: return@launchWhenCreated
                        val adapter = StoreAdapter(R.layout.item_store_new)
                        adapter.updateData(it)
                        recycler.adapter = adapter
                    }
                }
            }
        }
    }

    /**
     * Binds each store row to its name and a click listener that opens the confirmation dialog for
     * that store.
     */
    inner class StoreAdapter(id: Int) : BaseItemAdapter<PickupTransferStoreData>(id) {
        override fun fillData(holder: BaseViewHolder, position: Int, data: PickupTransferStoreData) {
            holder.findView<TextView>(R.id._colleague_id).text = data.name.toString()

            holder.itemView.setOnClickListener(StoreClickListener(data))
        }

        inner class StoreClickListener(private val data: PickupTransferStoreData) :
            View.OnClickListener {
            override fun onClick(v: View?) {
                val dialog = HintDialog(_mActivity)
                dialog.setListener(TransferConfirmListener())

                val mobile = data.mobile
                // Builds the confirm text, the store name, a line break, then the tel label and
                // the number, or nothing if the number is null.
                val text =
                    getString(R.string.confirm_choose_this_store) + "${data.name}\n" + "${getString(R.string.tel)}${mobile ?: ""}"
                val textView = dialog.hintView.findViewById<TextView>(com.velmebex.express.update.R.id.hint_message)
                val ssb = SpannableString(text)
                // The link covers the first occurrence of the number in the text; with a null
                // number both ends are 0, giving an empty span.
                ssb.setSpan(
                    CallClickableSpan(mobile, text),
                    text.indexOf(mobile ?: ""),
                    text.indexOf(mobile ?: "") + (mobile?.length ?: 0),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
                textView.text = ssb

                // A transparent highlight color (alpha 00) keeps a tapped link from showing a
                // background; LinkMovementMethod is what lets the ClickableSpan receive taps.
                dialog.hintView.findViewById<TextView>(com.velmebex.express.update.R.id.hint_message)
                    .highlightColor = Color.parseColor("#00FFFFFF")
                dialog.hintView.findViewById<TextView>(com.velmebex.express.update.R.id.hint_message).movementMethod =
                    LinkMovementMethod.getInstance()
                // The left button is the transfer action and the right one cancels; rightClick
                // does nothing.
                dialog.setButtonMessage(
                    resources.getString(R.string.transfer_order),
                    getString(com.velmebex.express.update.R.string.cancel)
                )
                dialog.show()
            }

            inner class TransferConfirmListener : HintDialog.ButtonClickListener {
                override fun leftClick() {
                    // Stores without a number cannot be transferred to from this dialog.
                    if (TextUtils.isEmpty(data.mobile)) return
                    this@TransferOrderStoreFragment.checkTransferCondition(
                        data.mobile!!,
                        pickupId.toString(),
                        data.id
                    )
                }

                override fun rightClick() {
                }
            }

            inner class CallClickableSpan(private val mobile: String?, private val text: String) :
                ClickableSpan() {
                override fun onClick(v: View) {
                    if (TextUtils.isEmpty(mobile)) return
                    startCall(mobile!!, _mActivity)
                    // A new listener replaces the field before being registered, so onDestroy
                    // unregisters the most recent one; nothing is registered while
                    // mTelephonyManager is null.
                    mFlashPhoneStateListener = CallStateListener.setCallListener {
                    }
                    mTelephonyManager?.listen(
                        mFlashPhoneStateListener,
                        PhoneStateListener.LISTEN_CALL_STATE
                    )
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // Draws the number in color_0e91 without an underline.
                    ds.color = resources.getColor(com.velmebex.express.update.R.color.color_0e91)
                    ds.isUnderlineText = false
                }
            }
        }
    }

    /**
     * Sends the transfer for pickupId, placing the ConfigItem id and the given id in the request
     * body, with a loading dialog shown until it ends.
     */
    override fun transferOrder(
        id: String?,
        colleagueId: Int?
    ) {
        val loadingHint = LoadingDialog(_mActivity)
        loadingHint.show()

        lifecycleScope.launchWhenCreated {
            try {
                // mConfigData!! throws if the "reason" argument was never read.
                val response = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl()).build()
                    .create(TaskService::class.java)
                    .pickupTransfer(
                        pickupId,
                        PickupTransferRequestBody(
                            2,
                            mConfigData!!.id,
                            null,
                            id
                        )
                    ).awaitFlashResponse()
                loadingHint.dismiss()
                // 完成情况
                if (response?.code == 1) {
                    Toast.makeText(
                        requireActivity(),
                        R.string.hint_transfer_success,
                        Toast.LENGTH_SHORT
                    ).show()

                    // Removes the last cached pickup whose id matches and lowers the unfinished
                    // count by one, so local counts agree with the server; if no entry matches,
                    // the cache stays unchanged.
                    val appConfig = ExpressApplication.instance().mConfig as AppConfigImp
                    appConfig.mAppData?.pickup?.lastOrNull { it.id == pickupId }?.let { pickup ->
                        appConfig.mAppData!!.pickup.remove(pickup)
                        appConfig.mAppData!!.unfinished -= 1
                    }

                    // Finishing the activity, not just this fragment, returns RESULT_OK to whoever
                    // started it.
                    _mActivity.setResult(Activity.RESULT_OK)
                    _mActivity.finish()
                }
            } catch (e: FlashErrorResponse) {
                // Error code 100112 leads to a new login; any other code shows the server's
                // message.
                if (e.errorResponse.code == 100112) {
                    Login.instance
                        .reLogin()
                } else {
                    val errorMsg = e.errorResponse.message
                    Toast.makeText(requireActivity(), errorMsg, Toast.LENGTH_SHORT).show()
                }
            } finally {
                // Runs on success and on error, so the loading dialog never stays open after the
                // request ends.
                loadingHint.dismiss()
            }
        }
    }

    /**
     * This layout supplies transfer_title and _recycler, which onViewPrepared uses through
     * synthetic view access.
     */
    override fun getLayoutRes(): Int {
        return R.layout.pickup_transfer_order_new
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
