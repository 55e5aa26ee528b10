package com.velmebex.express.parcel.data

/**
 * Package exception data model
 */
data class PackageExceptionData(
    /** Exception package number */
    val pno: String
)
