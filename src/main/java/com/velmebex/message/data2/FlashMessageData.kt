package com.velmebex.message.data2

/**
 * 动态数据指向
 */
data class FlashMessageData(val map: Map<String, String>) {

    /**
     * Reading any property whose key is missing from map throws, despite the nullable type.
     */
    val message_id: String? by map

    val message_title: String? by map

    /**
     * 消息点击跳转的path
     */
    val open_path: String? by map


    val message_category:String? by map

    val message_content:String? by map
}
