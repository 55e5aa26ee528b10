package com.velmebex.express.print

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

/**
 * The label's template mark: the sorting-line code drawn as PrintRectCodeView (its code images and the speed
 * icon), laid out at its own size and rendered into a bitmap for drawGraphic2.
 */
fun getPrintTemplateBitmap(sortingLineCode: String, showSpeed: Boolean, context: Context): Bitmap {
    val view = PrintRectCodeView(context)
    view.updateViews(sortingLineCode, showSpeed)
    view.measure(
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    )
    view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    val bitmap = Bitmap.createBitmap(maxOf(1, view.measuredWidth), maxOf(1, view.measuredHeight), Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    return bitmap
}
