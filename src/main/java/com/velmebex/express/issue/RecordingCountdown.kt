/*
 * While recording, a coroutine that runs only while the fragment is resumed redraws the wave view
 * from the recorder's amplitude every 100 ms and labels it with the seconds left every second.
 * When the countdown reaches zero, a second resumed-only coroutine shows a non-cancelable loading
 * dialog and stops the recorder. Both loops end once mIsRecording turns false.
 */
package com.velmebex.express.issue

import androidx.lifecycle.lifecycleScope
import com.velmebex.ids.R as ViewIds
import com.velmebex.widget.audiorecord.LineWaveVoiceView
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

internal class RecordingCountdown(private val fragment: ReportKitIssueFragment) :
    Function1<Long, Unit> {
    override fun invoke(startTime: Long) {
        fragment.lifecycleScope.launchWhenResumed {
            // Started as a child coroutine so the amplitude refresh runs alongside the countdown
            // loop below.
            async {
                while (fragment.recordManager.mIsRecording) {
                    fragment.requireView().findViewById<LineWaveVoiceView>(ViewIds.id.fragment_media_record_wave)
                        .refreshElement(fragment.recordManager.getMaxAmplitude())
                    delay(100)
                }
            }
            while (fragment.recordManager.mIsRecording) {
                // Seconds left of the 180 s recording limit
                val l = ((180000 - (System.currentTimeMillis() - startTime)) / 1000).coerceAtLeast(0L)
                fragment.requireView().findViewById<LineWaveVoiceView>(ViewIds.id.fragment_media_record_wave)
                    .setText("${l}s")
                // Integer division truncates: after 179.5 s, (180000 - 179500) / 1000 gives 0, so
                // stopping starts half a second early.
                if (l == 0L) {
                    fragment.lifecycleScope.launchWhenResumed {
                        fragment.loadingDialog = LoadingDialog(fragment._mActivity)
                        fragment.loadingDialog?.setCancelable(false)
                        fragment.loadingDialog?.show()
                        fragment.recordManager.stopRecord()
                    }
                    break
                }
                delay(1000)
            }
        }
    }
}
