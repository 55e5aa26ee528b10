/*
 * Serializable entry of the claimed item list; quantity is a string.
 */
package com.velmebex.express.claimparcel

import java.io.Serializable

data class Product(var product_name: String,
                   var product_brand: String,
                   var product_num: String) : Serializable
