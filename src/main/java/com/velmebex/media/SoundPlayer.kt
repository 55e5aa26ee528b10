/*
 * Plays sound resources with MediaPlayer, holding each started player in a shared set until its
 * completion listener or stop() releases it.
 */
package com.velmebex.media

import android.content.Context
import android.media.MediaPlayer

object SoundPlayer {
    // 正在播放的实例
    private val activePlayers = HashSet<MediaPlayer>()
    @JvmStatic
    fun play(context: Context, resId: Int, onComplete: (() -> Unit)?) {
        // When create returns null, onComplete still runs so callers are not left waiting.
        val mp = MediaPlayer.create(context, resId) ?: run {
            onComplete?.invoke()
            return
        }
        mp.setOnCompletionListener {
            activePlayers.remove(it)   // 播放完成后自动清除
            it.stop()
            it.release()
            onComplete?.invoke()
        }
        activePlayers.add(mp)
        mp.start()
    }

    fun stop() {
        activePlayers.forEach {
            it.stop()
            it.release()
        }
        activePlayers.clear()
    }
}
