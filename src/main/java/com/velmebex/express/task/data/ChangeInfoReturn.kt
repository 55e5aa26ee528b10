/*
 * Holds one shipment change as a single serializable record, with the trade and exchange numbers,
 * the express and article categories, and the sender and receiver contacts and addresses. Each
 * address is kept as paired code and name fields, from country down to district, plus a detail
 * line and a postal code.
 */
package com.velmebex.express.task.data

import java.io.Serializable

/**
 * Only out_trade_no and dst_home_phone may be null, and delivery_pno is an empty string when
 * omitted. Equality, hashCode and copy cover every constructor property, including the var ones.
 * Changing a var field after the object is placed in a hash-based set or map therefore changes its
 * hash.
 */
data class ChangeInfoReturn(val out_trade_no:String?,
                             val exchange_pno:String,
                             val express_category:Int,
                             val src_name:String,
                             val src_phone:String,
                             val src_country_code:String,
                             var src_country_name:String,
                             var src_province_code:String,
                             var src_province_name:String,
                             var src_city_code:String,
                             var src_city_name:String,
                             var src_district_code:String,
                             var src_district_name:String,
                             var src_detail_address:String,
                             var src_postal_code:String,
                             var dst_name:String,
                             var dst_phone:String,
                             val dst_home_phone:String?,
                             val dst_country_code:String,
                             var dst_country_name:String,
                             var dst_province_code:String,
                             var dst_province_name:String,
                             var dst_city_code:String,
                             var dst_city_name:String,
                             var dst_district_code:String,
                             var dst_district_name:String,
                             var dst_detail_address:String,
                             var dst_postal_code:String,
                             val article_category_text:String,
                             val article_category:Int,
                             var delivery_pno:String = ""): Serializable
