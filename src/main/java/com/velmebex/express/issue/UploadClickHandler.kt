/*
 * Once resumed, shows a loading dialog that cannot be cancelled and passes the handler, remark,
 * photos, video path and audio file to the view model's upload.
 */
package com.velmebex.express.issue

import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.velmebex.ids.R as ViewIds
import com.velmebex.widget.dialog.LoadingDialog

/**
 * Handling upload click operation.
 */
val UploadClickHandler: ReportKitIssueFragment.(TextView) -> Unit = {
    lifecycleScope.launchWhenResumed {
        loadingDialog = LoadingDialog(_mActivity).apply { setCancelable(false) }
        loadingDialog?.show()

        // Nameless photos count as taken. The first picked path is passed only when
        // compressedVideoPath is null.
        val (takenSelectedPhotos, pickedSelectedPhotos) = mSelectedPhotos.partition { it.name.isNullOrEmpty() }
        mViewModel.uploadWorkOrder(
            selectedHandler,
            requireView().findViewById<EditText>(ViewIds.id.fragment_rki_mark).text.toString(),
            takenSelectedPhotos,
            compressedVideoPath ?: pickedSelectedPhotos.map { it.path }.firstOrNull(),
            recordManager.audioFilePath
        )
    }
}
