/*
 * Turns address parts, weights, sizes, distances, money amounts and parcel numbers into display
 * strings. Address builders join parts from most to least specific and drop a null district.
 * Numeric formatters scale integers with BigDecimal before DecimalFormat rounds them to two
 * decimals. The weight-and-size builders reuse getWeightText.
 */
package com.velmebex.express.util

import com.velmebex.express.parcel.data.QuickBody
import com.velmebex.express.task.data.WeightData

import java.math.BigDecimal
import java.text.DecimalFormat

object ParcelTextFormatter {
    /**
     * The detail goes on its own first line, then district (when present), city and province on
     * the second, e.g. "12 Road\nDist City Prov".
     */
    fun getFillAddress(province: String, city: String, district: String?, detail: String): String {
        return if (district != null) {
            "${detail}\n${district} ${city}" + " " + province
        } else {
            "${detail}\n${city}" + " " + province
        }
    }

    /**
     * Same order as getFillAddress, but on one line with parts separated by spaces.
     */
    fun getStandAddress(province: String, city: String, district: String?, detail: String): String {
        return if (district != null) {
            "${detail} ${district} ${city}" + " " + province
        } else {
            "${detail} ${city}" + " " + province
        }
    }

    /**
     * Leaves out the street detail; a null district gives just "city province".
     */
    fun getStandThreeAddress(province: String, city: String, district: String?): String {
        return if (district == null) {
            "$city $province"
        } else {
            "$district $city $province"
        }
    }

    /**
     * Returns the detail followed by the district, or the detail unchanged when there is no
     * district.
     */
    fun getPartAddress(district: String?, detail: String): String {
        return if (district != null) {
            "$detail $district"
        } else {
            detail
        }
    }

    /**
     * Divides by 1000 and formats with thousands grouping and two decimals, so 1500 gives "1.50"
     * and 1234567 gives "1,234.57". Zero returns a bare "0" rather than "0.00".
     */
    fun getWeightText(weight: Int, isJin: Boolean = true): String {
        return if (weight == 0) {
            "0"
        } else {
            var value1 = BigDecimal(weight).setScale(5)
            var value2 = BigDecimal(1000).setScale(5)
              // The quotient keeps the dividend's scale of 5, which holds any integer divided by
              // 1000 exactly, since that needs at most three decimals.
              var result= value1.divide(value2, 7)
                DecimalFormat("#,##0.00").format(result)
        }
    }


    /**
     * Size is the sum of length, width and height, not their product: weight 2000 with sides 10,
     * 20 and 30 gives "2.00Kg \n60cm". A null item yields only "0Kg", with no size part.
     */
    fun getWeightAndSize(item: WeightData?, isKG: Boolean = true): String {
        return if (item == null) {
            "0Kg"
        } else {
            getWeightText(item?.weight ?: 0,isKG) + "Kg" + " \n" + ((item?.length ?: 0) + (item?.width
                ?: 0) + (item?.height ?: 0)) + "cm"
        }


    }

    /**
     * Same as getWeightAndSize but joined by "/" on one line, e.g. "2.00Kg/60cm".
     */
    fun getWeightAndSizeOneLine(item: WeightData?, isKG: Boolean = true): String {
        return if (item == null) {
            "0Kg"
        } else {
            getWeightText(item?.weight ?: 0,isKG) + "Kg" + "/" + ((item?.length ?: 0) + (item?.width
                ?: 0) + (item?.height ?: 0)) + "cm"
        }


    }

    /**
     * Lists the sides instead of summing them, in width, length, height order, with a missing side
     * shown as 0: "2.00Kg/20*10*30".
     */
    fun getWeightSizeText(item: WeightData?): String {
        return if (item == null) {
            "0Kg"
        } else {
            return "${getWeightText(item?.weight ?: 0)}" + "Kg" + "/" + "${item.width ?: 0}*${item.length ?: 0}*${item.height ?: 0}"
        }
    }

    /**
     * Like getWeightText but for Long input and without grouping: 1234567 gives "1234.57".
     */
    fun getWeightTextLong(weight: Long): String {
        return if (weight == 0L) {
            "0"
        } else {
            var value1 = BigDecimal(weight).setScale(5)
            var value2 = BigDecimal(1000).setScale(5)
            var result = value1.divide(value2, 7)
            DecimalFormat("###0.00").format(result)
        }
    }

    /**
     * Adds the three sides, counting each null side as 0; a null item gives 0.
     */
    fun getSize(item: QuickBody?): Int {
        return if (item == null) {
            0
        } else {
            (item.length ?: 0) + (item.width ?: 0) + (item.height ?: 0)
        }
    }


