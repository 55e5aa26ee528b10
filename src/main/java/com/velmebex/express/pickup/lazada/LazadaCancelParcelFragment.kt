/*
 * Lets the user choose a cancel reason for each parcel of an unfinished pickup, then passes the
 * list on for confirmation. When the view is prepared it builds one LazadaCancelData per pno. It
 * then fetches return reasons over Retrofit behind a non-cancelable loading dialog and fills a
 * RecyclerView whose rows each hold a spinner that writes the chosen reason code into that row's
 * category. Confirm checks every row, then starts CancelPickupLazadaListFragment with request
 * 1025. When that page returns RESULT_OK, this fragment returns the list and signer as its own
 * result and pops. mCancelData must be assigned before the view is prepared.
 */
package com.velmebex.express.pickup.lazada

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
import com.velmebex.express.delivery.lazada.CancelPickupLazadaListFragment
import com.velmebex.express.lazada.LazadaCancelData
import com.velmebex.express.lazada.LazadaReturnReason
import com.velmebex.express.lazada.LazadaService
import com.velmebex.express.lazada.LazadaUnfinishData
import com.velmebex.express.weight.adapter.BaseItemAdapter
import com.velmebex.express.weight.adapter.BaseViewHolder
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.fragment_lazada_cancel_parcel.*
import retrofit2.Retrofit
import java.io.Serializable

class LazadaCancelParcelFragment : LoggingFragment() {
    companion object {
        /**
         * Bundle keys used both for this fragment's result and for reading the signer from the
         * next page's result.
         */
        const val CANCEL_DATA_KEY = "cancel_data"
        const val CANCEL_SIGNER_KEY = "cancel_signer"
    }
    /**
     * Read in onViewPrepared, so it has to be set right after construction or the first access
     * throws.
     */
    lateinit var mCancelData : LazadaUnfinishData
    /**
     * Per-parcel cancel state shared by the row spinners, which write category, and by the confirm
     * check and the fragment result; null until the view is prepared.
     */
    var listOf: List<LazadaCancelData>? = null
    /**
     * Reasons exactly as the server returned them, without the placeholder, used to turn a stored
     * category back into a spinner position.
     */
    var cancelReasonList : List<LazadaReturnReason>? = null
    override fun getLayoutRes(): Int=R.layout.fragment_lazada_cancel_parcel

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        //点拒单从下页返回的
        if(requestCode == 1025 && Activity.RESULT_OK == resultCode ){
            val fragmentResultData = Bundle()
            fragmentResultData.putSerializable(CANCEL_DATA_KEY, listOf as Serializable)
            // Forwarded as received from the next page; null if that page sent no bundle.
            fragmentResultData.putString(CANCEL_SIGNER_KEY, data?.getString(CANCEL_SIGNER_KEY))
            setFragmentResult(Activity.RESULT_OK,fragmentResultData)
            pop()
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        titlebar.back
            .setOnClickListener { pop() }


        // Every entry starts with category unset, so confirm rejects it until a reason is picked.
        listOf = mCancelData.pno_list.map { LazadaCancelData(it) }

        // Format arguments are total order count first, then need-pickup count.
        _tips.text = String.format(getString(R.string.lazada_cancel_tips), mCancelData.total_order_count, mCancelData.need_pickup_count)

        lifecycleScope.launchWhenCreated {
            val loadingDialog = LoadingDialog(_mActivity)
            loadingDialog.setCancelable(false)
            loadingDialog.show()
            val response = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(LazadaService::class.java)
                .getReturnReason()
                .awaitFlashResponse()
            loadingDialog.dismiss()
            // Only a response with code 1 and non-null data builds the adapter; any other response
            // leaves the list without rows.
            response?.takeIf { it.code == 1 }?.data?.apply {
                cancelReasonList = this
                val reasonList = ArrayList<LazadaReturnReason>()
                reasonList.addAll(this)
                val emptyItem = LazadaReturnReason(-1,getString(R.string.lazada_cancel_resaon_text));
                // The placeholder at index 0 has code -1, so spinner positions are shifted by one:
                // a server reason at index 2 sits at position 3.
                reasonList.add(0, emptyItem)
                val viewIt = object : BaseItemAdapter<LazadaCancelData>(R.layout.item_lazada_cancel_parcel){
                    override fun fillData(holder: BaseViewHolder, position: Int, data: LazadaCancelData) {
                        data.let { cancelData ->
                            holder.findView<TextView>(R.id._pno).text = cancelData.pno
                            val adapter = LazadaReasonAdapter(_mActivity , reasonList)
                            val itemSpinner = holder.findView<Spinner>(R.id._spinner)
                            // Detached before the adapter and selection change so that a recycled
                            // row's old listener does not receive selections made while rebinding.
                            itemSpinner.onItemSelectedListener = null
                            itemSpinner.adapter = adapter
                            // An unknown stored code matches nothing, so the spinner keeps its
                            // default position 0, the placeholder.
                            if(cancelData.category != null) {
                                cancelReasonList?.also { localList ->
                                    localList.find {
                                        return@find if(cancelData.category != null) {
                                            it.code == cancelData.category!!
                                        }else {
                                            false
                                        }
                                    }?.also {
                                        // the spinner's list starts with the placeholder item
                                        itemSpinner.setSelection(localList.indexOf(it) + 1)
                                    }
                                }
                            }
                            itemSpinner.setOnTouchListener(object : View.OnTouchListener{
                                // clears the remembered selection so picking the same item fires onItemSelected again
                                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                                    try{
                                        // Resets the private field through reflection; if that
                                        // fails, the error is only printed and the touch is still
                                        // handled.
                                        val field = AdapterView::class.java.getDeclaredField("mOldSelectedPosition")
                                        field.isAccessible = true
                                        field.setInt(itemSpinner,AdapterView.INVALID_POSITION)
                                    }catch (ex : Exception){
                                        ex.printStackTrace()
                                    }
                                    // Returning false lets the spinner process the touch normally
                                    // and open its dropdown.
                                    return false
                                }
                            })
                            itemSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
                                override fun onItemSelected(
                                    parent: AdapterView<*>?,
                                    view: View?,
                                    position: Int,
                                    id: Long
                                ) {
                                   // Position indexes the list that includes the placeholder, so
                                   // choosing position 0 stores -1.
                                   cancelData.category = reasonList[position].code


                                }

                                override fun onNothingSelected(parent: AdapterView<*>?) {

                                }

                            }

                        }
                    }
                }.let {
                    // The adapter is attached first, then filled with the same objects the
                    // spinners update.
                    _recycler.adapter = it
                    it.addData(listOf)
                }
            }
        }
        _confirm.setOnClickListener {
            // Stops at the first row whose category is null or -1, the placeholder code.
            listOf?.forEachIndexed { index,it ->
                if(it.category == null || it.category ==-1){
                    Toast.makeText(requireActivity(),getString(R.string.lazada_cancel_resaon_toast),Toast.LENGTH_LONG).show()
                    _recycler.apply {
                        scrollToPosition(index)
                        (layoutManager as LinearLayoutManager).scrollToPositionWithOffset(index,0)

                    }
                    // Leaves the click handler, so no navigation happens while any row lacks a
                    // reason.
                    return@setOnClickListener
                }

            }
            // The next page receives mCancelData and the list with the chosen categories, and its
            // result comes back through onFragmentResult.
            startForResult(CancelPickupLazadaListFragment().apply {
                cancelData = this@LazadaCancelParcelFragment.mCancelData
                cancelListOf = this@LazadaCancelParcelFragment.listOf
            } , 1025)

        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
