// Stand-in for the Anko coroutine listeners (org.jetbrains.anko.sdk25.coroutines, not served by Maven
// Central), with the members this app calls; handlers run as coroutines on the main dispatcher.
package org.jetbrains.anko.sdk25.coroutines

import android.view.View
import android.widget.CompoundButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

fun View.onClick(context: CoroutineContext = Dispatchers.Main, handler: suspend CoroutineScope.(v: View?) -> Unit) {
    setOnClickListener { v -> GlobalScope.launch(context, CoroutineStart.DEFAULT) { handler(v) } }
}

fun CompoundButton.onCheckedChange(context: CoroutineContext = Dispatchers.Main, handler: suspend CoroutineScope.(buttonView: CompoundButton?, isChecked: Boolean) -> Unit) {
    setOnCheckedChangeListener { buttonView, isChecked -> GlobalScope.launch(context, CoroutineStart.DEFAULT) { handler(buttonView, isChecked) } }
}

class __View_OnAttachStateChangeListener(private val context: CoroutineContext) : View.OnAttachStateChangeListener {
    private var attached: (suspend CoroutineScope.(View) -> Unit)? = null
    private var detached: (suspend CoroutineScope.(View) -> Unit)? = null

    override fun onViewAttachedToWindow(v: View) {
        val handler = attached ?: return
        GlobalScope.launch(context) { handler(v) }
    }

    fun onViewAttachedToWindow(listener: suspend CoroutineScope.(View) -> Unit) {
        attached = listener
    }

    override fun onViewDetachedFromWindow(v: View) {
        val handler = detached ?: return
        GlobalScope.launch(context) { handler(v) }
    }

    fun onViewDetachedFromWindow(listener: suspend CoroutineScope.(View) -> Unit) {
        detached = listener
    }
}

fun View.onAttachStateChangeListener(context: CoroutineContext = Dispatchers.Main, init: __View_OnAttachStateChangeListener.() -> Unit) {
    val listener = __View_OnAttachStateChangeListener(context)
    listener.init()
    addOnAttachStateChangeListener(listener)
}
