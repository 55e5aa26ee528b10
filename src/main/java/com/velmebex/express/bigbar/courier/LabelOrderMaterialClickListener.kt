/*
 * Opens material pack selection for the label order, unless the customer's profile disables it; in
 * that case a short toast explains why.
 */
package com.velmebex.express.bigbar.courier

import android.view.View
import android.widget.Toast
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.fill.ChooseMaterialFragment

class LabelOrderMaterialClickListener(private val fragment: LabelOrderFragment): View.OnClickListener{
    override fun onClick(v: View?) {
        // Only an explicit false blocks this; a null profile or null flag goes on to the chooser.
        if (fragment.mUserProfile?.display_material_enabled == false) {
            val textNotify = fragment.getString(R.string.this_customer_cannot_support_material_pack)
            val toast = Toast.makeText(
                fragment.requireActivity(),
                textNotify,
                Toast.LENGTH_SHORT
            )
            toast.show()
        } else {
            fragment.startForResult(ChooseMaterialFragment(),4)
        }
    }
}
