/*
 * Wraps a task's data as a map clustering item whose position comes from the task's own latitude
 * and longitude, while its title and snippet are always empty.
 */
package com.velmebex.express.main.task

import com.velmebex.express.task.data.TaskItemData
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

class TaskClusterItem(
        val taskItemData: TaskItemData,
        val name: String
) : ClusterItem {

    override fun getPosition(): LatLng {
        return LatLng(taskItemData.latLng.lat,taskItemData.latLng.lng)
    }

    override fun getTitle(): String {
        return ""
    }

    override fun getSnippet(): String {
        return ""
    }

}
