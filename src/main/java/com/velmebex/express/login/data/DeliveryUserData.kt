/*
 * Four nullable Boolean flags; only system_location_enabled is a var, changeable after
 * construction.
 */
package com.velmebex.express.login.data

data class DeliveryUserData (

    val opened_qr_code_payment: Boolean?,
    val scan_check_before_delivery_enable: Boolean?,
    val pick_up_store_enabled: Boolean?,
    var system_location_enabled: Boolean?
)
