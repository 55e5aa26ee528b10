// Stand-in extras for org.jetbrains.anko (not served): the alert(context){} form the backyard screens call from a Fragment.
package org.jetbrains.anko

import android.content.Context
import android.content.DialogInterface
import androidx.fragment.app.Fragment

/** Builds an alert on the given context (the fragment's activity). */
fun Fragment.alert(context: Context, init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> =
    context.alert(init)
