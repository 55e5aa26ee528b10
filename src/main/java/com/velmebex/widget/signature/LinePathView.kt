/*
 * Lets the user draw freehand strokes with a finger onto an offscreen bitmap and export the
 * result. onSizeChanged creates the bitmap and its canvas. Touch events build the current stroke
 * in path, and onDraw paints that stroke over the bitmap until ACTION_UP draws it into the bitmap
 * for good. touched records whether a gesture moved far enough to count as signing. save can crop
 * to the non-background pixels via trimBlank before writing a JPEG; save and onDraw need
 * onSizeChanged to have run first, while clear does nothing until then.
 */
package com.velmebex.widget.signature

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.annotation.ColorInt
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

@SuppressLint("ClickableViewAccessibility")
class LinePathView : View {
    companion object {
        private val TAG = LinePathView::class.java.simpleName
    }

    private var context: Context? = null
    /**
     * Shared by the live stroke, committed strokes and the bitmap blit, so width and color setters
     * also change the stroke in progress.
     */
    private val paint = Paint()
    /**
     * Holds only the stroke being drawn right now; it is reset at each ACTION_DOWN and ACTION_UP.
     */
    private val path = Path()
    /**
     * Draws into bitmap; null until onSizeChanged runs.
     */
    private var canvas: Canvas? = null
    private var bitmap: Bitmap? = null
    /**
     * Last accepted touch point, used as the control point of the next curve segment.
     */
    private var lastX: Float = 0.toFloat()
    private var lastY: Float = 0.toFloat()
    /**
     * Cleared only by clear and onSizeChanged, so starting a new stroke keeps an earlier true.
     */
    private var touched: Boolean = false
    /**
     * 画笔宽度
     */
    private var paintWidth: Int = 5
    /**
     * 画笔颜色
     */
    private var penColor: Int = Color.BLACK
    /**
     * 画布背景颜色
     */
    private var backColor: Int = Color.WHITE

    /**
     * 开始触摸点坐标
     */
    private var startX: Float? = null
    /**
     * Null while no gesture is in progress.
     */
    private var startY: Float? = null


