package com.velmebex.express.pickup.shopee

import android.content.Context
import android.widget.ArrayAdapter
import com.velmebex.express.lazada.LazadaReturnReason

/**
 * Spinner rows of the Shopee cancel reasons (already turned into LazadaReturnReason), each
 * showing its message; row 0 is the placeholder the caller puts first.
 */
class ShopeeReasonAdapter(context: Context, reasons: List<LazadaReturnReason>) :
    ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, reasons.map { it.meassage }) {
    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

}
