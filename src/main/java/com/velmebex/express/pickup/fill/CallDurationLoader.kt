/*
 * Looks up, off the main thread, the contact records for the fragment's called number since the
 * start of today and copies the first record's duration, if any, into the fragment's callDuration.
 */
package com.velmebex.express.pickup.fill

import com.velmebex.express.configuration.data.ContactItem
import com.velmebex.express.core.getFlashAppDatabase
import com.velmebex.express.util.DateTimeUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sets the fragment's call duration from the latest contact record of the called number since today.
 */
internal class CallDurationLoader(private val fragment: BaseFillFragment) {

    suspend fun load() {
          val list =  withContext(Dispatchers.Default){
            queryLatestContacts()
        }
        if (!list.isNullOrEmpty()) {
          val callBean =  list[0]
            callBean?.duration?.let { fragment.callDuration = it }

        }
    }

    /**
     * Today's start is passed in seconds, and a null called number throws at the non-null
     * assertion.
     */
    private fun queryLatestContacts(): List<ContactItem?>? {
        return getFlashAppDatabase().flashContactsDao().queryNumberLatest(
            DateTimeUtils.getTodayMilles() / 1000,
            fragment.calledPhoneNumber()!!,
            2
        )
    }
}
