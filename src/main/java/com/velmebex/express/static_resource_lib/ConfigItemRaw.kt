package com.velmebex.express.static_resource_lib

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * A null raw_id lets Room assign the key; id itself may repeat across rows.
 */
@Entity(tableName = "tb_config")
data class ConfigItemRaw(
    @PrimaryKey(autoGenerate = true)var raw_id:Long? = null,
    val id: Long,
    var category_key: String,
    var isSelect: Boolean = false,
    val type: Int? = null,
    val s_type: Int? = null,
    var remark: String? = null,
    var zh:String?,
    var th:String?
):Serializable
