/*
 * Serializable parcel count with theoretical and actual total weights, carried inside
 * OutProofData.
 */
package com.velmebex.express.driveout

data class ProofWeightInfo(
    val id: String,
    /**
     * 总件数
     */
    val parcel_num: Int,
    /**
     * 理论总重量
     */
    val parcel_weight: Long,
    /**
     * 实际总重量
     */
    val loading_weight: Long
) : java.io.Serializable
