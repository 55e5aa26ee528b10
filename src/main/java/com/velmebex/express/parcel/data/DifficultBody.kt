package com.velmebex.express.parcel.data

import com.velmebex.express.tipsoff.UnqualifiedPackageBody
import java.util.ArrayList

/**
 * @description   :请求的参数bean
 */
data class DifficultBody(
        val difficulty_marker_category: Int, val remark: String?, val image_keys: ArrayList<String>?,
        // 拒收类型
        val rejection_category: Long? = null,

        //收件信息
        val dst_name: String? = null,
        var dst_phone: String? = null,
        val dst_home_phone: String? = null,
        val dst_country_code: String? = null,
        val dst_province_code: String? = null,
        val dst_province_name: String? = null,
        val dst_city_code: String? = null,
        val dst_city_name: String? = null,
        val dst_district_code: String? = null,
        val dst_district_name: String? = null,
        val dst_detail_address: String? = null,
        val dst_postal_code: String? = null,
        val dst_country_name: String? = null,
        val dst_district_default: Boolean? = null,
        var transit_enable : Boolean? = null,

        //重新包装照片，可选
        var repackage_image_keys: ArrayList<String>? = null,

        //违禁/违规信息
        val difficulty_contraband_category: Long? = null,
        val violate_flag: Boolean = false,
        val violate_rules: UnqualifiedPackageBody? = null,


        //包材种类
        val material_category : Int? = null,
        //是否需要领取包材
        val demand_enabled : Boolean? = null



)
