package com.velmebex.express.location.data

import com.velmebex.core.net.RequestData
import com.velmebex.express.configuration.data.AppLocation

/**
 * 请求上传结构
 */
data class LocationBody(val coordinate_info_list: List<AppLocation>, val tid: String) : RequestData()
