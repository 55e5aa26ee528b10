/*
 * Handles a tap in the type grid by storing the tapped type in the fragment's mTypeData,
 * refreshing the type tab and closing the dialog. Before that, if the profile is untrusted, a type
 * is already set and the weight size is under 4, tapping id 10 or 11 calls cleanSelectUI.
 */
package com.velmebex.express.pickup.fill

import android.view.View
import android.widget.AdapterView
import com.velmebex.express.pickup.adapter.TypeAdapter
import com.velmebex.widget.dialog.BottomDialog

internal class TypeItemClickListener(
    private val dialog: BottomDialog,
    private val adapter: TypeAdapter,
    private val fragment: BaseFillFragment
) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val userProfile = fragment.mUserProfile
        if (userProfile != null) {
            // With no profile the check is skipped entirely, and a null mWeightData counts as size
            // 0, so 0 < 4 passes.
            if (!userProfile.trusted_enabled && fragment.mTypeData != null) {
                // user is not trusted and a type is already selected
                if (fragment.mWeightData?.getSize() ?: 0 < 4) {
                    // selected weight size is below 4
                    if (adapter.data[position].id == 10L || adapter.data[position].id == 11L) {
                        // types 10 and 11 clear the current selection
                        fragment.cleanSelectUI()
                    }
                }
            }
        }
        fragment.mTypeData = adapter.data[position]
        fragment.refreshTypeTab()
        dialog.dismiss()
    }
}
