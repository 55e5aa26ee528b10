// Stand-in for anko-support-v4 (not served from Maven Central): the Fragment form of
// indeterminateProgressDialog that the main part's screens call (AuthByBarcodeFragment).
package org.jetbrains.anko.support.v4

import android.app.ProgressDialog
import androidx.fragment.app.Fragment
import org.jetbrains.anko.indeterminateProgressDialog

fun Fragment.indeterminateProgressDialog(message: CharSequence? = null, title: CharSequence? = null, init: (ProgressDialog.() -> Unit)? = null): ProgressDialog =
        requireActivity().indeterminateProgressDialog(message, title, init)
