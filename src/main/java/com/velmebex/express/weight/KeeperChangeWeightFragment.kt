/*
 * Submits a courier's corrected parcel weight and dimensions to the server, sometimes routing
 * first through an image-upload screen. toJudgeWeightAndSize picks the route: if images are
 * required and the new data differ from the earlier data, it hands everything to
 * KeepChangeImageFragment, and otherwise it calls changeWeight. changeWeight runs a coroutine that
 * shows a loading dialog, awaits changeWeightRequest, posts the data back through setResultBack
 * and then navigates back. Server error codes lead to re-login, to a print flow with or without a
 * skip option, or to a toast. The parcel number and list position are read from the arguments, so
 * these must be set before any submission.
 */
package com.velmebex.express.weight

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.TopFragmentDataHooker
import com.velmebex.express.login.Login
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.ChangWeightBody
import com.velmebex.express.parcel.data.ChangeWeightData
import com.velmebex.express.print.PrintChangeNotSkipImpl
import com.velmebex.express.print.PrintChangeSkipImpl
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.util.MiscUtils.playSound
import com.velmebex.parcel.limit.InputOverListener
import com.velmebex.parcel.limit.ParcelLimits
import com.velmebex.widget.dialog.LoadingDialog
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

open class KeeperChangeWeightFragment : BaseWeightFragment(), TopFragmentDataHooker {
    var mSizeInputCheckerListener: InputOverListener? = null
    var mSizeInputFragment: ParcelLimits? = null
    /**
     * When true, changed weight data is sent to the image-upload screen instead of being submitted
     * directly.
     */
    var mIsNeedUploadImage = false
    override fun getInputCheckerListener(): InputOverListener? = mSizeInputCheckerListener

    override fun resolveSizeInputChecker(): ParcelLimits? {
        return mSizeInputFragment
    }

    override fun latestPno(): String? {
        return mPno
    }

    override fun toJudgeWeightAndSize(
        data: WeightData,
        skipEnable: Boolean,
        skippingTip: Int?
    ) {
        // The data are compared by equality with the earlier weight data, so unchanged values skip
        // the image step even when uploads are required.
        if (mIsNeedUploadImage && data != mBeforWeightData) {
            val changeUploadImageFragment = KeepChangeImageFragment()
            changeUploadImageFragment.mKeepChange_Pno = mPno
            changeUploadImageFragment.mKeepChange_weightData = data
            changeUploadImageFragment.mKeepChange_skipEnable = skipEnable
            changeUploadImageFragment.mKeepChange_skippingTip = skippingTip
            changeUploadImageFragment.mKeepChange_BeforeWeight = mBeforWeightData
            changeUploadImageFragment.mWeightDatas = data
            // Passes the same arguments on, so the image screen sees the same "pno" and "position"
            // keys.
            changeUploadImageFragment.arguments = requireArguments()
            startWithPop(changeUploadImageFragment)
        } else {
            changeWeight(data, skipEnable)
        }
    }

    open fun changeWeight(
        data: WeightData,
        skipEnable: Boolean,
        imageList: List<String>? = null,
        isShowTips: Boolean = false
    ) {
        // The coroutine belongs to the lifecycle scope and is cancelled when this fragment's
        // lifecycle is destroyed.
        lifecycleScope.launchWhenCreated() {
            val loadingDialog = LoadingDialog(_mActivity)
            loadingDialog.setCanceledOnTouchOutside(false)
            loadingDialog.show()
            try {
                val isSuccess = changeWeightRequest(data, skipEnable, imageList)
                // Only the presence of a response is checked, and a null result skips
                // setResultBack but still goes back below.
                if (isSuccess != null) {
                    setResultBack(data)
                }

                if (isShowTips) {
                    Toast.makeText(
                        requireActivity(),
                        getString(R.string.submitSuccess),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // Leaves the screen after every call that throws neither handled exception,
                // whether or not a result was posted.
                _mActivity.onBackPressed()
            } catch (e: FlashErrorResponse) {
                loadingDialog.dismiss()
                val errorResponse = e.errorResponse
                when (errorResponse.code) {
                    100112 -> {
                        Login.instance.reLogin()
                    }
                    100296 -> {
                        val pn = requireArguments().getString("pno", "")
                        // The skippable print flow resubmits through toJudgeWeightAndSize with
                        // skipEnable true, so the image-upload check runs again.
                        mPrintAction = object : PrintChangeSkipImpl(this@KeeperChangeWeightFragment, pn, errorResponse.message) {
                            override fun skipAfter() {
                                toJudgeWeightAndSize(mWeightDatas!!, true)
                            }
                        }
                        mPrintAction?.printWrapper()
                        playSound(R.raw.replace_printing)
                    }
                    101801 -> {
                        val pn = requireArguments().getString("pno", "")
                        // This print flow has no resubmit hook, so the change ends here.
                        mPrintAction = PrintChangeNotSkipImpl(this@KeeperChangeWeightFragment, pn, e.errorResponse.message)
                        mPrintAction?.printWrapper()
                        playSound(R.raw.replace_printing)
                    }
                    else -> {
                        Toast.makeText(
                            requireActivity(),
                            errorResponse.message,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } catch (e: IOException) {
                // A network failure only shows a toast, and other exception types are not caught
                // here.
                Toast.makeText(
                    requireActivity(),
                    R.string.network_is_unreachable,
                    Toast.LENGTH_SHORT
                ).show()
            } finally {
                // Runs on every exit, including cancellation, so the dialog is never left showing.
                loadingDialog.dismiss()
            }
        }
    }

    open suspend fun changeWeightRequest(
        data: WeightData,
        skipEnable: Boolean,
        imageList: List<String>?
    ): ResponseData<ChangeWeightData>? {
        // A new Retrofit instance is built for each request, using the shared OkHttp client and
        // the base URL returned by fetchCallUrl.
        val retrofit: Retrofit = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(fetchCallUrl()).build()
        val service = retrofit.create(ParcelService::class.java)
        // The !! throws if the "pno" argument is missing. The body carries weight, length, width
        // and height in that order, plus the skip flag and optional image keys.
        val dialogFragment = service.changeWeight(
            requireArguments().getString("pno")!!,
            ChangWeightBody(
                data.weight,
                data.length,
                data.width,
                data.height,
                skipEnable,
                image_keys = imageList
            )
        ).awaitFlashResponse(false, true, true)
        return dialogFragment
    }

    open fun setResultBack(data: WeightData) {
        val bundle = Bundle()
        bundle.putSerializable("weightData", data)
        // getInt returns 0 when "position" is absent, so the caller receives position 0 in that
        // case.
        bundle.putInt("position", requireArguments().getInt("position"))
        setFragmentResult(Activity.RESULT_OK, bundle)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
