/*
 * Base for screens that collect a parcel's weight and size. When the view is ready it reads the
 * parcel number, client id, parcel, type id, earlier weight data and tips flag from the fragment
 * arguments, then opens a WeightInputDialog prefilled with that earlier data. The limits come from
 * the host PickupActivity when it supplies them, and from DefaultParcelLimits otherwise. When the
 * dialog is dismissed with values, they are stored in mWeightDatas and passed to
 * toJudgeWeightAndSize, which each subclass implements to save or return them. Closing the dialog
 * sends a back press to the host activity.
 */
package com.velmebex.express.weight

import android.os.Bundle
import android.view.View
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.print.PrintBaseFragment
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.WeightData
import com.velmebex.parcel.limit.DefaultParcelLimits
import com.velmebex.parcel.limit.InputOverListener
import com.velmebex.parcel.limit.ParcelLimits

abstract class BaseWeightFragment : PrintBaseFragment() {
    var typeWeightSize = 0
    protected var mPno: String? = null

    var mBeforWeightData: WeightData? = null
    private var typeDataId: Int? = null
    var mIsAllowClose = true
    protected var mParcel: ParcelData? = null
    var mClientId: String? = null
    var mWeightDatas: WeightData? = null

    //设置不需要提示文案
    var mIsNeedTips = true
    /**
     * mPno keeps any earlier value when the PNO argument is missing or empty. typeDataId becomes
     * 0, not null, when arguments exist but lack the key.
     */
    private fun initView() {
        if (!arguments?.getString(PNO).isNullOrEmpty()) {
            mPno = arguments?.getString(PNO)
        }
        mClientId = arguments?.getString(CLIENT_ID)
        mParcel = arguments?.getSerializable(PARCEL) as? ParcelData
        typeDataId = arguments?.getInt(TYPE_DATA_ID)
        val mWeightData = arguments?.getSerializable(WEIGHT_DATA) as? WeightData

        var data: WeightData? = null
        // The earlier data is copied field by field into a new WeightData and kept as
        // mBeforWeightData. With no earlier data the dialog opens empty.
        if (mWeightData != null) {
            data = WeightData(
                mWeightData.weight,
                mWeightData.height,
                mWeightData.width,
                mWeightData.length
            )
            mBeforWeightData = data
        }
        mIsNeedTips = arguments?.getBoolean(IS_NEED_TIPS, true) ?: true
        showWeightDialog(data, mIsAllowClose)
    }

    override fun getLayoutRes(): Int {
        return R.layout.weight_fragment
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        initView()
    }

    open fun resolveSizeInputChecker(): ParcelLimits? {
        return (_mActivity as? PickupActivity)?.resolveSizeChecker()
    }

    fun showWeightDialog(mWeightData: WeightData?, isShowAllClose: Boolean) {
        val dismissListener: WeightInputDialog.DismissListener = object : WeightInputDialog.DismissListener {
            override fun onDisMiss(
                w: Int, l: Int?, ww: Int?, h: Int?
            ) {
                // The dialog reports weight, length, width and height. Both WeightData instances
                // here are built with the same argument order as the copy in initView, so
                // mWeightDatas and the judged data match.
                mWeightDatas = WeightData(w, h, ww, l)
                toJudgeWeightAndSize(WeightData(w, h, ww, l))
            }

            override fun OnDismissBean(weightData: WeightData) {
                super.OnDismissBean(weightData)
            }
        }
        // defaultWeight divides the checker's maxWeight by 1000 with integer division, so 30500
        // gives 30; with no checker it is 50. The checker is resolved again for each of these
        // uses.
        val dialog = WeightInputDialog(
            _mActivity, dismissListener, typeDataId, mWeightData?.weight,
            mWeightData?.length, mWeightData?.width, mWeightData?.height,
            sizeInputChecker = resolveSizeInputChecker() ?: DefaultParcelLimits,
            defaultWeight = if (resolveSizeInputChecker() != null) resolveSizeInputChecker()!!.maxWeight()
                .toInt() / 1000 else
                50,
            closeCallBack = object : WeightInputDialog.CloseListener {
                override fun OnClose() {
                    _mActivity.onBackPressed()
                }
            }, isNeedTips = mIsNeedTips
        )
        dialog.setCheckerListener(getInputCheckerListener())
            .setClientId(mClientId).setCloseEnable(isShowAllClose).show()
    }

    /**
     * Null by default, so no input-over listener is set unless a subclass overrides this.
     */
    open fun getInputCheckerListener(): InputOverListener? {
        return null
    }

    abstract fun toJudgeWeightAndSize(
        data: WeightData,
        skipEnable: Boolean = false,
        skippingTip: Int? = null
    )

    companion object {
        const val WEIGHT_DATA = "weightData"
        const val IS_NEED_TIPS = "isNeedTips"
        const val PRICE_STYLE = "priceStyle"
        const val PRICE_RULE = "priceRule"
        const val PNO = "pno"
        const val CLIENT_ID = "client_id"
        const val PARCEL = "parcel"
        const val POSITION = "position"
        const val CHANGE_WEIGHT_RETURN = "changeWeightReturn"
        const val STATUS_FORBIDDEN = 403
        const val SIZE_LIMIT = 100
        const val MAX_SIZE_VALUE = 280
        const val PARCEL_DETAIL = "parcel_detail"
        const val TYPE_DATA_ID = "typeDataId"
    }
}
