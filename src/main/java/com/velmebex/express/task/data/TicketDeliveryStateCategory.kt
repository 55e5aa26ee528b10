/*
 * Delivery ticket states coded 3 to 5: Gson reads and writes each constant as its quoted code, and
 * i keeps the same number.
 */
package com.velmebex.express.task.data

import com.google.gson.annotations.SerializedName

enum class TicketDeliveryStateCategory(val i: Int) {
    @SerializedName("3")
    TO_BE_COMPLETED(3),
    @SerializedName("4")
    FINISH(4),
    @SerializedName("5")
    ABORT(5);
}
