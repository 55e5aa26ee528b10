/*
 * Holds one parcel's waybill record as a Serializable data class (sender and recipient addresses,
 * weights and sizes, fees, COD, sorting and print state) and derives a case-masked form of a
 * waybill number. The masking reads only the number passed in, which defaults to recent_pno. It
 * hashes the number's middle characters into three bits and writes those bits into the letter case
 * of the first two characters and the last one. It reads and changes no other field.
 */
package com.velmebex.express.task.data

import java.io.Serializable

/**
 * Most fields are var, so callers edit the record in place. Because the class is Serializable, any
 * non-null print_show_dto must itself be serializable, or Java serialization of the whole record
 * fails.
 */
data class ParcelData(
    var pno: String,
    val recent_pno: String,
    val pno_display: String,
    var express_category: Int, // 快递类型
    var express_category_text: String,
    var article_category: Int, // 物品类型ID
    var article_category_text: String, // 物品类型名称
    val pkg_code: String?,
    val customer_type_category: Int, // 客户类型
    val customer_type_category_text: String,
    val channel_category: Int, // 渠道ID
    val channel_category_text: String,
    var src_name: String, // 发件人名称
    var src_phone: String, // 发件人电话
    val src_country_code: String,
    var src_country_name: String,
    var src_province_code: String,
    var src_province_name: String,
    var src_city_code: String,
    var src_city_name: String,
    var src_district_code: String,
    var src_district_name: String,
    var src_detail_address: String, // 发件人详细地址
    var src_postal_code: String, // 发件人邮政编码
    var dst_name: String, // 收件人名称
    var dst_phone: String, // 收件人电话
    var dst_home_phone: String?, // 收件人家庭电话
    val dst_country_code: String,
    var dst_country_name: String,
    var dst_province_code: String,
    var dst_province_name: String,
    var dst_city_code: String,
    var dst_city_name: String,
    var dst_district_code: String,
    var dst_district_name: String,
    var dst_detail_address: String, // 收件人详细地址
    var dst_postal_code: String, // 收件人邮政编码
    var recent_pno_display: String, // 运单号码
    val dst_code: String,
    var material_category: Int?,
    var material_category_text: String,
    var material_amount: Int,
    var parcel_amount: Int,
    var store_parcel_amount: Int,
    var weight: Int,
    var store_weight: Int,
    var courier_weight: Int,
    var length: Int,
    var store_length: Int,
    var courier_length: Int,
    var width: Int,
    var store_width: Int,
    var courier_width: Int,
    var height: Int,
    var store_height: Int,
    var courier_height: Int,
    var insured: Boolean, // 是否已保价
    var insure_amount: Int, // 保价费用
    var insure_declare_value: Int, // 保价声明价值
    var total_amount: Int,
    var store_total_amount: Int,
    var settlement_category: Int, // 结算方式ID
    var settlement_category_text: String,
    var pickuped_at: Double, // 揽件时间
    var difficulty_marker_category: String,
    var difficulty_marker_category_text: String,
    var difficulty_state: String, // 困难件录入状态
    var difficulty_created_at: Double, // 困难件发起录入时间
    var state: Int,
    var difficulty_staff_info_id: String,
    var signer_category: Int, // 签收人类型
    var signer_content: String, // 签收人内容
    var remark: String,
    var isPrint: Boolean,
    val handover_thailandpost_enabled: Boolean,
    val cod_enabled: Boolean, // 是否带COD
    val cod_amount: Int, // COD金额
    val settlement_type: Int,
    val settlement_type_text: String,
    val bar_code: String,
    val cod_poundage_amount :Int, // COD手续费金额
    val disc_freight_mark: Boolean,// 折扣运费
    val out_trade_no: String?, // 外部订单号
    var exhibition_weight: Int,
    val dst_store_name : String?,
    val client_id: String,
    val agent_id: String?,
    var price_policy: Int, // 计费类型
    val customary_pno: String?,
    val printing_count: Int,
    val created_at: Double,
    var coupon_deduction_amount : Int,
    var parcel_amount_before: Int,
    var sorting_no: String, // 分拣ID
    var sorting_province_no: String, // 省ID
    val pickup_source_category: Int?, // 揽件办件入口
    val replacement_enabled: Boolean?,
    val upcountry: Boolean = false,
    val upcountry_amount: Int,
    val exchange_pno: String?,
    val discard_enabled: Boolean?, // 是否已废弃
    val discard_reason: String?,
    val discard_at: Double?, // 废弃时间
    val sorting_code: String, // 分拣代号
    val return_receipt_no: String?,
    val return_receipt_enabled: Boolean, // 是否回单
    val parcel_category: Int,
    var printed: Boolean = false,
    val freight_insure_amount: Int, // 运费保险费用
    val freight_insure_enabled: Boolean, // 是否运费保险
    val speed_enabled: Boolean = false,
    var sorting_line: String? = null,
    var printed_enabled: Boolean? = false,  // 打印状态 true 打印过 false 没打印过
    val same_province: Boolean,
    val display_enabled: Boolean,
    val state_text: String,
    var address_error_enabled: Boolean, // 是否地址错误
    val sorting_line_code: String,
    var print_parcel_pno: String? = null, //打印用到的pno
    var print_show_dto: com.velmebex.express.task.data.PrintShowDto? = null,
    var insure_amount_text: String,
    var insure_declare_value_text: String,
    var special_customer: Boolean = false,
    var printing_num: String?,
    var customer_name: String?,
    var show_three_tab: Boolean = true,
    var printing_num_encrypt: String,
    var pack_enabled:Boolean?
) : Serializable {

    /**
     * 单号加密
     */
    fun getEncryptionPno(orderNum:String = recent_pno): String {
        // Matching ignores case, so an already masked number such as "tH123a" is masked again. It
        // gets the same result, because the middle characters the bits come from are never
        // altered. Numbers without the prefix come back unchanged.
        if (!orderNum.startsWith("TH",true)) {
            // 单号不是TH开头不需要加密
            return orderNum;
        }

        var temp :String = ""
        // Takes the characters between the two-letter prefix and the final character. Those three
        // outer positions are the ones whose case gets rewritten, so the bits never depend on the
        // case being set.
        var str = orderNum.substring(2, orderNum.length - 1)
        var sum = 0
        for(a in 0 until str.length){
            // Adds UTF-16 code values. For example, the middle "123" gives 49 + 50 + 51 = 150, and
            // an empty middle (a three-character number) gives 0.
            sum += str[a].toInt()
        }

        // Reduces the sum to a value from 0 to 7, which fits in three bits; 150 % 8 = 6.
        sum %= 8

        // toBinaryString drops leading zeros, so the padding below makes the result exactly three
        // digits. Here 6 gives "110", while 2 gives "10" and is padded to "010".
        var v1 = Integer.toBinaryString(sum)

        if (v1.length == 2) {
            v1 = "0" + v1
        }else if (v1.length == 1) {
            v1 = "00" + v1
        }

        // Works on a copy of the characters, so orderNum itself is left as is.
        var chars = orderNum.toCharArray()
        var index =0
      // The bits map in order to position 0, position 1 and the last position. A '1' uppercases
      // the character and a '0' lowercases it; digits and other non-letters are unaffected. For
      // "TH123A" the bits "110" give "TH123a".
      for ( i in v1){
          index++
          when(index){
              1-> {
                  chars[0] = if (i == '1') Character.toUpperCase(chars[0]) else Character.toLowerCase(chars[0])
              }
              2->{
                  chars[1] = if (i == '1') Character.toUpperCase(chars[1]) else Character.toLowerCase(chars[1])
              }
              3-> {
                  chars[chars.size - 1] = if (i == '1') Character.toUpperCase(chars[chars.size - 1]) else Character.toLowerCase(chars[chars.size - 1])
              }
          }
      }
        // Builds the result from the edited array. Its length and every character other than the
        // three masked positions match the input.
        temp = String(chars)

        return temp;
    }

}
