package com.velmebex.express.counting.data

/**
 * 创建批次请求体数据模型
 * @param batch_no 批次号
 */
data class CreateBatchBody(
    val batch_no: String
)
