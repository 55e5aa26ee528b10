/*
 * Room row for tb_prism_log; leave id null so Room assigns one on insert.
 */
package com.velmebex.express.log

import androidx.room.Entity
import androidx.room.PrimaryKey

import java.io.Serializable

@Entity(tableName = "tb_prism_log")
data class PrismLogData(@PrimaryKey(autoGenerate = true) var id: Long? = null, val log_detail: String) : Serializable
