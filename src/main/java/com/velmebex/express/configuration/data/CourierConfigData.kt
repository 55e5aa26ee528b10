/*
 * Holds a notice switch and an optional list of special size templates.
 */
package com.velmebex.express.configuration.data

data class CourierConfigData(
    val notice_switch: Boolean, //通知开关
    val special_size_template_list: MutableList<SpecialSizeTemplate>?//定制尺寸模型
)
