/*
 * Scrolls root so the target view stays above the soft keyboard, checking on each global layout
 * pass. The keyboard is detected by comparing the root view's height with the bottom of the
 * visible window frame.
 */
package com.velmebex.express.pickup.fill

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

internal class KeyboardScrollListener(
    private val root: View,
    private val target: View,
) : ViewTreeObserver.OnGlobalLayoutListener {
    //当前 - 被盖住部分的高度
    override fun onGlobalLayout() {
        val rec = Rect()

        //调用这个方法来获取可视部分的高度，既从屏幕顶部到键盘顶部的距离
        //即无阻碍的面积，这个值会被计算出来存进Rect里..
        root.getWindowVisibleDisplayFrame(rec);

        //键盘被列为出来的高度，就是屏幕高度减去键盘顶部到屏幕底部的距离，所以这里的准确说是底部阻碍的高度。
        //所以这里只要根据这一个值判断是否打开键盘即可..
        val hiddenHeight = root.rootView.height - rec.bottom

        val str:String = "最外层的高度"+root.rootView.height
        // Anything obscuring 100 pixels or less counts as no keyboard. For example, with a target
        // top of 1500, a height of 100 and rec.bottom of 1200, root scrolls by 400.
        if (hiddenHeight > 100) {
            //定义一个长度为2的数组
            val location = IntArray(2)
            //通过这个方法获取到target在窗口内的坐标
            target.getLocationInWindow(location)

            //计算出滚动条需要滚动的高度。
            // 底部坐标 - rec.bottom表示的时隐藏的高度
            val scrollHeight: Int = location[1] + target.height - rec.bottom
            root.scrollTo(0, scrollHeight)
        } else {
            //恢復到起始位置
            root.scrollTo(0,0)
        }
    }

}
