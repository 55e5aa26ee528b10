/*
 * Holds bound images, outbound images, a signature image and signer text; every field is nullable,
 * so any part may be left unset.
 */
package com.velmebex.express.driveout

data class CloseCarBody(
    val fleet_bound_images: MutableList<UploadData>?,
    val outbound_image: UploadDataOutBound?,
    val outbound_autograph_image: UploadDataOutBound?,
    val signer_content: String?,
    val outbound_image_list: MutableList<UploadDataOutBound>?
)
