/*
 * On confirm, shows the loading dialog and sets skipping_tips to the single value 2, replacing any
 * earlier list. It then resends the body through getSameParams, which also receives the dialog.
 */
package com.velmebex.express.bigbar.courier

import android.content.DialogInterface
import com.velmebex.express.parcel.data.QuickBody
import com.velmebex.widget.dialog.LoadingDialog

class OverweightConfirmAction(private val fragment: LabelOrderFragment, private val loadingDialog: LoadingDialog, private val quickBody: QuickBody) {

    operator fun invoke(it: DialogInterface) {
        loadingDialog.show()
        quickBody.skipping_tips = listOf(2)
        fragment.getSameParams(loadingDialog, quickBody)
    }
}
