/*
 * Holds an id, three URL strings and a nullable Double created_at.
 */
package com.velmebex.express.login.data

data class ImageDate(

    val id: String,
    val object_url : String,
    val object_url_th : String,
    val object_url_x3 : String,
    val created_at : Double?
)
