/*
 * Room entity for tb_address. Each row flattens country, province, city and district names and
 * codes together with a postal code, which is the shape AddressDao searches and filters. id stays
 * null until Room generates it on insert.
 */
package com.velmebex.express.configuration.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "tb_address")
data class AddressTableItem(
        val country_name: String,
        val country_code: String,
        val province_name: String,
        val province_code: String,
        val city_name: String,
        val city_code: String,
        val district_name: String,
        val district_code: String,
        val postal_code: String,
        @PrimaryKey(autoGenerate = true)
        var id: Int? = null
) : Serializable
