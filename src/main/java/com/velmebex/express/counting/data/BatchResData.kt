package com.velmebex.express.counting.data

/**
 * 批次响应数据模型
 * @param batch_no 批次号
 */
data class BatchResData(
    val batch_no: String
)
