/*
 * A scan screen for vehicle proofs that runs in one of two modes, arrival or outbound, chosen by
 * the "TYPE" argument. Each scan posts the scanned text to the matching DriveService endpoint and,
 * on success, fills the proof panel and enables the confirm button. Confirm forwards the loaded
 * proof to a follow-up scan screen. In arrival mode that screen is opened for a result, so
 * returning re-runs the last scan to refresh the panel. A finish-unload action appears only for
 * hub-enabled arrival proofs and posts the remembered proof id.
 */
package com.velmebex.express.driveout

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.fragment.BaseFragment
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.bigbar.keeper.ArrivalScanFragment
import com.velmebex.express.bigbar.keeper.NewArrivalScanFragment
import com.velmebex.express.bigbar.keeper.NewOutScanFragment
import com.velmebex.express.car_operate.CarOperationActivity
import com.velmebex.express.car_operate.InboundScanFragment
import com.velmebex.express.courier.R
import com.velmebex.express.input.data.InputData
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.scan.hasScanDevice
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.fragment_drive_out.*
import org.jetbrains.anko.support.v4.alert
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.toast
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import kotlin.reflect.KClass

class DriveOutScanFragment : BaseScanFragment() {

    /**
     * REFRESH is the request code for the arrival follow-up screen, and the other two values are
     * the mode numbers held in mType.
     */
    companion object {
        const val REFRESH = 100
        const val DAOJIANSAOMIAO = 0
        const val FAJIANCHUCANG = 1
    }

    /**
     * Holds the mode; it stays at the arrival value unless onViewPrepared finds a "TYPE" argument.
     */
    var mType = DAOJIANSAOMIAO
    @JvmField
    var mData: OutProofData? = null
    /**
     * Holds the scanned text only when finish-unload is shown, and is null otherwise, so both
     * refresh and finish-unload depend on it.
     */
    var mProofId: String? = null

    override fun getLayoutRes(): Int {
        return R.layout.fragment_drive_out
    }

