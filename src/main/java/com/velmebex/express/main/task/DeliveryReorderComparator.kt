/*
 * Sorts DeliveryData by deliveryReorderIndex, lowest first; a null index sorts first, and other
 * element types fail the cast.
 */
package com.velmebex.express.main.task

import com.velmebex.express.task.data.DeliveryData

class DeliveryReorderComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T) : Int {
        return compareValues((o1 as DeliveryData).deliveryReorderIndex, (o2 as DeliveryData).deliveryReorderIndex)
    }


}
