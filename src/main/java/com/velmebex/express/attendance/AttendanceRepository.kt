/*
 * Forwards each attendance, photo and remittance call unchanged to the injected
 * AttendanceDataSource and returns its AttResult-wrapped response, so callers hold a single
 * injected entry point.
 */
package com.velmebex.express.attendance

import com.velmebex.core.net.ResponseData
import com.velmebex.express.attendance.data.AttendanceBody
import com.velmebex.express.attendance.data.ImageVerifyBody
import com.velmebex.express.attendance.data.UploadBody
import com.velmebex.express.attendance.data.WorkAttendance
import com.velmebex.express.core.data.AttResult
import com.velmebex.express.msg.data.RemittanceBody
import com.velmebex.express.msg.data.RemittanceRes
import javax.inject.Inject

/**
 * Repository for attendance requests, delegating to [AttendanceDataSource].
 */
class AttendanceRepository @Inject constructor(private val dataSource: AttendanceDataSource){

    /**
     * Suspends until the data source answers. A null timeAllow is passed through as given rather
     * than replaced with a default.
     */
    suspend fun attendanceStatus(lat: Double, lng: Double, timeAllow: Boolean?, clientId: String): AttResult<ResponseData<WorkAttendance>> = dataSource.attendanceStatus(lat, lng, timeAllow, clientId)

    suspend fun attendanceCreate(attendanceBody: AttendanceBody): AttResult<ResponseData<Any>> = dataSource.attendanceCreate(attendanceBody)

    suspend fun imageVerify(imageVerifyBody: ImageVerifyBody): AttResult<ResponseData<Any>> = dataSource.imageVerify(imageVerifyBody)

    suspend fun uploadPhoto(fileName: String): AttResult<ResponseData<UploadBody>> = dataSource.uploadPhoto(fileName)

    suspend fun remittance(remittanceBody: RemittanceBody): AttResult<ResponseData<RemittanceRes>> = dataSource.remittance(remittanceBody)

}
