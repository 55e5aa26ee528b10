/*
 * Gives every item a 5 dp top and left offset after the base class fills outRect. The right and
 * bottom sides keep the base values, so items are spaced only from above and from the left.
 */
package com.velmebex.express.main.bigbar

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.widget.input.DensityUtils.getDp

class SmallSpacingDecoration: RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        outRect.top = getDp(5)
        outRect.left = getDp(5)
    }
}
