package com.velmebex.express.static_resource_lib

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "tb_material")
data class MaterialData(
    val materialId: Int,
    var materialText: String,
    val materialSize:String,
    var materialPrice:Int,
    var materialNumber:Int = 0,
    var isChecked:Boolean = false,
    var zh:String = "",
    var th:String = "",
    @PrimaryKey(autoGenerate = true) var raw_id:Int = 0,
):Serializable{
    /**
     * Two rows with the same materialId but different counts, check states or prices compare
     * equal, so sets and list lookups treat them as one.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != MaterialData::class.java) return false
        other as MaterialData
        return this.materialId ==other.materialId
    }

    override fun hashCode(): Int {
        return this.materialId
    }
}
