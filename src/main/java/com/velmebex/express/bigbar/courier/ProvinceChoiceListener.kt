/*
 * When the province dialog closes, checks the in-province or out-province radio button to match
 * the choice. In both cases it clears the fragment's district and city codes.
 */
package com.velmebex.express.bigbar.courier

import android.widget.RadioButton
import com.velmebex.ids.R as ViewIds
import com.velmebex.widget.dialog.ProvinceDialog

class ProvinceChoiceListener(private val fragment: LabelOrderFragment) : ProvinceDialog.ProvinceDismissListener {

    override fun onDismiss(inProvince: Boolean) {
        if (inProvince){
            fragment.requireView().findViewById<RadioButton>(ViewIds.id.inProvince)
        }else{
            fragment.requireView().findViewById<RadioButton>(ViewIds.id.outProvince)
        }.let {
            it.isChecked = true
        }
        fragment.mDistrictCode = null
        fragment.mCityCode = null
    }
}
