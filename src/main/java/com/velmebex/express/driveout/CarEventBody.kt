/*
 * Carries an abnormal-event report for one van proof id, with images and an optional remark.
 */
package com.velmebex.express.driveout

data class CarEventBody(
    val fleet_van_proof_id: String,
    val abnormal_type:Int,
    val abnormal_images: MutableList<ImageData>,
    val remark: String?
)
