/*
 * Request body for submitting an issue report; Gson writes the snake_case property names as JSON
 * keys, with images sent as a list.
 */
package com.velmebex.express.reportissue

data class UploadWorkOrderBody(val handler_type: Int,//工单分类
                               val order_type: Int,//子单分类id
                               val title: String,//子单分类名称
                               val content: String,
                               val img: List<String>,
                               val video: String,
                               val audio: String)
