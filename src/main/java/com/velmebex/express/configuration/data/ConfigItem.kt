package com.velmebex.express.configuration.data

import java.io.Serializable

/**
 * 配置数据
 */
data class ConfigItem(
    val id: Long,
    val text: String,
    var isSelect: Boolean = false,//是否选中
    var remark:String? = null, //备注
    var subCode: Long? = null,
) : Serializable
