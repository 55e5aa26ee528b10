/*
 * Room entity in tb_app_location holding a latitude, a longitude and an upload_date, with a
 * Room-generated id.
 */
package com.velmebex.express.configuration.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "tb_app_location")
data class AppLocation(
        val lat: Double,
        val lng: Double,
        val upload_date: Long,
        @PrimaryKey(autoGenerate = true)
        var id: Int? = null
) : Serializable
