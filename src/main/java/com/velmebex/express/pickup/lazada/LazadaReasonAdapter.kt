package com.velmebex.express.pickup.lazada

import android.content.Context
import android.widget.ArrayAdapter
import com.velmebex.express.lazada.LazadaReturnReason

/**
 * Spinner rows of the Lazada cancel reasons, each showing its message; row 0 is the "choose a
 * reason" placeholder the caller puts first.
 */
class LazadaReasonAdapter(context: Context, reasons: List<LazadaReturnReason>) :
    ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, reasons.map { it.meassage }) {
    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

}