    fun getSize(item: WeightData?): Int {
        return if (item == null) {
            0
        } else {
            (item.length ?: 0) + (item.width ?: 0) + (item.height ?: 0)
        }
    }


    /**
     * Up to and including 1000, the raw number is shown in metres with two spaces before "m", so
     * 1000 stays "1000  m". Above 1000 it shows kilometres with two decimals and no grouping, so
     * 1500 gives "1.50 km".
     */
    fun getDistance(length: Int): String {
        var str = ""
        if (length <= 1000) {
            str = "${length}  m"
        } else {
            var value1 = BigDecimal(length).setScale(5)
            var value2 = BigDecimal(1000).setScale(5)
            var result: BigDecimal = value1.divide(value2, 7)
            str = DecimalFormat("0.00").format(result) + " km"
        }
        return str
    }


    /**
     * Treats the input as hundredths: 123456 gives "1,234.56" and 5 gives "0.05".
     */
    fun getMoneyText(money: Int): String {
        var value1 = BigDecimal(money).setScale(5)
        var value2 = BigDecimal(100).setScale(5)
        var result = value1.divide(value2, 7)
        return DecimalFormat("#,##0.00").format(result)
    }

    fun getMoneyTextOne(money: Int): String {
        var value1 = BigDecimal(money).setScale(5)
        var value2 = BigDecimal(100).setScale(5)
        var result = value1.divide(value2, 7)
        return DecimalFormat("#,##0.00").format(result)
    }


    /**
     * Integer division truncates toward zero, so 150 gives "1" and -150 gives "-1".
     */
    fun getCodText(cod: Int): String {
        return "${cod / 100}"
    }





    /**
     * Encodes a checksum of the number in letter case. The characters between the two-letter
     * prefix and the final character are summed as char codes, and the sum mod 8 becomes three
     * bits that set the case of the first, second and last characters (1 upper, 0 lower). For
     * "TH123X", 49+50+51 gives 150, and 150 mod 8 is 6, or "110", so the result is "TH123x".
     */
    fun getEncryptionPno(recent_pno: String): String {
        val INITIAL_STATE = 0
        val CHANGE_TWO_STATE = 1
        val CHANGE_LAST_STATE = 2
        val END_STATE = 3
        val TH = "TH"

        if (!recent_pno.startsWith(TH, true)) {
            return recent_pno
        }
        // Guards the substring below: with fewer than 3 characters the end index would fall before
        // the start. Length 3 gives an empty middle, a key of "000", and all three changed
        // characters lowercase.
        if (recent_pno.length < 3) {
            return recent_pno
        }
        val logic = recent_pno.substring(2, recent_pno.length - 1)
        var mark = 0
        for (i in 0..logic.length - 1) {
            mark += logic[i].toInt()
        }
        var closeKey = (mark % 8).toString(2)
        // Pads the key to exactly three bits, e.g. 1 becomes "001"; a value mod 8 never needs
        // more.
        closeKey = when (closeKey.length) {
            1 -> "00$closeKey"
            2 -> "0$closeKey"
            else -> "$closeKey"
        }
        val pnoCharArray = recent_pno.toCharArray()
        var state = 0
        // The state moves one step per bit, so bit i sets the case of the i-th changed position.
        for (i in 0..closeKey.length - 1) {
            when (state) {
                INITIAL_STATE -> {
                    pnoCharArray[INITIAL_STATE] =
                        if (closeKey[i] == '1') pnoCharArray[INITIAL_STATE].toUpperCase() else pnoCharArray[INITIAL_STATE].toLowerCase()
                    state = INITIAL_STATE + 1
                    continue
                }
                CHANGE_TWO_STATE -> {
                    pnoCharArray[1] =
                        if (closeKey[i] == '1') pnoCharArray[1].toUpperCase() else pnoCharArray[1].toLowerCase()
                    state = CHANGE_TWO_STATE + 1
                    continue
                }
                CHANGE_LAST_STATE -> {
                    pnoCharArray[pnoCharArray.size - 1] =
                        if (closeKey[i] == '1') pnoCharArray[pnoCharArray.size - 1].toUpperCase() else pnoCharArray[pnoCharArray.size - 1].toLowerCase()
                    state = CHANGE_LAST_STATE + 1
                    continue
                }
                END_STATE -> {
                    continue
                }
            }
        }
        return String(pnoCharArray)
    }
}
