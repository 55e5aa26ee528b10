/*
 * Plays sound resources without waiting for them and keeps each running MediaPlayer in a set until
 * it is released. A player is released when it finishes, through a shared completion listener that
 * removes, stops and releases it. stop releases every player still in the set and empties it.
 */
package com.velmebex.express.util

import android.content.Context
import android.media.MediaPlayer

object ResourceSoundPlayer {
    private val mpSet: HashSet<MediaPlayer> = HashSet<MediaPlayer>()

    fun play(context: Context, resId: Int) {
        // MediaPlayer.create returns null when the resource cannot be prepared; nothing is then
        // played or tracked.
        val media = MediaPlayer.create(context, resId)
        media?.apply {
            setOnCompletionListener(ResourcePlayerCleanupListener.INSTANCE)
            mpSet.add(this)
            start()
        }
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
     * A single instance serves every player, since it acts only on the player passed to
     * onCompletion.
     */
    private class ResourcePlayerCleanupListener private constructor() : MediaPlayer.OnCompletionListener {
        override fun onCompletion(mp: MediaPlayer) {
            mpSet.remove(mp)
            mp.stop()
            mp.release()
        }

        companion object {
            val INSTANCE: ResourcePlayerCleanupListener = ResourcePlayerCleanupListener()
        }
    }
}
