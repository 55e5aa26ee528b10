package com.velmebex.express.bigbar.courier

import com.velmebex.express.helper.DeliveryHelper

/**
 * 查询派件电话
 */
internal suspend fun queryDeliveryPhoneContactDetail(pno: String) =
    DeliveryHelper.deliveryService.queryItemsByPno(pno)
