// Stand-in for more of Anko (org.jetbrains.anko, not served from Maven Central): the small layout DSL the
// delivery mark dialog builds its custom view with (customView { linearLayout { textView(...); space();
// imageButton { } } } and lparams), written from those callers.
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

/** The top of a DSL tree: keeps the one view added to it. */
class AnkoViewRoot(val ctx: Context) : ViewManager {
    var view: View? = null

    override fun addView(view: View, params: ViewGroup.LayoutParams?) {
        this.view = view
    }

    override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams?) {
        view.layoutParams = params
    }

    override fun removeView(view: View) {
        if (this.view === view) this.view = null
    }
}

/** A LinearLayout whose children can set their LinearLayout.LayoutParams with lparams. */
open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {
    fun <T : View> T.lparams(
        width: Int = wrapContent,
        height: Int = wrapContent,
        weight: Float = 0f,
        init: LinearLayout.LayoutParams.() -> Unit = {}
    ): T {
        layoutParams = LinearLayout.LayoutParams(width, height, weight).apply(init)
        return this
    }
}

private val ViewManager.dslContext: Context
    get() = when (this) {
        is AnkoViewRoot -> ctx
        is ViewGroup -> context
        else -> throw IllegalStateException("$this is not a view of the layout DSL")
    }

private fun <T : View> ViewManager.addDslView(view: T): T {
    if (this is ViewGroup) addView(view) else addView(view, null)
    return view
}

/** Builds the alert's custom view from a layout DSL block. */
fun AlertBuilder<*>.customView(init: ViewManager.() -> Unit) {
    val root = AnkoViewRoot(ctx)
    root.init()
    customView = root.view
}

fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit): LinearLayout =
    addDslView(_LinearLayout(dslContext).apply(init))

fun ViewManager.textView(text: Int, init: TextView.() -> Unit = {}): TextView =
    addDslView(TextView(dslContext).apply {
        setText(text)
        init()
    })

fun ViewManager.imageButton(init: ImageButton.() -> Unit): ImageButton =
    addDslView(ImageButton(dslContext).apply(init))

fun ViewManager.space(): Space = addDslView(Space(dslContext))
