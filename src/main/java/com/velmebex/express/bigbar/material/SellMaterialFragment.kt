/*
 * Lets the user pick quantities of materials and sell them, with a running total and a
 * confirmation step before anything is sent. When the view is ready, the material list is read
 * from configuration off the main thread and handed to the adapter. The adapter's total-change
 * callback then keeps the total label and the confirm button in step. Confirming submits the
 * adapter's chosen items to the sell endpoint behind a loading dialog. A successful reply hands
 * the sale detail back to the caller and opens the detail screen in place of this one.
 */
package com.velmebex.express.bigbar.material

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.bigbar.adapter.MaterialSelectAdapter
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.courier.R
import com.velmebex.express.funds.data.MaterialSellDetail
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.MaterialBody
import com.velmebex.express.parcel.data.SellMaterialBody
import com.velmebex.express.static_resource_lib.MaterialData
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog

import kotlinx.android.synthetic.main.fragment_sell_material.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.Retrofit

open class SellMaterialFragment : LoggingFragment() {
    val mAdapter = MaterialSelectAdapter()

    private fun showConfirmDialog() {
        val dialog = HintDialog(_mActivity)
        // The amount shown is the adapter total divided by 100, followed by the baht sign.
        dialog.setMessage("${_mActivity.getString(R.string.confirmMaterialFee)} ${mAdapter.totalMoney  /100} \u0e3f?")
        dialog.setListener(object : HintDialog.ButtonClickListener {
            // Only the left button starts the sale; the right handler does nothing.
            override fun leftClick() {
                toSellMaterial()
            }

            override fun rightClick() {

            }

        })
        dialog.show()
    }

    private fun initRecycler() {
        materialRecycler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    }

    private fun initListener() {
        titleBar
            .apply {
                back.setOnClickListener {
                    _mActivity.finish()
                }
            }
    }

    suspend fun initMaterialList() : List<MaterialData> {
        val list = withContext(Dispatchers.IO) {
            ConfigurationReader.instance().getMaterialList()
        }
        // A null list from configuration throws here, which ends the loading coroutine before the
        // adapter gets data.
        return list!!
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_sell_material
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Back presses go through the title bar's back handler, so they also finish the activity;
     * returning true consumes the event.
     */
    override fun onBackPressedSupport(): Boolean {
        titleBar
            .back.callOnClick()
        return true
    }

    override fun onViewPrepared(views: View?, savedInstanceState: Bundle?) {
        initRecycler()
        initListener()

        // The adapter is attached only after its data and total listener are set, so the first
        // total change already reaches the listener.
        lifecycleScope.launchWhenCreated {
            mAdapter.setData(initMaterialList())
            mAdapter.setNumberChangeListener(object : MaterialSelectAdapter.TotalMoneyChangeListener {
                override fun onTotalMoneyChange() {
                    // Confirm stays disabled until at least one chosen item makes the total
                    // positive.
                    confirmBtn.isEnabled = mAdapter.totalMoney > 0

                    val ssb = SpannableStringBuilder("${resources.getString(R.string.materialFeeTotal)}  ${mAdapter.totalMoney/100}")
                    // The span starts at the label's length, so the spacing and the amount after
                    // the label are drawn red.
                    ssb.setSpan(
                        ForegroundColorSpan(Color.parseColor("#fe0000")) ,
                        resources.getString(R.string.materialFeeTotal).length,
                        ssb.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    totalMaterialMoney.text = ssb
                }
            })
            materialRecycler.adapter = mAdapter
        }
        confirmBtn
            .setOnClickListener {
                showConfirmDialog()
            }

    }

    open fun toSellMaterial() {
        val dialog = LoadingDialog(_mActivity)
        dialog.setCancelable(false)
        dialog.show()

        lifecycleScope.launchWhenCreated {
            // A new Retrofit service is built for each submission, using the shared client and the
            // current call URL.
            val service = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(ParcelService::class.java)
            val materialList = arrayListOf<MaterialBody>()
            materialList.addAll(mAdapter.materialChooseList
                .map {
                    MaterialBody(it.materialId, it.materialPrice, it.materialNumber)
                }
            )
            val body = SellMaterialBody(materialList)
            val result: ResponseData<MaterialSellDetail>? = service.sellMaterial(body).awaitFlashResponse()

            // The loading dialog is closed once the call returns, before the reply is checked, so
            // it also closes on failure.
            dialog.dismiss()

            // A null reply, any code other than 1, or missing data leaves the screen as it is,
            // with no message.
            result
                ?.takeIf { it.code == 1 }
                ?.data
                ?.let {  detail->

                    setFragmentResult(Activity.RESULT_OK, Bundle().apply { putSerializable("sellDetail", detail) })

                    // The same detail is sent both as the fragment result and as the new screen's
                    // argument, under the key "sellDetail", and this fragment is popped.
                    startWithPop(
                        MaterialDetailFragment()
                            .apply { arguments = Bundle().apply { putSerializable("sellDetail", detail) } }
                    )
                }
        }
    }
}
