/*
 * Retrofit endpoints for mileage: fetch the record for a date, read a Boolean from valid/click,
 * get upload preview data for a file name, and create a record from an OdometerBody. Each method
 * returns an unexecuted Call wrapping ResponseData.
 */
package com.velmebex.express.odometer.data

import com.velmebex.core.net.ResponseData
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface OdometerService {
    @GET("mileage/get_record")
    fun getMileInfo(@Query("mileageDate") mileageDate: String): Call<ResponseData<MileData>>

    @GET("mileage/valid/click")
    fun getPunchAndMileageInfo(): Call<ResponseData<Boolean>>

    @GET("mileage/upload_photos")
    fun getPhotoPre(@Query("fileName") fileName: String): Call<ResponseData<ImagePreData>>

    @POST("mileage/create")
    fun submitMileage(@Body odometerBody: OdometerBody): Call<ResponseData<Any>>
}