    override fun scanResult(result: String, isFromScanner: Boolean, inputData: InputData?) {
        val loading = LoadingDialog(_mActivity)
        loading.show()
        lifecycleScope.launchWhenCreated {
            try {
                // Both branches build a Retrofit client the same way and differ in the endpoint
                // and in the arguments passed to awaitFlashResponse.
                val response = if (mType == FAJIANCHUCANG) {
                    Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(DriveService::class.java)
                        .getOutScanProofData(result, isFromScanner)
                        .awaitFlashResponse()
                } else {
                    Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(DriveService::class.java)
                        .getArrivalProofData(result, isFromScanner)
                        .awaitFlashResponse(false, true)
                }
                // The spinner is closed before the views change; the finally block closes it again
                // for the exception path.
                if (loading.isShowing) loading.dismiss()
                // Only code 1 counts as success, so a response with code 0 or a null response
                // leaves the panel unchanged.
                val data = if (response?.code == 1) response.data else null
                data?.apply {
                    // Stops view updates once the fragment is detached or the activity is
                    // finishing, because the coroutine can resume after that.
                    if (isDetached) return@launchWhenCreated
                    if (_mActivity.isFinishing) return@launchWhenCreated
                    clContent.visibility = View.VISIBLE
                    proof_id.tvMiddle.text = data.id
                    car_num.tvMiddle.text = data.plate_number
                    root_id.tvMiddle.text = data.van_line_name
                    _confirm.isEnabled = true
                    mData = this
                    // The explicit true check treats a null hub_enabled as false. For example, an
                    // arrival proof with hub_enabled null hides the button and clears mProofId.
                    if (mType == DAOJIANSAOMIAO && data.hub_enabled == true) {
                        _finish_unload.visibility = View.VISIBLE
                        _finish_unload.isEnabled = data.unloading_enabled ?: false
                        mProofId = result
                    } else {
                        _finish_unload.visibility = View.GONE
                        mProofId = null
                    }
                }
            } catch (throable: FlashErrorResponse) {
                val errorResponse = throable.errorResponse
                // Error 101405 opens a dialog whose left button moves to inbound scanning. Any
                // other error only shows its message as a toast.
                if (errorResponse.code == 101405) {
                    val hintDaialog = HintDialog(_mActivity)
                    hintDaialog.setListener(object : HintDialog.ButtonClickListener {
                        override fun leftClick() {
                            startActivity<CarOperationActivity>(
                                "fragment_class_name" to InboundScanFragment::class.java.canonicalName
                            )
                        }

                        // Left empty, so this button only closes the dialog.
                        override fun rightClick() {
                        }
                    })
                    hintDaialog.hintCancelView()
                    hintDaialog.setMessage(errorResponse.message)
                    hintDaialog.show()

                } else {
                    toast(errorResponse.message)
                }
            } finally {
                loading.dismiss()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This runs only after the arrival follow-up screen, and only when a hub-enabled proof was
        // loaded. It reloads that proof as if it came from the scanner.
        if (requestCode == REFRESH && !TextUtils.isEmpty(mProofId)) {
            scanResult(mProofId!!,true)
        }
    }

    override fun onViewPrepared(contentView: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(contentView, savedInstanceState)
        // With no arguments the default mode stays. A bundle without the key gives 0, which is
        // also the arrival mode.
        arguments?.getInt("TYPE")?.let { mType = it }
        titleBar.tvTitle.text = getString(if (mType == FAJIANCHUCANG) R.string.shipment_warehouse else R.string.arrival_warehouse)
        if (mType == FAJIANCHUCANG) {
            _tips_text.text = getString(R.string.in_car_tips)
        } else {
            _tips_text.text = getString(R.string.out_car_tips)
        }
        inputTitle = getString(R.string.input_proof)
        _confirm.setOnClickListener {
            when (mType) {
                // Arrival opens for a result with REFRESH, so returning triggers onActivityResult;
                // outbound has no return path.
                DAOJIANSAOMIAO -> startActivityForResult<CourierShellActivity>(
                    REFRESH,
                    "fragment_class_name" to NewArrivalScanFragment::class.java.canonicalName,
                    "params" to Bundle().apply { putSerializable("packNubm", mData) }
                )
                FAJIANCHUCANG -> startActivity<CourierShellActivity>(
                    "fragment_class_name" to NewOutScanFragment::class.java.canonicalName,
                    "params" to Bundle().apply { putSerializable("packNubm", mData) }
                )

            }

        }
        _skip.setOnClickListener {
            when (mType) {
                // Skip has a branch only for arrival, so in outbound mode a tap does nothing.
                DAOJIANSAOMIAO -> startActivity<CourierShellActivity>(
                    "fragment_class_name" to ArrivalScanFragment::class.java.canonicalName
                )
            }
        }
        _finish_unload.setOnClickListener {
            alert {
                message = getString(R.string.finsh_unload_tips)
                positiveButton(getString(R.string.confirm)) {
                    finishUpload()
                }
                negativeButton(getString(R.string.cancel)) {

                }
            }.show()
        }
    }

    /**
     * Posts mProofId, so it relies on a prior arrival scan having set it; the button is reachable
     * only after that.
     */
    fun finishUpload() {
        val loading = LoadingDialog(_mActivity)
        loading.show()
        lifecycleScope.launchWhenCreated {
            try {
                val response = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(DriveService::class.java)
                    .finishUnload(FinishUnloadBody(proof_id = mProofId!!))
                    .awaitFlashResponse(false, true)
                if (loading.isShowing) {
                    loading.dismiss()
                }
                // On success the button is disabled so the same proof cannot be finished twice
                // from this view.
                if (response?.code == 1) {
                    toast(getString(R.string.unload_finshed))
                    _finish_unload.isEnabled = false
                }
            } catch (exception: FlashErrorResponse) {
                // Error 102116 disables the button as well. Every error still shows its message.
                if (exception.errorResponse.code == 102116) {
                    _finish_unload.isEnabled = false
                }
                toast(exception.errorResponse.message)
            } finally {
                loading.dismiss()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Picks the first class name when a scan device is present, the second otherwise.
    private fun <T : BaseFragment> getFrag(none: KClass<in T>, other: KClass<in T>) =
        if (hasScanDevice()) none.java.canonicalName else other.java.canonicalName

}
