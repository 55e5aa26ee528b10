package com.velmebex.express.configuration.data

import java.io.Serializable

/**
 * 区数据
 * @param  country_code 国家编码
 * @param  province_code 省份编码
 * @param  city_code 城市编码
 */
data class DistrictData(
    val province_code: String,//省区的code
    val country_code: String,//国家code
    val city_code: String,//市的code
    override val code: String,//区的code
    override val name: String,//区的名字
    val postal_codes: List<String>,//邮政编码
) : AddressItemData(), Serializable{}
