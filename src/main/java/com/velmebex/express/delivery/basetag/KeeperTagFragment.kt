/*
 * Decides delivery tag conditions for a phone number from call records. Each check first reads
 * today's records from the local database, and calls getServerCallHistory only when the local
 * result is false. Most checks keep only records whose staff_info_id matches the logged-in user
 * and whose position_category is not 1. codError and reject skip that filter and hand every record
 * to ContactsListCounter. Server records are usually also limited to a start_time after today's
 * start, in seconds.
 */
package com.velmebex.express.delivery.basetag

import com.velmebex.express.configuration.data.ContactsListCounter
import com.velmebex.express.core.getFlashAppDatabase
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.DateTimeUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class KeeperTagFragment : BaseTagFragment() {

    // 一天内拨打成功（时长>=6s），或者三天内连续拨打，则true
    override suspend fun addressErrorEnable(phone: String): Boolean {
        // The query runs on Dispatchers.Default. It receives today's start converted from
        // milliseconds to seconds, matching the seconds-based start_time compared in the server
        // branch.
        val contactItems = withContext(Dispatchers.Default) { getFlashAppDatabase().flashContactsDao().queryItems(DateTimeUtils.getTodayMilles()/1000, phone) }
        val localItems = contactItems.filter { it.staff_info_id == UserDataServiceFileImpl.getInstance().userInfo?.staff_info_id && it.position_category != 1 }
        // A single local call of 6 seconds or more gives true at once. Otherwise the three-day
        // continuous contact rule runs on the same filtered list.
        return (if (localItems.any { it.duration >= 6 }) {
            true
        } else {
            ContactsListCounter(localItems).hasThreeDayContinuousContact()
        }).let {
            if (it) {
                true
            } else {
                // Server history is fetched only when local records give false, so no request is
                // made when local data already decides the tag.
                val list = getServerCallHistory(phone)
                val fromServerItems = list.filter { it.staff_info_id == UserDataServiceFileImpl.getInstance().userInfo?.staff_info_id && it.position_category != 1 }
                // Unlike the local branch, the 6-second rule here also requires start_time after
                // today's start. The three-day check below runs on all filtered server items,
                // whatever their date.
                if (fromServerItems.any { it.start_time > DateTimeUtils.getTodayMilles()/1000 && it.duration >= 6 }) {
                    true
                } else {
                    ContactsListCounter(fromServerItems).hasThreeDayContinuousContact()
                }
            }
        }
    }

    // 不在家的标签: 时长>=10s的记录至少3条，且其中超过10s的条数>=2，则视为不在家
    override suspend fun isNotInHome(phone: String): Boolean {
        val contacts = withContext(Dispatchers.Default) { getFlashAppDatabase().flashContactsDao().queryItems(DateTimeUtils.getTodayMilles()/1000, phone) }
        // Filters on diabolo_duration rather than duration. Records under 10 are dropped before
        // counting.
        val logs = contacts.filter { it.diabolo_duration >= 10 && it.staff_info_id == UserDataServiceFileImpl.getInstance().userInfo?.staff_info_id && it.position_category != 1 }
        // Example: three qualifying records, two of which ContactsListCounter counts, give true.
        // Two qualifying records give false whatever their lengths, and the check moves on to the
        // server.
        if (logs.size >= 3 && ContactsListCounter(logs).getGrater10ItemSize() >= 2) {
            return true
        }
        val list = getServerCallHistory(phone)
        val serverLogs = list.filter { it.start_time > DateTimeUtils.getTodayMilles()/1000 && it.diabolo_duration >= 10 && it.staff_info_id == UserDataServiceFileImpl.getInstance().userInfo?.staff_info_id && it.position_category != 1 }
        // The same rule as the local check, applied only to server records from today.
        return if (serverLogs.size < 3) {
            false
        } else {
            ContactsListCounter(serverLogs).getGrater10ItemSize() >= 2
        }
    }

    // 本地联系人列表或者服务端通话记录有匹配的号码 ,则true
    override suspend fun phoneNotExist(phone: String, otherPhone: String?): Boolean {
        val contactItems = withContext(Dispatchers.Default) {
            // Unlike the other queries, this one passes a third argument, 2.
            getFlashAppDatabase().flashContactsDao().queryItems(DateTimeUtils.getTodayMilles()/1000, phone, 2)
        }
        // Any one matching record gives true, whatever its duration.
        return contactItems.any { it.staff_info_id == UserDataServiceFileImpl.getInstance().userInfo?.staff_info_id && it.position_category != 1 }.let {
            if (it) {
                true
            } else {
                val list = getServerCallHistory(phone)
                val isExit = list.any {
                    it.start_time > DateTimeUtils.getTodayMilles()/1000 && it.staff_info_id == UserDataServiceFileImpl.getInstance().userInfo?.staff_info_id && it.position_category != 1
                }
                isExit
            }
        }
    }

    // 电话号码错误标签  1天内同一号码大于等于1次  && 时长>=10s
    override suspend fun phoneNumberError(phone: String): Boolean {
        val list = withContext(Dispatchers.Default) { getFlashAppDatabase().flashContactsDao().queryItems(DateTimeUtils.getTodayMilles()/1000, phone) }
        // One matching record with diabolo_duration of at least 10 is enough.
        return list.any { it.diabolo_duration >= 10 && it.staff_info_id == UserDataServiceFileImpl.getInstance().userInfo?.staff_info_id && it.position_category != 1 }.let {
            if (it) {
                true
            } else {
                val logs = getServerCallHistory(phone)
                logs.any { it.start_time > DateTimeUtils.getTodayMilles()/1000 && it.diabolo_duration >= 10 && it.staff_info_id == UserDataServiceFileImpl.getInstance().userInfo?.staff_info_id && it.position_category != 1 }
            }
        }
    }

    // 先查本地通话记录，没有再查服务端通话记录
    suspend fun codError(phone: String): Boolean {
        val localCallHistory = withContext(Dispatchers.Default) {
            getFlashAppDatabase().flashContactsDao().queryItems(DateTimeUtils.getTodayMilles()/1000, phone)
        }
        // No staff or position filter is applied here, so records made by other staff also count
        // toward hasMoreThanSecondContact with threshold 6.
        return ContactsListCounter(localCallHistory).hasMoreThanSecondContact(6).let {
            if (it) {
                true
            } else {
                val list = getServerCallHistory(phone)
                ContactsListCounter(list).hasMoreThanSecondContact(6)
            }
        }
    }

    suspend fun reject(phone: String): Boolean {
        val localCallHistory = withContext(Dispatchers.Default) {
            getFlashAppDatabase().flashContactsDao().queryItems(DateTimeUtils.getTodayMilles()/1000, phone)
        }
        return ContactsListCounter(localCallHistory).hasMoreThanTenSecondContact().let {
            if (it) {
                true
            } else {
                val list = getServerCallHistory(phone)
                // The server list is passed unfiltered, including records from before today.
                ContactsListCounter(list).hasMoreThanTenSecondContact()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

}
