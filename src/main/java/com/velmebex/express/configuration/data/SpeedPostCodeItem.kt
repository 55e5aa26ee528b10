/*
 * Room row of the speed postal code table; a null id lets Room generate it on insert.
 */
package com.velmebex.express.configuration.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "tb_speed_post_code")
data class SpeedPostCodeItem(
    val zone: String,
    val postal_code: String,
    @PrimaryKey(autoGenerate = true) var id: Int? = null
): Serializable
