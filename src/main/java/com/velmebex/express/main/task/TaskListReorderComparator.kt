/*
 * Sorts TaskListData by deliveryReorderIndex, lowest first; a null index sorts first, and other
 * element types fail the cast.
 */
package com.velmebex.express.main.task

import com.velmebex.express.data.TaskListData

class TaskListReorderComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T) : Int {
        return compareValues((o1 as TaskListData).deliveryReorderIndex, (o2 as TaskListData).deliveryReorderIndex)
    }


}
