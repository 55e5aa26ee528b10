/*
 * Sorts contact items newest first by swapping arguments to compareValues on start_time.
 */
package com.velmebex.express.bigbar.courier

import com.velmebex.express.configuration.data.ContactItem

internal class StartTimeDescComparator : Comparator<ContactItem> {
  override fun compare(o: ContactItem, o1: ContactItem): Int =
      compareValues(o1.start_time, o.start_time)
}
