/*
 * Plays a sound resource and runs a callback once it ends on its own, tracking live players in a
 * set so stop can release them. The callback runs after the player is removed and released.
 * Players ended through stop never invoke it.
 */
package com.velmebex.express.util

import android.content.Context
import android.media.MediaPlayer

object SoundPlayer {
    private val mpSet: HashSet<MediaPlayer> = HashSet<MediaPlayer>()

    fun play(context: Context, resId: Int, block: () -> Unit) {
        // If create fails, play returns without ever calling block.
        val media = MediaPlayer.create(context, resId) ?: return
        media.setOnCompletionListener(PlayerCompletionListener(block))
        mpSet.add(media)
        media.start()
    }

    fun stop() {
        for (mediaPlayer in mpSet) {
            mediaPlayer?.apply {
                stop()
                release()
            }
        }
        mpSet.clear()
    }

    /**
     * Each play gets its own listener because each one carries a different callback.
     */
    private class PlayerCompletionListener(private val block: () -> Unit) : MediaPlayer.OnCompletionListener {
        override fun onCompletion(mp: MediaPlayer) {
            mpSet.remove(mp)
            mp.stop()
            mp.release()
            block()
        }
    }
}
