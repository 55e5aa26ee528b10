package com.velmebex.express.parcel.data

/**
 * cod_enabled defaults to true only when cod_amount is set and non-zero, so 500 gives true and
 * null or 0 gives false. The default is computed once at construction. Height and width are in 0.1
 * cm, so 125 means 12.5 cm; weight is in grams.
 */
data class QuickBody(// 客户ID
        val customer_id: String?,
        val mobile: String,  //电话
        var ticket_pickup_id: Int?,  //器员工揽件工单ID,揽件员工有则传
        val parcel_bar_code: String,  //包裹号
        var dst_name: String?,  //姓名
        val article_category: Int,//物品类别id
        val material_category: Int?, //包裹内容物类型
        val same_province: Int,  // 运件省份一致的标识 (存在 1 不存在 0)
        val weight: Int?,  //重量(单位g)
        val height: Int?,  //高(单位0.1cm)
        val width: Int?,  //宽(单位0.1cm)
        val length: Int?,  //长
        val cod_amount: Int?,  //代收金额
        val customer_type_category: Int, //收货人身份标识
        val dst_country_code: String?, // 收件人地址的国家
        val dst_province_code: String?,  // 收件人地址的省份
        val dst_city_code: String?,  // 收件人地址的城市
        val dst_district_code: String?, // 收件人地址的县
        val dst_postal_code: String,  // 收件人的邮编
        var freight_insure_enabled: Boolean,
        var insured: Boolean, //是否投保
        var insure_declare_value: Int, //投保金额
        var cod_enabled: Boolean = cod_amount != null && cod_amount != 0,//是否代收货款
        var express_category: Int = 1, //支付对象 1-甲方 2-乙方
        var skipping_tips: List<Int>? = listOf<Int>(),//跳单提示,此处传获取有效积分的下标
        var pickup_approve_record_id: String? = null,
        var same_province_v2: Int? = null,// 运件省份一致的标识（存在 1 不存在 0）
        var parcel_weighing_category: Int = 2//	揽件称重方式（2-司机称重1-仓库称重)
)
