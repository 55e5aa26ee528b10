/*
 * Draws divider lines between the cells of a RecyclerView laid out by a GridLayoutManager. Each
 * cell outside the last row gets a horizontal line just above its bottom edge. Each cell outside
 * the last column gets a vertical line on its right edge. Both kinds of line are shortened at each
 * end by a dimension resource.
 */
package com.velmebex.express.main.bigbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.update.R

class Decoration(val context: Context) : RecyclerView.ItemDecoration() {

    private val paint: Paint by lazy { Paint() }

    /**
     * The resource is read once, on first draw, and trims both ends of every line.
     */
    private val xDistance: Float by lazy { context.resources.getDimensionPixelSize(R.dimen.dimen20).toFloat() }

    //分割线与底部的间距
    private val lineInset = 4f

    override fun onDraw(
        c: Canvas,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        //设置分界线
        paint.strokeWidth = 1f
        paint.color = context.resources.getColor(R.color.color_d4dc)    //设置颜色

        val count = parent.adapter?.itemCount ?: return
        // Any other layout manager throws ClassCastException here.
        val layoutManager = parent.layoutManager as GridLayoutManager
        val spanCount = layoutManager.spanCount
        // Ceiling division: 7 items over 3 spans gives 3 rows, so the third row draws no
        // horizontal lines.
        val rows = if (count % spanCount == 0) count / spanCount else count / spanCount + 1    //计算行数

        for (row in 0 until rows) {
            // findViewByPosition returns null for positions not laid out, so missing or non-ViewGroup
            // cells are skipped.
            for (column in 0 until spanCount) {
                (layoutManager.findViewByPosition(row * spanCount + column) as? ViewGroup)?.let { child ->
                    if (row < rows - 1) {   //绘制横线

                        // The line sits lineInset (4 px) above the cell's bottom.
                        c.drawLine(
                            child.left.toFloat() + xDistance,
                            child.bottom.toFloat() - lineInset,
                            child.right.toFloat() - xDistance,
                            child.bottom.toFloat() - lineInset,
                            paint
                        )
                    }
                    if (column < spanCount - 1) {   //绘制竖线
                        c.drawLine(
                            child.right.toFloat(),
                            child.top.toFloat() + xDistance,
                            child.right.toFloat(),
                            child.bottom.toFloat() - xDistance,
                            paint
                        )
                    }
                }
            }
        }
    }

}
