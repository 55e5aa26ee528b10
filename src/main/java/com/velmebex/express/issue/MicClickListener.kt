package com.velmebex.express.issue

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.velmebex.express.permission.startRecordWithPermissionCheck
import com.velmebex.ids.R as ViewIds

/**
 * Tap toggles recording: while idle it hides the audio note and starts recording behind a
 * permission check; while recording it stops once the fragment is resumed and shows the note again.
 */
internal class MicClickListener(private val fragment: ReportKitIssueFragment) :
    (ImageView) -> Unit {
    override fun invoke(mic: ImageView) {
        if (!fragment.recordManager.mIsRecording) {
            fragment.requireView().findViewById<TextView>(ViewIds.id.fragment_rki_audio_note)
                .visibility = View.INVISIBLE
            fragment.startRecordWithPermissionCheck()
        } else {
            fragment.lifecycleScope.launchWhenResumed {
                fragment.stopRecordingAndShowNote()
            }
        }
    }
}
