/*
 * Loads the signer_category config list, appends it to signerList and binds a tag adapter to
 * choose_signer with the first tag preselected; a null list binds nothing.
 */
package com.velmebex.express.delivery

import com.velmebex.express.helper.DeliveryHelper
import com.velmebex.widget.flowlayout.TagFlowLayout

internal suspend fun SignerFragment.loadSignerCategories() {
    DeliveryHelper.deliveryService.getConfigItem("signer_category")?.let { list ->
        signerList.addAll(list)
        val adapter = SignerTagAdapter(signerList, this@loadSignerCategories)
        adapter.setSelectedList(setOf(0))
        requireView().findViewById<TagFlowLayout>(R.id.choose_signer).adapter = adapter
    }
}
