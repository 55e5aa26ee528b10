/*
 * Drives the screen for opening a pack: it shows the pack's number, destination and parcel list,
 * records each scanned parcel number and submits the result. Parcels listed as sealed in the pack
 * start in packSealParcels, and a scan that matches one moves it into scannedParcels; an unmatched
 * scan is added at the top with a province abbreviation. packScans holds every accepted scan and
 * gates both the complete button and the back confirmation. Completion posts all scans and, for
 * certain server error codes, offers a retry with force set; an adapter callback can instead
 * report a listed parcel as not found.
 */
package com.velmebex.express.bigbar.keeper.open

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.bigbar.ParcelDetailFragment
import com.velmebex.express.bigbar.adapter.UnpackAdapter
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.configuration.data.ProvinceAbbreviation
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.driveout.DriveService
import com.velmebex.express.driveout.UnPackUploadNotFindBody
import com.velmebex.express.input.data.InputData
import com.velmebex.express.pack.data.PackScanData
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.OpenPackageBody
import com.velmebex.express.parcel.data.PackageInfoReturn
import com.velmebex.express.parcel.data.ParcelDisplayInfo
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.fragment_open.*
import org.jetbrains.anko.alert
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import com.velmebex.express.update.R as UpdateR

class OpenFragment : BaseScanFragment() {
    companion object {
        const val PARCEL_LIST_KEY = "parcelList"
    }

    /**
     * Parcels of the pack not yet scanned or reported not found; the complete button asks for
     * confirmation while this still has items. Null when the pack detail was never loaded.
     */
    private var packSealParcels: ArrayList<ParcelDisplayInfo>? = null
    /**
     * Pack number from the loaded detail, sent with each not-found report.
     */
    private var packNo: String? = null
    /**
     * Rows shown in the list: matched sealed parcels are appended, unmatched scans are inserted at
     * index 0.
     */
    private val scannedParcels = arrayListOf<ParcelDisplayInfo>()
    /**
     * One entry per accepted scan, compared case-insensitively so the same number is never
     * recorded twice; its numbers and the entries themselves form the completion request.
     */
    private val packScans: ArrayList<PackScanData> = arrayListOf()
    /**
     * Keyed by the uppercased first four characters of a parcel number, filled once by initData.
     */
    private val provinceAbbreviations = hashMapOf<String, ProvinceAbbreviation>()

    private fun onListChanged() {
        // 列表变化时调用，目前无额外操作
    }

    override fun getLayoutRes(): Int = R.layout.fragment_open

    /**
     * The order matters: initView creates the list adapter that initListener attaches its
     * callbacks to, and province abbreviations are only needed once scans arrive.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        initView()
        initListener()
        initData()
    }

    private fun updateCompleteButton() {
        completeOpen.isEnabled = packScans.isNotEmpty()
    }

    private fun initData() {
        ConfigurationReader.instance().getProvinceAbbreviations()?.let {
            provinceAbbreviations.putAll(it)
        }
    }

    /**
     * When any listed parcel remains unscanned, the user must confirm before completing.
     */
    private fun initListener() {
        completeOpen.setOnClickListener {
            if (packSealParcels.isNullOrEmpty()) {
                completeOpenOperate()
            } else {
                showNotCompleteDialog()
            }
        }

        // If initView found no pack detail, no adapter was set, this check fails and no list
        // callbacks are attached.
        parcelList.adapter.let { adapter ->
            if (adapter is UnpackAdapter) {
                adapter.setListener(object : UnpackAdapter.UnpackListener {
                    // Asks for confirmation, then reports the parcel as not in the pack and
                    // removes it locally only after the server answers with code 1; a null
                    // response or any other code leaves the lists unchanged.
                    override fun removeData(position: ParcelDisplayInfo) {
                        requireActivity().alert {
                            title = getString(R.string.confirm_select_not_in_pack)
                            message = getString(R.string.not_in_pack_tips)
                            positiveButton(UpdateR.string.confirm) {
                                lifecycleScope.launchWhenCreated {
                                    val loadingDialog = LoadingDialog(_mActivity).apply {
                                        setCancelable(false)
                                        show()
                                    }
                                    try {
                                        Retrofit.Builder()
                                            .client(OKHttpWrapper.getClientInstance())
                                            .addConverterFactory(GsonConverterFactory.create())
                                            .baseUrl(fetchCallUrl())
                                            .build()
                                            .create(DriveService::class.java)
                                            .unpackUploadNotFind(
                                                position.current_pno,
                                                UnPackUploadNotFindBody(packNo!!)
                                            )
                                            .awaitFlashResponse().let {
                                                loadingDialog.dismiss()
                                                it ?: return@launchWhenCreated
                                                if (it.code != 1) {
                                                    return@launchWhenCreated
                                                }
                                                // Removing it from packSealParcels as well means
                                                // completing no longer counts it as an unscanned
                                                // parcel; packScans is not touched.
                                                packSealParcels?.remove(position)
                                                scannedParcels.remove(position)
                                                parcelList.adapter.let { adapter ->
                                                    if (adapter is UnpackAdapter) {
                                                        adapter.updateData(scannedParcels)
                                                    }
                                                }
                                                onListChanged()
                                            }
                                    } finally {
                                        // Covers the path where the call throws before the dismiss
                                        // inside let runs.
                                        if (loadingDialog.isShowing) {
                                            loadingDialog.dismiss()
                                        }
                                    }
                                }
                            }
                            negativeButton(UpdateR.string.cancel) {}
                        }.show()
                    }

                    // Passes the parcel number of the adapter row at this position to the detail
                    // page; it is null if the adapter is not an UnpackAdapter.
                    override fun toDetailPage(position: Int) {
                        val packDetailFragment = ParcelDetailFragment()
                        val packDetailFragmentBundle = Bundle()
                        packDetailFragmentBundle.putSerializable(
                            "pno",
                            parcelList.adapter.let { adapter ->
                                (adapter as? UnpackAdapter)?.mDatas?.get(position)?.current_pno
                            })
                        packDetailFragment.arguments = packDetailFragmentBundle
                        start(packDetailFragment)
                    }
                })
            }
        }
    }

