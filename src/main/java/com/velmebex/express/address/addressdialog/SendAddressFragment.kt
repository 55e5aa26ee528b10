/*
 * Specialises the shared address-input screen for the sender address, supplying the sender title
 * and SEND_ADDRESS_TYPE to the base class.
 */
package com.velmebex.express.address.addressdialog

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import com.velmebex.express.address.BaseInputAddressFragment
import com.velmebex.express.courier.R
import com.velmebex.express.courier.R.id as ViewIds
import com.velmebex.widget.input.ClearImageEditText

@SuppressLint("ValidFragment")
class SendAddressFragment : BaseInputAddressFragment() {

    override val title: String? get() = _mActivity?.getString(R.string.hintChooseSenderAddress)

    override val titleType: Int? get() = SEND_ADDRESS_TYPE

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        // Runs after super.onViewPrepared, so the base layout exists; the inputOtherCell field is
        // hidden and takes no space on this screen.
        val editText = requireView().findViewById<ClearImageEditText>(ViewIds.inputOtherCell)
        editText.visibility = View.GONE
    }

}
