package com.velmebex.widget.dialog

import android.app.Dialog
import android.content.Context

/**
 * A plain dialog that a screen fills with its own view (callers: TransferFragment and the keeper's arrival
 * scan screens build it from a context and set the content themselves). Written from its callers.
 */
class MyDialog(context: Context?) : Dialog(context!!)
