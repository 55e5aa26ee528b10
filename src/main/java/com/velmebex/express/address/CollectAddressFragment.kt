/*
 * Specialises the shared address-input screen for the collect address: it supplies the title and
 * type that the base class reads, relabels the title bar once the view is ready, and takes over
 * the 99-parcel check. When the origin and chosen addresses share a province and city but differ
 * in district, and the parcel is a 99 parcel, the user must confirm in a dialog before toConfirm
 * runs. In every other case the base class check decides.
 */
package com.velmebex.express.address

import android.os.Bundle
import android.view.View
import com.velmebex.express.courier.R
import com.velmebex.express.update.R as UpdateR
import com.velmebex.express.courier.R.id as ViewIds
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.titlebar.TitleBar

class CollectAddressFragment : BaseInputAddressFragment() {

    override val title: String? get() = _mActivity?.getString(R.string.hintChooseReceiverAddress)

    override val titleType: Int? get() = COLLECT_ADDRESS_TYPE

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        // The view exists here because super.onViewPrepared has already run, so the heading text
        // set below is what the title bar shows.
        val titleBar: TitleBar = requireView().findViewById(ViewIds.address_title)
        titleBar.tvTitle.text = resources.getText(R.string.fill_collect_address)
    }

    /**
     * Example: both addresses are in one province and city, the districts differ and mIs99Parcel
     * is true, so the dialog is shown and false is returned at once. toConfirm then runs later,
     * and only from the confirm button.
     */
    override fun toCheck99(phoneNumber1: String, phoneNumber2: String?): Boolean {
        // Only another district within the same province and city asks to turn a 99 parcel into a normal one
        if (mAddressOriginItem?.district_code != mAddressTableItem?.district_code &&
                mAddressOriginItem?.province_code == mAddressTableItem?.province_code &&
                mAddressOriginItem?.city_code == mAddressTableItem?.city_code) {
            if (mIs99Parcel) {
                val dialog = HintDialog(_mActivity)
                dialog.setMessage(getString(R.string.this_parcel_is_99_to_transfer_normal))
                dialog.setButtonMessage(getString(UpdateR.string.confirm), getString(UpdateR.string.cancel))
                dialog.setListener(object : HintDialog.ButtonClickListener {
                    override fun leftClick() {
                        toConfirm(phoneNumber1, phoneNumber2)
                    }

                    // Cancel runs nothing, so nothing is submitted.
                    override fun rightClick() {}
                })
                dialog.show()
                return false
            }
        }
        return super.toCheck99(phoneNumber1, phoneNumber2)

    }

}