    constructor(context: Context) : super(context) {
        initData(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initData(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initData(context)
    }

    /**
     * 记录触摸坐标
     */
    private fun touchStart(event: MotionEvent) {
        path.reset()
        val x = event.x
        val y = event.y
        lastX = x
        lastY = y
        path.moveTo(x, y)
    }

    /**
     * 贝塞尔曲线移动
     */
    private fun touchMove(event: MotionEvent) {
        val x = event.x
        val y = event.y
        val xBefore = lastX
        val yBefore = lastY
        val dx = Math.abs(x - xBefore)
        val dy = Math.abs(y - yBefore)
        // Moves under 3 pixels on both axes are ignored and lastX/lastY stay put, so small jitter
        // adds up until it crosses the threshold.
        if (dx >= 3 || dy >= 3) {
            val xEnd = (x + xBefore) / 2
            val yEnd = (y + yBefore) / 2
            // Curves through the previous point to the midpoint: with last point (10,10) and touch
            // (16,12), the control point is (10,10) and the segment ends at (13,11).
            path.quadTo(xBefore, yBefore, xEnd, yEnd)
            lastX = x
            lastY = y
        }
    }

    /**
     * 清除画板
     */
    fun clear() {
        if (canvas != null) {
            touched = false
            // SRC mode replaces every pixel, alpha included, with the background color, which
            // erases all committed strokes.
            canvas!!.drawColor(backColor, PorterDuff.Mode.SRC)
            invalidate()
        }
    }

    /**
     * 获取图片的bitMap
     */
    fun getBitMap(): Bitmap {
        // The drawing cache renders the whole view, so the result holds the committed bitmap plus
        // any stroke still in progress.
        isDrawingCacheEnabled = true
        buildDrawingCache()
        val result = Bitmap.createBitmap(drawingCache)
        isDrawingCacheEnabled = false
        return result
    }

    /**
     * 判断画板是否被签名
     */
    fun getTouched(): Boolean = touched

    /**
     * 初始化数据
     */
    fun initData(context: Context) {
        this.context = context

        // Applies the current width and color defaults to paint; each constructor calls this once.
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = paintWidth.toFloat()
        paint.color = penColor
    }

    /**
     * 绘制图片
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Committed strokes are drawn first, then the live stroke on top.
        canvas.drawBitmap(bitmap!!, 0f, 0f, paint)
        canvas.drawPath(path, paint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // 创建咱们的bitmap "画板"
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        canvas = Canvas(bitmap!!)
        canvas!!.drawColor(backColor)
        touched = false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchStart(event)
                startX = event.x
                startY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                touchMove(event)
                // 手指在横纵方向上都离开起始触摸点超过1时才标记为touched
                if (startX != null && (Math.abs(event.x - startX!!) > 1 && Math.abs(event.y - startY!!) > 1)) {
                    touched = true
                }
            }
            MotionEvent.ACTION_UP -> {
                // Commits the finished stroke before path is reset; without this it would vanish
                // on the next redraw.
                canvas!!.drawPath(path, paint)
                startX = null
                startY = null
                path.reset()
            }
        }
        invalidate()

        // Consuming ACTION_DOWN is what makes the view receive the move and up events that follow.
        return true
    }

    /**
     * 保存图片
     *
     * @param blank 空白区域设置
     */
    @JvmOverloads
    fun save(path: String, clearBlank: Boolean = false, blank: Int = 0): Boolean {
        var bitmap = bitmap
        // Only the local copy is cropped; the field keeps the full bitmap.
        bitmap = if (clearBlank) trimBlank(bitmap!!, blank) else bitmap

        var bos: ByteArrayOutputStream? = null
        var fos: FileOutputStream? = null
        try {
            bos = ByteArrayOutputStream()

            // If compress returns false, nothing is written and the method returns false.
            if (bitmap!!.compress(Bitmap.CompressFormat.JPEG, 80, bos)) {
                val b = bos.toByteArray()

                if (b != null) {
                    val file = File(path)
                    // Any existing file at path is replaced.
                    if (file.exists()) {
                        file.delete()
                    }
                    fos = FileOutputStream(file)
                    fos.write(b)

                    // The finally block still closes both streams before this value is returned.
                    return true
                }
            }
        } catch (e: Exception) {
            // Any exception is printed and the method returns false.
            e.printStackTrace()
        } finally {
            bos?.close()
            fos?.close()
        }

        return false
    }

    /**
     * 设置画笔宽度
     */
    fun setPaintWidth(mPaintWidth: Int) {
        // Non-positive widths fall back to 10.
        paintWidth = if (mPaintWidth <= 0) 10 else mPaintWidth
        paint.strokeWidth = paintWidth.toFloat()

    }

    /**
     * 设置画笔颜色
     */
    fun setPenColor(mPenColor: Int) {
        penColor = mPenColor
        paint.color = penColor
    }

    /**
     * 设置背景颜色
     */
    fun setBackColor(@ColorInt backColor: Int) {
        // The color is only stored. It takes effect at the next clear or onSizeChanged fill and is
        // the color trimBlank treats as empty.
        this.backColor = backColor
    }


    /**
     * 处理空白区域
     *
     * @param bp    位图
     * @param blank 边距
     */
    private fun trimBlank(bp: Bitmap, blank: Int): Bitmap {
        // Finds the bounding box of pixels that differ from backColor. It scans rows down from the
        // top and up from the bottom, then columns in from the left and right, and each scan stops
        // at its first hit.
        val HEIGHT = bp.height
        val WIDTH = bp.width
        var top = 0
        var left = 0
        var right = 0
        var bottom = 0
        var pixs = IntArray(WIDTH)
        var isStop: Boolean
        var pixX: Int
        var pixY: Int
        // 扫描上边距不等于背景颜色的第一个点
        for (y in 0 until HEIGHT) {
            bp.getPixels(pixs, 0, WIDTH, 0, y, WIDTH, 1)
            isStop = false
            pixX = 0
            while (pixX < pixs.size) {
                if (pixs[pixX] != backColor) {
                    top = y
                    isStop = true
                    break
                }

                pixX++
            }

            if (isStop) {
                break
            }
        }

        // 扫描下边距不等于背景颜色的第一个点
        for (y in HEIGHT - 1 downTo 0) {
            bp.getPixels(pixs, 0, WIDTH, 0, y, WIDTH, 1)
            isStop = false
            pixX = 0
            while (pixX < pixs.size) {
                if (pixs[pixX] != backColor) {
                    bottom = y
                    isStop = true
                    break
                }

                pixX++
            }

            if (isStop) {
                break
            }
        }

        // Column scans read one pixel per row, so the buffer is resized to HEIGHT.
        pixs = IntArray(HEIGHT)

        // 扫描左边距不等于背景颜色的第一个点
        for (x in 0 until WIDTH) {
            // A stride of 1 packs the column's pixels contiguously into pixs.
            bp.getPixels(pixs, 0, 1, x, 0, 1, HEIGHT)
            isStop = false
            pixY = 0
            while (pixY < pixs.size) {
                if (pixs[pixY] != backColor) {
                    left = x
                    isStop = true
                    break
                }

                pixY++
            }

            if (isStop) {
                break
            }
        }

        // 扫描右边距不等于背景颜色的第一个点
        x@ for (x in WIDTH - 1 downTo 1) {
            bp.getPixels(pixs, 0, 1, x, 0, 1, HEIGHT)
            isStop = false
            pixY = 0
            while (pixY < pixs.size) {
                if (pixs[pixY] != backColor) {
                    right = x
                    isStop = true
                    break
                }

                pixY++
            }

            if (isStop) {
                break@x
            }
        }

        var margin = blank

        if (margin < 0) {
            margin = 0
        }

        left -= margin	// 把空余全部剪掉，留出少许空白
        // Each padded edge is clamped so the crop box stays inside the bitmap.
        left = if (left < 0) 0 else left

        top -= margin	// 把空余全部剪掉，留出少许空白
        top = if (top < 0) 0 else top

        if (margin > 0) {
            right += margin	// 把空余全部剪掉，留出少许空白
        }

        right = if (right > WIDTH - 1) WIDTH - 1 else right

        if (margin > 0) {
            bottom += margin	// 把空余全部剪掉，留出少许空白
        }

        bottom = if (bottom > HEIGHT - 1) HEIGHT - 1 else bottom

        // Take a 100x80 bitmap with ink spanning x 20..60 and y 10..30, and blank 5: left is 15,
        // top 5, right 65 and bottom 35, giving a 50x30 crop. With no ink, every edge stays 0 and
        // maxOf yields a 1x1 crop.
        return Bitmap.createBitmap(bp, left, top, maxOf(1, right - left), maxOf(1, bottom - top))
    }
}
