/*
 * Answers checks over a fixed list of ContactItem records on the Default dispatcher. A recursive
 * walk counts a chain of pairs whose minus result is at least 600 into an instance field. The
 * three-day checks reuse it through a new counter over each filtered sublist, and the other checks
 * are any-scans over duration and start_time.
 */
package com.velmebex.express.configuration.data

import com.velmebex.express.util.DateTimeUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ContactsListCounter(private val contactItemList: List<ContactItem>){

    /**
     * Accumulated by countGrater10Item and never reset; each caller here builds a fresh counter
     * per sublist.
     */
    private var  intervalGrater10Size: Int = 0

    /**
     * 递归计算间隔大于等于600秒总共有多少对数据
     */
    private fun countGrater10Item(x: Int){
        // Greedy chain: from index x, take the first later item whose minus result is at least
        // 600, count one pair and restart from that item, so with A-B ≥ 600 and B-C ≥ 600 the
        // total is 2, not every qualifying pair.
        if(x == contactItemList.size){ return }
        val cItem1 = contactItemList.get(x)
        for(y in x+ 1 until contactItemList.size){
            val cItem2 = contactItemList.get(y)
            val interval = cItem1.minus(cItem2)
            if(interval >= 600){
                intervalGrater10Size += 1
                countGrater10Item(y)
                return
            }
        }
    }

    /**
     * 计算间隔大于等于600秒总共有多少对数据
     */
    suspend fun getGrater10ItemSize() = withContext(Dispatchers.Default){
        // An empty list returns at once, giving 0.
        countGrater10Item(0)
        intervalGrater10Size
    }

    /**
     * 是否包含通话大于等于xx秒的接听数据
     */
    suspend fun hasMoreThanSecondContact(duration: Int) = withContext(Dispatchers.Default){
        return@withContext if(contactItemList.any{ it.duration >=duration}) true else false
    }

    /**
     * 是否包含通话大于等于xx秒且开始时间不早于start_time的接听数据
     */
    suspend fun hasMoreThanSecondContactWithStartTime(duration: Int, start_time: Long) = withContext(Dispatchers.Default){
        return@withContext if(contactItemList.any{ it.duration >=duration && it.start_time >= start_time}) true else false
    }

    /**
     * 是否包含通话大于10秒的接听数据
     */
    suspend fun hasMoreThanTenSecondContact() = withContext(Dispatchers.Default){
        return@withContext contactItemList.any{ it.duration > 10 }
    }

    /**
     * 是否包含通话大于10秒且开始时间不早于start_time的接听数据
     */
    suspend fun hasMoreThanTenSecondContactWithStartTime(start_time: Long) = withContext(Dispatchers.Default){
        return@withContext  contactItemList.any{ it.duration > 10 && it.start_time >= start_time}
    }


    /**
     * 拨号数据是否有三天连续的通话大于等于10秒的。
     * 1、今天通话大于等于10s的数量至少3条，且其中间隔大于等于600秒的配对数量大于等于2
     * 2、昨天和前天都至少有一条通话大于等于10s的记录
     */
    suspend fun hasThreeDayContinuousContact() = withContext(Dispatchers.Default){
        var todayCount = 0
        var yesterdayCount = 0
        var twodayCount = 0
        val forChcekList = mutableListOf<ContactItem>()
        contactItemList.forEach {
            // todayMilles is divided by 1000 to compare in seconds; the else-if order puts each
            // record only in the newest window it fits, and records before the start of two days
            // ago are ignored.
            if(it.diabolo_duration >= 10  && it.start_time > (DateTimeUtils.todayMilles / 1000)){
                forChcekList.add(it)
                todayCount++
            }else if (it.diabolo_duration >= 10 && it.start_time > ((DateTimeUtils.todayMilles / 1000) - (24 * 60 * 60))){
                yesterdayCount++
            }else if(it.diabolo_duration >= 10 && it.start_time > ((DateTimeUtils.todayMilles / 1000) - (24 * 60 * 60) * 2)){
                twodayCount++
            }
        }

        if(todayCount < 3){
            return@withContext  false
        }

        // Only today's records are checked for spaced pairs; the earlier days need just one
        // qualifying record each.
        val checkHasSecond = ContactsListCounter(forChcekList)
        return@withContext if(checkHasSecond.getGrater10ItemSize() >= 2 && yesterdayCount > 0 && twodayCount > 0) true else false
    }


    /**
     * 拨号数据是否有三天及以上满足条件的通话。
     * 1、至少需要三个不同日期的通话记录
     * 2、某天通话大于等于10s的数量至少3条，且其中间隔大于等于600秒的配对数量大于等于2，则该天满足
     */
    suspend fun hasThreeDaysContact() = withContext(Dispatchers.Default){
        //同一天且通话大于2条，且间隔大于等于600秒的配对数量必须大于等于2
        // 至少3天满足才返回true
        val dateList = mutableSetOf<String>()
        contactItemList.forEach {
            dateList.add(it.start_date)
        }

        // Dates are compared as start_date strings, so fewer than three distinct values can never
        // yield three satisfying days.
        if(dateList.size < 3){
            return@withContext false
        }

        var satisfyDays = 0
        dateList.forEach{ date ->
            var list = contactItemList.filter {
                it.start_date == date
            }

            list = list.filter { it.diabolo_duration >= 10 }

            if(list.size >= 3){
                val checkHasSecond = ContactsListCounter(list)
                if(checkHasSecond.getGrater10ItemSize() >= 2){
                    satisfyDays++
                }
            }

        }

        return@withContext if(satisfyDays >= 3) true else false
    }

}
