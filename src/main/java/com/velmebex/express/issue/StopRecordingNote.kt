/*
 * Stops the fragment's audio recording, then makes the audio note text visible.
 */
package com.velmebex.express.issue

import android.view.View
import android.widget.TextView
import com.velmebex.ids.R as ViewIds

suspend fun ReportKitIssueFragment.stopRecordingAndShowNote() {
    recordManager.stopRecord()
    requireView().findViewById<TextView>(ViewIds.id.fragment_rki_audio_note).visibility = View.VISIBLE
}
