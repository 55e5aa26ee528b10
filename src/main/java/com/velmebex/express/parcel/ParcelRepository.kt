/*
 * Forwards each difficult-parcel call (flag reasons, photo upload, problem submission, damage
 * upload) unchanged to ParcelDataSource as suspend functions, and returns whatever the data source
 * returns.
 */
package com.velmebex.express.parcel

import com.velmebex.express.parcel.data.DifficultBody
import com.velmebex.express.parcel.data.DifficultDamageUploadBody

class ParcelRepository(private val dataSource: ParcelDataSource) {
     suspend fun getFlagReasonDifficult(pno: String, isFromScanner: Boolean) = dataSource.getFlagReasonDifficult(pno, isFromScanner)
     suspend fun difficultUploadPhoto(fileName: String) = dataSource.difficultUploadPhoto(fileName)
     suspend fun problemSubmission(pno: String, body: DifficultBody) = dataSource.problemSubmission(pno, body)
     /**
      * The public name differs from the data source member it calls, damagedEnabled.
      */
     suspend fun damageUpload(body: DifficultDamageUploadBody) = dataSource.damagedEnabled(body)
}
