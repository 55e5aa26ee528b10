/*
 * Returns the recipient's phone, the recipient's home phone and the sender's phone exactly as read
 * from ParcelData; only the home phone may be null.
 */
package com.velmebex.express.print

import com.velmebex.express.task.data.ParcelData

object PrintProcessor {

    /**
     * 返回收件人电话、收件人家庭电话与寄件人电话
     */
    fun hidePhoneText(parcelData: ParcelData): Triple<String, String?, String> {
        val dstPhone = parcelData.dst_phone
        val dstHomePhone = parcelData.dst_home_phone
        val srcPhone = parcelData.src_phone

        return Triple(dstPhone, dstHomePhone, srcPhone)
    }
}
