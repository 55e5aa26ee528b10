/*
 * Body posted by DriveService.carInbound, whose last three fields are var, so callers may fill
 * them after construction.
 */
package com.velmebex.express.driveout

data class OpenCarBody (val remark:String,
                        val sealing_enabled:Boolean,
                        val fleet_bound_images:List<UploadData>?,
                        var outbound_autograhph_image:UploadDataOutBound?,
                        var signer_content:String?,
                        var inbound_unusual_images:List<UploadDataOutBound>?)
