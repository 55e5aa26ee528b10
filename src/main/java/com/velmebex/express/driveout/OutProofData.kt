/*
 * Serializable proof record with driver, fleet, operator, store and van line fields, plus a nested
 * ProofWeightInfo weight summary.
 */
package com.velmebex.express.driveout

/**
 * Only id, van_line_name, van_line_mode, unloading_enabled, hub_enabled and proof_weight have no
 * defaults, so every caller must pass them, though the two flags accept null.
 */
data class OutProofData (
    val created_at: Double? = null,
    val driver: String? = null,
    val driver_phone : String? = null,
    val fleet_id : String? = null,
    val fleet_name : String? = null,

    val id: String,

    val operator_id: Int? = null,
    val operator_name: String? = null,
    val plate_number: String? = null,
    val store_id: String? = null,
    val store_name: String? = null,
    val van_line_id: String? = null,
    val version: Any? = null,

    /**
     * 车线名字
     */
    val van_line_name: String,
    val van_line_mode: Int,
    val unloading_enabled: Boolean?,
    val hub_enabled: Boolean?,
    val proof_weight: ProofWeightInfo,
    val outbound_image_num_flag: Boolean = false
) : java.io.Serializable
