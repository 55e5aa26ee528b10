/*
 * Serializable longitude and latitude pair kept as strings, so it can travel in Intent or Bundle
 * extras.
 */
package com.velmebex.backyard.attendance.loaction

import java.io.Serializable

data class NowLocation(
        val mLongitude : String,                    // 经度
        val mLatitude : String                      // 纬度
) : Serializable
