/*
 * Provides a date-formatting helper and shared task constants, one of which is chosen from the
 * build environment.
 */
package com.velmebex.express.task.data

import com.velmebex.core.app.BuildEnvType
import com.velmebex.core.app.ExpressApplication

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Treats timestamp as epoch milliseconds and formats it in the default time zone.
 */
fun stampToDate(timestamp: Long): String {
    var simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
    val date = Date(timestamp)
    return simpleDateFormat.format(date)
}

//保价大于500w的时候需要使用
const val MAST_INSURE_NUMBER = 5000000
//网超计价
const val SPOT_WEIGH = 2
const val NO_WEIGH = 3

//新零工id
const val NEW_AGENT_ID ="AA0217"

/**
 * Set once when this file's class loads, so the application instance must already exist.
 */
val SHIP_ID = when(ExpressApplication.instance().mConfig.envType){
    BuildEnvType.Online -> "AA0214"
    else-> "AA0058"
}

/**
 * 小件员sub_channel EMS
 */
const val SUB_CHANNEL_EMS = 15
