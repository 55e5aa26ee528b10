/*
 * Success listener for tasks without a result; it does nothing.
 */
package com.velmebex.backyard.attendance.loaction

import com.huawei.hmf.tasks.OnSuccessListener

object VoidSuccessListener : OnSuccessListener<Void?> {
    override fun onSuccess(result: Void?) {
    }
}
