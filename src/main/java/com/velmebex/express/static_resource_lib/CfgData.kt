/*
 * Room entity for the sys_configuration table, pairing a text key with its value.
 */
package com.velmebex.express.static_resource_lib

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sys_configuration")
data class CfgData(
    @PrimaryKey(autoGenerate = false) val cfg_key: String,
    val cfg_value:String
)
