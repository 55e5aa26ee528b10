/*
 * Room queries over tb_address: bulk insert and clear, lookups by postal, district or city code,
 * and a free-text search.
 */
package com.velmebex.express.configuration.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface AddressDao {
    @Query("select * from tb_address")
    fun queryAllItems(): List<AddressTableItem>

    @Insert
    fun insertAll(addressTableItems: List<AddressTableItem>)

    /**
     * A row matches when removing queryCondition changes the space-joined district, city, province
     * and postal string, which means that string contains queryCondition. SQLite replace leaves
     * text unchanged for an empty pattern, so an empty condition matches nothing.
     */
    @Query("select * from tb_address where replace(district_name||' '||city_name||' '||province_name||' '||postal_code,:queryCondition,'')!=(district_name||' '||city_name||' '||province_name||' '||postal_code)")
    fun queryByCondition(queryCondition: String): List<AddressTableItem>

    @Query("select * from tb_address where postal_code = :postal_code and district_code = :district_code")
    fun queryByCode(postal_code: String, district_code: String): AddressTableItem?

    @Query("delete from tb_address")
    fun clearAll()

    /**
     * Returns one row even if several share the city_code.
     */
    @Query("select * from tb_address where city_code = :city_code")
    fun queryName(city_code: String): AddressTableItem?

    @Query("select province_code from tb_address where postal_code = :postal_code limit(1)")
    fun queryProvinceCode(postal_code: String): String?

}
