package com.velmebex.express.delivery.basetag

import com.velmebex.express.configuration.data.ContactItem

// Orders contacts by start time, newest first.
internal class ContactStartTimeComparator : Comparator<ContactItem> {

    /**
     * The arguments are swapped so a later start_time sorts first, e.g. 200 before 100.
     */
    override fun compare(o1: ContactItem, o2: ContactItem): Int {
        return compareValues(o2.start_time, o1.start_time)
    }
}
