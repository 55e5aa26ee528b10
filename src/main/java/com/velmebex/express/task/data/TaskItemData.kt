/*
 * Holds one task stop: map coordinates, optional address, type code, plus arrival-time and
 * distance texts defaulting to empty.
 */
package com.velmebex.express.task.data

import com.google.maps.model.LatLng

data class TaskItemData(
    var latLng: LatLng,
    val detail_address: String?,
    val taskType: Int,
    var arrivalTime: String = "",
    var distance_text: String = ""
)
