/*
 * Wraps delivery and pickup lists with the unfinished and finished counts.
 */
package com.velmebex.express.task.data

import java.util.ArrayList

data class TaskListResponseData(
    var delivery: ArrayList<DeliveryData>,
    var pickup: ArrayList<PickupData>,
    var unfinished: Int,
    var finished: Int
)
