/*
 * A package code, scanned or typed, is checked twice before the unpacking detail screen opens.
 * scanResult sends the code to checkOpen, which asks ParcelService whether it may be opened; on
 * code 1 it fills the number and destination fields and enables the start button. Pressing start
 * reads the shown number back and calls getUnpackPackageInfo, and a code-1 response with data is
 * passed to OpenFragment as a serialized argument. Each request shows a non-cancelable loading
 * dialog that is dismissed once the awaited response returns.
 */
package com.velmebex.express.bigbar.keeper.open

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.BaseResponse
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.input.data.InputData
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.PackageInfoReturn
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.fragment_open_prepare.*
import retrofit2.Retrofit

class OpenPrepareFragment : BaseScanFragment() {
    companion object {
        const val KEY_PACK_DETAIL_INFO = "packDetailInfo"
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_open_prepare
    }

    override fun getInputParams(): Bundle {
        val hint = _mActivity.getString(R.string.hintInputPackNo)
        val title = _mActivity.getString(R.string.inputPackNumber)
        return Bundle().apply {
            putBoolean("isNoTh", false)
            putString("inputHint", hint)
            putString("title", title)
        }
    }

    override fun scanResult(result: String, isFromScanner: Boolean, inputData: InputData?) {
        checkOpen(result, isFromScanner)
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        initListener()
    }

    private fun initListener() {
        packNumber.setOnClickListener {
            // Tapping the number field does not edit it here; it simulates a click on the title
            // bar's right-hand view.
            titleBar.tvRight.performClick()
        }
        startOpen.setOnClickListener {
            // This sends the trimmed text that showPackageInfo last wrote into the field, and
            // showPackageInfo is also where this button gets enabled.
            queryPackageInfo(packNumber.tvMiddle.text.toString().trim())
        }
    }

    private fun openPackageDetail(pir: PackageInfoReturn) {
        val openFragment = OpenFragment()
        val bundle = Bundle()
        bundle.putSerializable(KEY_PACK_DETAIL_INFO, pir)
        openFragment.arguments = bundle
        start(openFragment)
    }

    /**
     * isFromScanner defaults to true and goes to the service unchanged, while scanResult passes
     * its own value.
     */
    protected fun checkOpen(pkgCode: String, isFromScanner: Boolean = true) {
        val loading = LoadingDialog(_mActivity)
        loading.setCancelable(false)
        loading.show()
        lifecycleScope.launchWhenCreated {
            val response = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(ParcelService::class.java)
                .checkInvalidOpenPackage(pkgCode, isFromScanner)
                .awaitFlashResponse()
            // The dialog is dismissed before the code check, so a null or non-1 response still
            // closes it.
            loading.dismiss()
            // Only code 1 counts as success, and any other code or a null response leaves the
            // screen as it was.
            response?.takeIf {
                it.code == 1
            }?.let {
                // 显示包裹信息
                showPackageInfo(it)
            }
        }
    }

    private fun queryPackageInfo(pkgCode: String) {
        val loading = LoadingDialog(_mActivity)
        loading.setCancelable(false)
        loading.show()
        lifecycleScope.launchWhenCreated {
            val response = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(ParcelService::class.java)
                .getUnpackPackageInfo(pkgCode)
                .awaitFlashResponse()
            loading.dismiss()
            response?.takeIf {
                it.code == 1
            }?.apply {
                this.data?.let {
                    openPackageDetail(it)
                }
            }
        }
    }

    private fun showPackageInfo(response: BaseResponse) {
        (response as? ResponseData<PackageInfoReturn>)?.data?.let {
            packNumber.tvMiddle.text = it.pack_no
            // Category 1 shows the direction store code, and any other category shows the
            // unsealing store name.
            if (it.pack_category == 1) {
                destination.tvMiddle.text = it.direction_store_code
            } else {
                destination.tvMiddle.text = it.unseal_store_name
            }
            // When this flag is set, the current user's store name replaces either value above, so
            // this check must come after the category branch.
            if (it.invalid_pack_no_flag) {
                destination.tvMiddle.text = UserDataServiceFileImpl.getInstance().getUserInfo()?.store_name
            }
            startOpen.isEnabled = true
        }
    }

}
