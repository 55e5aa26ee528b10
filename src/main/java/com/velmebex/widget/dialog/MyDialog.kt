package com.velmebex.widget.dialog

import android.app.Dialog
import android.content.Context

/**
 * The plain dialog that the arrival and transfer screens hold (`MyDialog(context)`, later dismissed);
 * nobody in the tree declares it, so it is written from those callers: a Dialog on the screen's context.
 */
class MyDialog(context: Context?) : Dialog(context!!)
