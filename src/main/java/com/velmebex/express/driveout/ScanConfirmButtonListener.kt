/*
 * Runs when the scan confirmation dialog's right button is tapped. It gathers the fragment's state
 * into a new CloseCarSignerFragment of type OPEN_CAR and starts it. The scanned car numbers go
 * both into the arguments bundle under "bar_list" and into an OpenCarBody, along with the remark
 * text, the _no radio state as forceClosure, and the uploaded photos.
 */
package com.velmebex.express.driveout

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import com.velmebex.ids.R.id as ViewIds
import com.velmebex.widget.dialog.HintDialog

internal class ScanConfirmButtonListener(screen: OpenCarScanFragment) : HintDialog.ButtonClickListener {
    private val screen: OpenCarScanFragment
    /**
     * The left button does nothing here.
     */
    override fun leftClick() {}
    override fun rightClick() {
        val closeCarSignerFragment = CloseCarSignerFragment()
        val bundle = Bundle()
        bundle.putSerializable("bar_list", screen.mCarNumList)
        closeCarSignerFragment.arguments = bundle
        // The !! throws if mOutProofData is not set before confirming.
        closeCarSignerFragment.proofId = screen.mOutProofData!!.id
        closeCarSignerFragment.outProofData = screen.mOutProofData
        closeCarSignerFragment.mType = CloseCarSignerFragment.OPEN_CAR
        val remark =
            screen.requireView().findViewById<View>(ViewIds.input_remark) as EditText
        val remarkText = remark.text.toString()
        val mySelf =
            screen.requireView().findViewById<View>(ViewIds._no) as RadioButton
        val forceClosure = mySelf.isChecked
        val carNumList = screen.mCarNumList
        // Each photo's objectKey fills both UploadDataOutBound fields; if photoList is null, the
        // body gets null.
        val photoList = screen.photoList?.map { item ->
            UploadDataOutBound(item.objectKey, item.objectKey)
        }
        closeCarSignerFragment.openCarBody =
            OpenCarBody(remarkText, forceClosure, carNumList, null, null, photoList)
        screen.start(closeCarSignerFragment)
    }

    init {
        this.screen = screen
    }
}
