/*
 * Builds an endless translation that slides a view vertically between -100 and +100 pixels,
 * reversing every six seconds.
 */
package com.velmebex.express.util

import android.view.animation.Animation
import android.view.animation.TranslateAnimation

fun getLinerAnimation(): Animation {
    return TranslateAnimation(0f, 0f, -100f, 100f).apply {
        repeatMode = Animation.REVERSE
        repeatCount = Animation.INFINITE
        duration = 6000
    }
}
