/*
 * Captured request body: its content type and UTF-8 text, kept for replay.
 */
package com.velmebex.core.net

class BodyData(
    val contentType: String,
    val content: String
)