    /**
     * A scan that matches listed parcels moves every matching entry from packSealParcels into
     * scannedParcels but records a single PackScanData. With no match, or when packSealParcels is
     * null (filter then yields null), the scan goes to addScanItem instead. For example, scanning
     * "ab123" when "AB123" is listed moves that parcel and records "ab123" as typed.
     */
    protected fun checkParcelScan(orderId: String, fromScanner: Boolean) {
        // Repeated scans are ignored, also when they differ only in letter case.
        if (packScans.any { it.pno.equals(orderId, true) }) return
        packSealParcels?.filter {
            it.current_pno.equals(
                orderId,
                true
            )
        }.also {
            if (it.isNullOrEmpty()) {
                addScanItem(orderId, fromScanner)
            } else {
                packSealParcels?.removeAll(it)
                packScans.add(PackScanData(orderId, fromScanner))
                scannedParcels.addAll(it)
                parcelList.apply {
                    (adapter as? UnpackAdapter)?.updateData(scannedParcels)
                }
                onListChanged()
            }
        }
        updateCompleteButton()
    }

    /**
     * Expects a PackageInfoReturn under "packDetailInfo"; without it a toast is shown and back
     * navigation is triggered, and nothing else is set up.
     */
    private fun initView() {
        arguments?.let {
            val packageInfo = it.getSerializable("packDetailInfo") as? PackageInfoReturn
            if (packageInfo == null) {
                Toast.makeText(requireActivity(), R.string.hintReInputInfo, Toast.LENGTH_SHORT).show()
                _mActivity.onBackPressed()
            }
            packageInfo?.run {
                packSealParcels = pack_seal_details

                packNumber.tvMiddle.text = pack_no
                packNo = pack_no

                // Category 1 shows the direction store code, and any other category shows the
                // unseal store name. When invalid_pack_no_flag is set, the signed-in user's store
                // name replaces either.
                if (packageInfo.pack_category == 1) {
                    destination.tvMiddle.text = direction_store_code
                } else {
                    destination.tvMiddle.text = es_unseal_store_name
                }

                if (packageInfo.invalid_pack_no_flag) {
                    destination.tvMiddle.text =
                        UserDataServiceFileImpl.instance.getUserInfo()?.store_name
                }

                parcelList.run {
                    layoutManager = LinearLayoutManager(this@OpenFragment.context)
                    adapter = UnpackAdapter().apply {
                        mIsShowNotFind = false
                        mIsFromOpen = true
                    }
                }
            }
        }
    }

