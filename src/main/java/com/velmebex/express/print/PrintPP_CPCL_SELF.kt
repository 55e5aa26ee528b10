/*
 * Extends CpclPrinter so that both drawText overloads remove every "\n" from the text and pass all
 * other arguments to the parent unchanged, so the text is printed without line breaks.
 */
package com.velmebex.express.print

import printer.sdk.core.CpclPrinter

/**
 * 绘制文本前去除换行符的打印机
 */
class PrintPP_CPCL_SELF: CpclPrinter(){
    override fun drawText(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        text: String?,
        textSize: Int,
        textSpacing: Int,
        textAngle: Int,
        fontBold: Boolean,
        fontItalic: Boolean
    ) {
        // A null text stays null here. Only the "\n" character is removed, so a "\r" is left in
        // place.
        super.drawText(x, y, width, height, text?.replace("\n", ""), textSize, textSpacing, textAngle, fontBold, fontItalic)
    }

    override fun drawText(
        x: Int,
        y: Int,
        text: String,
        textSize: Int,
        textSpacing: Int,
        textAngle: Int,
        fontBold: Boolean,
        fontItalic: Boolean
    ) {
        super.drawText(x, y, text.replace("\n", ""), textSize, textSpacing, textAngle, fontBold, fontItalic)
    }
}
