package com.velmebex.message.data2

/**
 * 动态数据指向
 */
data class FlashMessageData(val map: Map<String, String>) {

    /**
     * A property whose key is missing from map reads as null.
     */
    val message_id: String? by map.withDefault { null }

    val message_title: String? by map.withDefault { null }

    /**
     * 消息点击跳转的path
     */
    val open_path: String? by map.withDefault { null }


    val message_category:String? by map.withDefault { null }

    val message_content:String? by map.withDefault { null }
}
