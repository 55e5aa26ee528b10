/*
 * Scan screen whose BaseScanFragment parent passes each scanned code to scanResult. scanResult
 * shows the code and opens the category chooser with that code as the parcel number.
 */
package com.velmebex.express.tipsoff

import android.os.Bundle
import android.view.View
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.input.data.InputData
import kotlinx.android.synthetic.main.fragment_choose_tips_scan.*

class ChooseTipsScanFragment : BaseScanFragment() {

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)

    }

    // Runs for every result whatever isFromScanner says, and does not use inputData.
    override fun scanResult(result: String, isFromScanner: Boolean, inputData: InputData?) {
        parcelId.tvMiddle.text = result
        start(ChooseTipOffFragment().apply {
            this.mPno = result
        })
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_choose_tips_scan
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

}
