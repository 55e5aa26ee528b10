/*
 * Retrofit GET call that sends a file name to the manual-import photo upload endpoint.
 */
package com.velmebex.express.input

import com.velmebex.core.net.ResponseData
import com.velmebex.express.reimbursement.ImagePreData

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface InputService {
    @GET("parcels/manual_import/photo_upload")
    fun inputUpload(@Query("fileName") fileName: String): Call<ResponseData<ImagePreData>>
}
