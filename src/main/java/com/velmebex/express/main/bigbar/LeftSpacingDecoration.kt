/*
 * Adds a 15 dp left offset to every item after the base class fills outRect, so the other sides
 * keep the base values.
 */
package com.velmebex.express.main.bigbar

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.widget.input.DensityUtils.getDp

class LeftSpacingDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        outRect.left = getDp(15)
    }
}
