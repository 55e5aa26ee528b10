// com.velmebex.widget.audiorecord.LineWaveVoiceView (the issue report's recording wave), which the
// first commit uses but does not contain. Written from its callers: startRecord(), reset(), refreshElement(level)
// and setText(text). It draws the recent loudness levels as vertical lines around a centred text (the seconds left).
package com.velmebex.widget.audiorecord

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class LineWaveVoiceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    View(context, attrs, defStyle) {

    private val levels = ArrayDeque<Float>()
    private var text = ""
    private var running = false
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#0E91FF"); strokeWidth = 4f }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY; textSize = 36f; textAlign = Paint.Align.CENTER }

    fun startRecord() {
        running = true
        invalidate()
    }

    fun reset() {
        running = false
        levels.clear()
        text = ""
        invalidate()
    }

    /** Adds the latest amplitude (MediaRecorder.getMaxAmplitude, 0..32767). */
    fun refreshElement(amplitude: Int) {
        if (!running) return
        levels.addLast((amplitude.coerceIn(0, 32767) / 32767f))
        while (levels.size > MAX_LINES) levels.removeFirst()
        invalidate()
    }

    fun setText(text: String) {
        this.text = text
        invalidate()
    }

    fun getText(): String = text

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val midY = height / 2f
        val step = width / ((MAX_LINES + 2) * 2f)
        levels.forEachIndexed { i, level ->
            val half = (height / 2f - 4f) * level.coerceAtLeast(0.05f)
            val xl = width / 2f - (i + 2) * step
            val xr = width / 2f + (i + 2) * step
            canvas.drawLine(xl, midY - half, xl, midY + half, linePaint)
            canvas.drawLine(xr, midY - half, xr, midY + half, linePaint)
        }
        canvas.drawText(text, width / 2f, midY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)
    }

    private companion object {
        const val MAX_LINES = 20
    }
}