    /**
     * Rejects any result containing a character outside ASCII letters and digits, so "AB-123"
     * shows an error toast while "AB123" is checked.
     */
    override fun scanResult(result: String, isFromScanner: Boolean, inputData: InputData?) {
        if (result.contains(Regex("[^a-zA-Z0-9]"))) {
            Toast.makeText(requireActivity(), R.string.scanErrorPleaseAgain, Toast.LENGTH_SHORT).show()
            return
        }
        checkParcelScan(result, isFromScanner)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Returning true consumes the back press, so nothing is left without confirmation once at
     * least one scan is recorded.
     */
    override fun onBackPressedSupport(): Boolean {
        if (packScans.isNotEmpty()) {
            showBackConfirmDialog()
            return true
        }

        return super.onBackPressedSupport()
    }

    private fun showBackConfirmDialog() {
        HintDialog(_mActivity).apply {
            setMessage(getString(R.string.openBackHint))
            setButtonMessage(leftText = getString(R.string.stayOnPage),
                rightText = getString(R.string.confirmBack))
            setListener(object : HintDialog.ButtonClickListener {
                override fun leftClick() {

                }

                // Confirming closes the whole activity rather than just this fragment.
                override fun rightClick() {
                    _mActivity.finish()
                }
            })
            show()
        }
    }

    /**
     * force is false on the first attempt and true only when it is resent from the retry dialog.
     * The server receives the pack number as shown on screen, the scanned numbers and the scan
     * records.
     */
    private fun completeOpenOperate(force: Boolean = false) {
        val loadingDialog = LoadingDialog(_mActivity).apply {
            setCancelable(false)
            show()
        }

        lifecycleScope.launchWhenCreated {
            try {
                Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(ParcelService::class.java)
                    .completeOpen(
                        OpenPackageBody(
                            packNumber.tvMiddle.text.toString(),
                            packScans.map { it.pno }.toMutableList(),
                            force,
                            packScans
                        )
                    ).awaitFlashResponse(throwOnUnhandled = true).let {
                        loadingDialog.dismiss()
                        if (it?.code == 1) {
                            finishWithSuccess()
                        }
                    }
            } catch (e: FlashErrorResponse) {
                when (e.errorResponse.code) {
                    // Only these two codes offer a forced resend; every other error just shows its
                    // message.
                    101207, 101209 -> {
                        showRetryDialog(e.errorResponse.message)
                    }
                    else -> {
                        Toast.makeText(requireActivity(), e.errorResponse.message, Toast.LENGTH_SHORT).show()
                    }
                }
            } finally {
                // Dismisses the dialog on the error path too.
                if (loadingDialog.isShowing) {
                    loadingDialog.dismiss()
                }
            }
        }
    }

    private fun finishWithSuccess() {
        Toast.makeText(requireActivity(), R.string.openPackageSuccess, Toast.LENGTH_SHORT).show()
        _mActivity.finish()
    }

    /**
     * The left button resends the completion with force set to true; the right button closes
     * without action.
     */
    private fun showRetryDialog(message: String) {
        HintDialog(_mActivity).apply {
            setListener(object : HintDialog.ButtonClickListener {
                override fun leftClick() {
                    completeOpenOperate(true)
                }

                override fun rightClick() {

                }
            })
            val nullBtnText = resources.getString(UpdateR.string.cancel)
            setButtonMessage(leftText = getString(R.string.common), rightText = nullBtnText)
            setMessage(message)
        }.show()
    }

    /**
     * Confirming here completes without force, even though some listed parcels were never scanned.
     */
    private fun showNotCompleteDialog() {
        HintDialog(_mActivity).apply {
            setMessage(getString(R.string.notCompleteOpen))
            setButtonMessage(
                leftText = getString(R.string.stayOnPage),
                rightText = getString(UpdateR.string.confirm)
            )
            setListener(object : HintDialog.ButtonClickListener {
                override fun leftClick() {

                }

                override fun rightClick() {
                    completeOpenOperate(false)
                }
            })
            show()
        }
    }

    /**
     * Handles scans that match no listed parcel. The lookup key is the first four characters
     * uppercased, or the whole number if it has four or fewer, so "ab12345" uses "AB12". A missing
     * province still adds the row, with a null abbreviation, because the result goes through let
     * rather than ?.let.
     */
    private fun addScanItem(pno: String, isFromScan: Boolean) {
        packScans.add(PackScanData(pno, isFromScan))
        provinceAbbreviations[if (pno.length > 4) pno.substring(0, 4)
            .toUpperCase() else pno.toUpperCase()]?.abbreviation.let {
            scannedParcels.add(0, ParcelDisplayInfo(pno, it, true))
            parcelList.apply {
                (adapter as? UnpackAdapter)?.updateData(scannedParcels)
            }
        }
        onListChanged()
        updateCompleteButton()
    }
}
