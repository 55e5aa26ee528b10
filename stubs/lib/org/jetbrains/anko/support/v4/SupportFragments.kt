// Stand-in for the Anko support library (org.jetbrains.anko.support.v4, not served by Maven Central):
// the Fragment forms of Anko's helpers, with the members this app calls.
package org.jetbrains.anko.support.v4

import android.app.Activity
import android.content.DialogInterface
import android.widget.Toast
import androidx.fragment.app.Fragment
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.internals.AnkoInternals

fun Fragment.toast(message: CharSequence): Toast = Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).apply { show() }

fun Fragment.toast(message: Int): Toast = Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).apply { show() }

fun Fragment.longToast(message: CharSequence): Toast = Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG).apply { show() }

fun Fragment.longToast(message: Int): Toast = Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG).apply { show() }

inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivity(requireActivity(), T::class.java, params)

inline fun <reified T : Activity> Fragment.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
    startActivityForResult(AnkoInternals.createIntent(requireActivity(), T::class.java, params), requestCode)

fun Fragment.alert(message: CharSequence, title: CharSequence? = null, init: (AlertBuilder<DialogInterface>.() -> Unit)? = null) =
    requireActivity().let { act -> with(org.jetbrains.anko.AndroidAlertBuilder(act)) { if (title != null) this.title = title; this.message = message; if (init != null) init(); this as AlertBuilder<DialogInterface> } }

fun Fragment.alert(init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> =
    org.jetbrains.anko.AndroidAlertBuilder(requireActivity()).apply { init() }

fun <T : Fragment> AnkoAsyncContext<T>.supportFragmentUiThread(f: (T) -> Unit): Boolean {
    val fragment = weakRef.get() ?: return false
    if (fragment.isDetached) return true
    val activity = fragment.activity ?: return true
    activity.runOnUiThread { f(fragment) }
    return true
}
