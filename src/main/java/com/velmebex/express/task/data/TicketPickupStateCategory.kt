/*
 * Pickup ticket states coded 0 to 4, serialized by Gson as quoted codes; these codes differ from
 * the delivery enum, where 3 is TO_BE_COMPLETED, but here 3 is FINISH.
 */
package com.velmebex.express.task.data

import com.google.gson.annotations.SerializedName

enum class TicketPickupStateCategory(val i: Int) {
    @SerializedName("0")
    WAIT_FOR_DISTRIBUTION(0),
    @SerializedName("1")
    TO_BE_COMPLETED(1),
    @SerializedName("2")
    ACCOMPLISH(2),
    @SerializedName("3")
    FINISH(3),
    @SerializedName("4")
    CLOSED(4);
}
