/*
 * One Room row of table tb_upload_task; imagePathList is stored as one text column.
 */
package com.velmebex.express.configuration.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * id stays null until Room inserts the row and assigns it.
 */
@Entity(tableName = "tb_upload_task")
data class UploadTaskItem(
    val uniqueWorkName: String,
    val imagePathList: String,
    val taskUserName: String,
    val taskParcelNo: String,
    val pastImageKey: String?,
    val errorMsg: String? = "no error msg",
    val taskType: Int = 0,
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null
)
