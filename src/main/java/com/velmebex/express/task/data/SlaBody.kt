/*
 * Groups the customer category, client, pickup store and destination postal code into one request
 * value.
 */
package com.velmebex.express.task.data

data class SlaBody(val customer_type_category:Int,
                   val client_id:String,
                   val pickup_store_id:String,
                   val dst_postal_code :String)
