/*
 * Ticks once a second over a millisecond playback duration while the fragment is resumed and
 * playback continues.
 */
package com.velmebex.express.issue

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay

internal class PlaybackCountdown(private val fragment: ReportKitIssueFragment) :
    (Int) -> Unit {
    override fun invoke(duration: Int) {
        fragment.lifecycleScope.launchWhenResumed {
            // Integer division drops the remainder, so 2500 gives 2 ticks.
            var i = duration / 1000
            while (fragment.recordManager.mIsPlaying && i != 0) {
                delay(1000)
                i--
            }
        }
    }
}
