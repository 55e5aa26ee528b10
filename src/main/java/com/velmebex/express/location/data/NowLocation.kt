/*
 * Holds one location fix's longitude, latitude and timestamp as strings; Java-serializable.
 */
package com.velmebex.express.location.data

import java.io.Serializable

data class NowLocation(val mLongitude: String, val mLatitude: String, val mLocationTime: String) : Serializable
