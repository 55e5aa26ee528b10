/*
 * Lets the user pick a cancellation reason for each waybill number in mCancelData and hands the
 * choices back to the fragment that opened it. When the view is prepared, one LazadaCancelData row
 * is built per number in pno_list, and the reason list is fetched over Retrofit. Once that list
 * arrives, the rows are shown in a RecyclerView with one spinner each. Each spinner writes its
 * chosen code into its row's category. On confirm, the rows are checked and returned as a fragment
 * result before the fragment is popped.
 */
package com.velmebex.express.pickup.shopee

import android.app.Activity
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.lazada.LazadaCancelData
import com.velmebex.express.lazada.LazadaReturnReason
import com.velmebex.express.lazada.LazadaUnfinishData
import com.velmebex.express.lazada.ShopeeService
import com.velmebex.express.weight.adapter.BaseItemAdapter
import com.velmebex.express.weight.adapter.BaseViewHolder
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.fragment_lazada_cancel_parcel.*
import java.io.Serializable
import retrofit2.Retrofit

class ShopeeCancelParcelFragment : LoggingFragment() {

    companion object {
        const val cancelDataKey = "cancel_data"
    }

    /**
     * Must be assigned before onViewPrepared runs, because mCancelData.let reads it there.
     */
    lateinit var mCancelData: LazadaUnfinishData

    /**
     * These row objects are shared: the spinner listeners change their category, and the confirm
     * handler checks them and returns them.
     */
    var listOf: List<LazadaCancelData>? = null

    /**
     * Holds the server reasons without the placeholder entry; fillData uses it to map a saved
     * category back to a reason object.
     */
    var cancelReasonList: List<LazadaReturnReason>? = null

    override fun getLayoutRes(): Int {
        return com.velmebex.express.courier.R.layout.fragment_lazada_cancel_parcel
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        mCancelData.let {
            titlebar.back.setOnClickListener {
                pop()
            }
            // 自动填充运单号
            listOf = it.pno_list.map { it ->
                return@map LazadaCancelData(it)
            }
            // Fills the format string with the total order count and the need-pickup count from
            // mCancelData.
            _tips.apply {
                text = String.format(
                        getString(com.velmebex.express.courier.R.string.lazada_cancel_tips),
                        it.total_order_count,
                        it.need_pickup_count
                )
            }
            // The dialog cannot be cancelled, so it blocks input until the reason request returns.
            lifecycleScope.launchWhenCreated {
                val loading = LoadingDialog(_mActivity)
                loading.setCancelable(false)
                loading.show()
                val jobResp = Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(ShopeeService::class.java).getReturnReason()
                    .awaitFlashResponse()
                loading.dismiss()
                (if (jobResp?.code != 1) {
                    null
                } else {
                    jobResp
                })?.data?.let { shopeeReason ->
                    cancelReasonList = shopeeReason.map { li ->
                        LazadaReturnReason(li.code, li.message)
                    }

                    // Index 0 is a placeholder with code -1. With 3 server reasons, the spinner
                    // has 4 entries, and positions 1 to 3 map to those reasons.
                    val cancelReasonGroup = arrayListOf<LazadaReturnReason>().apply {
                        this.addAll(cancelReasonList!!)
                        this.add(
                            0,
                            LazadaReturnReason(
                                -1,
                                getString(com.velmebex.express.courier.R.string.lazada_cancel_resaon_text)
                            )
                        )
                    }
                    val listAdapter = ReasonSpinnerAdapter(cancelReasonGroup)
                    _recycler.apply {
                        this.adapter = listAdapter
                    }
                    listAdapter.addData(listOf)
                }

            }
            // Stops at the first row whose category is -1 or null, shows a toast and scrolls that
            // row to the top, so no result is returned until every row has a reason.
            _confirm.setOnClickListener {
                listOf?.forEachIndexed { index, li ->
                    if (li.category == -1 || li.category == null) {
                        Toast.makeText(
                            requireActivity(),
                            getString(com.velmebex.express.courier.R.string.lazada_cancel_resaon_toast),
                            Toast.LENGTH_LONG
                        ).show()
                        _recycler
                            .scrollToPosition(index)
                        ((_recycler.layoutManager) as LinearLayoutManager).scrollToPositionWithOffset(
                            index,
                            0
                        )
                        return@setOnClickListener
                    }
                }
                val bundle = Bundle().apply {
                    this.putSerializable(
                        cancelDataKey,
                        listOf as Serializable
                    )
                }
                // The caller receives RESULT_OK with the row list stored under cancelDataKey.
                setFragmentResult(Activity.RESULT_OK, bundle)
                pop()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private inner class ReasonSpinnerAdapter(private val reasons: ArrayList<LazadaReturnReason>) :
        BaseItemAdapter<LazadaCancelData>(R.layout.item_lazada_cancel_parcel) {
        /**
         * Runs for each bound row and builds a fresh spinner adapter over the shared reasons list.
         */
        override fun fillData(holder: BaseViewHolder, p: Int, data: LazadaCancelData) {
            holder.findView<TextView>(com.velmebex.express.courier.R.id._pno).apply {
                this.text = data.pno
            }
            // spinner
            val shopeeReasonAdapter = ShopeeReasonAdapter(_mActivity, this.reasons)
            val spinner = holder.findView<Spinner>(com.velmebex.express.courier.R.id._spinner)
            // A recycled holder still has the previous row's listener. Clearing it keeps the
            // adapter and selection changes below from being written into that other row.
            spinner.onItemSelectedListener = null
    
            spinner.adapter = shopeeReasonAdapter
            if (data.category != null && cancelReasonList != null) {
                // reasons holds the same instances as cancelReasonList, so indexOf gives the
                // placeholder-shifted position. For example, a category equal to
                // cancelReasonList[0].code selects position 1. With no category, the spinner stays
                // on the placeholder.
                val selectedItem = cancelReasonList!!.firstOrNull { reason ->
                    return@firstOrNull data.category?.let {
                        return@let reason.code == it
                    } ?: false
                }
                selectedItem?.let {
                    // 下拉列表第一项为提示项，位置以 reasons 为准
                    spinner.setSelection(
                            reasons.indexOf(it)
                    )
                }
            }
            // Attached on every bind so that re-picking the current item still reports a
            // selection.
            spinner.setOnTouchListener(SpinnerTouchListener(spinner))
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {
    
                }
        
                override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                ) {
                    // Picking the placeholder stores -1, which the confirm check treats as
                    // unselected.
                    data.category = reasons.get(position)?.code
                }
    
            }
    
    
        }
    
    }

    // Spinner 设置相同的值不回调onItemSelected
    private class SpinnerTouchListener(private val spinner: Spinner) : View.OnTouchListener {
        /**
         * On each touch, reflection sets AdapterView's private mOldSelectedPosition to -1, so
         * choosing the already-selected item still triggers onItemSelected. Returning false lets
         * the spinner handle the touch normally, and a reflection failure is only logged.
         */
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            try {
                AdapterView::class.java.getDeclaredField("mOldSelectedPosition").apply {
                    isAccessible = true
                    this.setInt(spinner, -1)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }

    }


}
