/*
 * Opens the material picker for a result, unless the user profile explicitly disables material
 * packs, in which case it only shows a toast.
 */
package com.velmebex.express.bigbar.courier

import android.view.View
import android.widget.Toast
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.fill.ChooseMaterialFragment

internal class MaterialClickListener(private val owner: DeviceLabelOrderFragment) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        val customer = owner.mUserProfile
        if (customer?.display_material_enabled == false) {
            Toast.makeText(
                owner.requireActivity(),
                owner.getString(R.string.this_customer_cannot_support_material_pack),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            // A null profile or a null flag also reaches this branch.
            owner.startForResult(ChooseMaterialFragment(), 4)
        }
    }
}
