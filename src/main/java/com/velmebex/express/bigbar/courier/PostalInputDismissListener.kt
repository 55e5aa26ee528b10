/*
 * Checks an entered postal code against the local address database. When a province code is found,
 * it fills the label order form: address text, speed option availability and the in/out province
 * radio, then refreshes pricing and speed data. The lookup runs off the UI thread, and every view
 * change goes through uiThread. An unknown code shows a toast and leaves the dialog open. A lookup
 * exception still accepts the code, treating it as out of province.
 */
package com.velmebex.express.bigbar.courier

import android.widget.RadioButton
import android.widget.Toast
import com.velmebex.express.core.getFlashAppDatabase
import com.velmebex.express.courier.R
import com.velmebex.express.insurance.SpeedLayout
import com.velmebex.ids.R as ViewIds
import com.velmebex.pricing.RateHelper
import com.velmebex.widget.dialog.PostalInputDialog
import com.velmebex.widget.tabview.TabView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class PostalInputDismissListener(private val fragment: LabelOrderFragment): PostalInputDialog.PostalDismissListener {
    override fun onDismiss(postal: String, dialog: PostalInputDialog) {
        // Province lookup runs in the background; the view is updated back on the UI thread
        doAsync {
            try {
                val provinceCode = getFlashAppDatabase().addressDao().queryProvinceCode(postal)
                when {
                    // A null or empty result keeps the dialog open so the user can enter another
                    // code.
                    provinceCode.isNullOrEmpty() -> {
                        uiThread {
                            val toast = Toast.makeText(fragment.requireActivity(),R.string.errorPostal, Toast.LENGTH_SHORT)
                            toast.show()
                        }
                    }
                    else -> {
                        val inProvince = RateHelper.isSameProvince(provinceCode.toString())
                        uiThread{
                            fragment.requireView().findViewById<TabView>(ViewIds.id.bgAddress).tvMiddle.text = postal
                            // Stored before setSpeedIsEnable, which is passed fragment.mPostal.
                            fragment.mPostal = postal
                            fragment.requireView().findViewById<SpeedLayout>(ViewIds.id._speed_layout).setSpeedIsEnable(fragment.mPostal,fragment.mUserProfile?.speed_enabled)
                            if (inProvince) fragment.requireView().findViewById<RadioButton>(ViewIds.id.inProvince).isChecked = true else fragment.requireView().findViewById<RadioButton>(ViewIds.id.outProvince).isChecked = true
                            dialog.dismiss()
                            // The province handling, price calculation and speed data request run
                            // only after the dialog is closed.
                            fragment.checkInProvince(inProvince)
                            fragment.calculatePrice()
                            fragment.getSpeedData(postal)
                        }
                    }
                }
            }catch (e: Exception){
                // Fallback path: the code is taken without validation, and no price or speed
                // refresh runs.
                uiThread {
                    fragment.requireView().findViewById<TabView>(ViewIds.id.bgAddress).tvMiddle.text = postal
                    fragment.mPostal = postal
                    dialog.dismiss()
                    fragment.checkInProvince(false)
                }
            }
        }
    }
}
