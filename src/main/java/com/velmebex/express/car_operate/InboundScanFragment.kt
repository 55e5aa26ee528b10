/*
 * Extends CarOperateFragment with its own title and car handling. For each car id given to
 * operationCar, it fetches out-proof data from DriveService under a non-cancelable loading dialog.
 * Depending on the route's van_line_mode, it then either shows a toast and stays on this screen or
 * passes the result on to OpenCarScanFragment.
 */
package com.velmebex.express.car_operate

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.DriveService
import com.velmebex.express.driveout.OpenCarScanFragment
import com.velmebex.express.parcel.data.OperationReturnData
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.titlebar.TitleBar
import retrofit2.Retrofit

open class InboundScanFragment : CarOperateFragment() {

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        requireView().findViewById<TitleBar>(R.id.titleBar).tvTitle.text = getString(R.string.jieche)
    }

    override fun operationCar(carId: String, isFromScanner: Boolean) {
        super.operationCar(carId, isFromScanner)
        // The inherited showing flag stays true from here until the response arrives.
        showing = true
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        loadingDialog.show()
        lifecycleScope.launchWhenCreated {
            // A new DriveService is built per call with the shared OkHttp client and the
            // fetchCallUrl base, and isFromScanner is forwarded to the request.
            val outProofData = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build().create(DriveService::class.java).getOutProofData(carId, isFromScanner)
                    .awaitFlashResponse()
            loadingDialog.dismiss()
            showing = false
            // Only a non-null response with code 1 and non-null data goes further; otherwise
            // closing the dialog is all that happens.
            outProofData?.takeIf { it.code == 1 }?.let { move ->
                move.data?.let {
                    // van line mode 3 is not counted toward attendance
                    if (it.van_line_mode == 3) {
                        Toast.makeText(requireActivity(), getString(R.string.this_route_no_caculate_attendance), Toast.LENGTH_SHORT).show()
                    } else {
                        // Passes the record id and plate number to dataChange; plate_number is
                        // force-unwrapped here.
                        dataChange(OperationReturnData(it.id, it.plate_number!!))
                        // Replaces this screen with OpenCarScanFragment, passing the car id under
                        // packNubm and the whole response data under packData.
                        startWithPop(OpenCarScanFragment().also {
                            it.arguments = Bundle().apply {
                                putString("packNubm", carId)
                                putSerializable("packData", move.data)
                            }
                        })
                    }
                }
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
