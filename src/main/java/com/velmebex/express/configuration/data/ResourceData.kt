/*
 * A resource version number paired with the URL to download it from.
 */
package com.velmebex.express.configuration.data

data class ResourceData(
    val resversion: Long,
    val download_url: String
)
