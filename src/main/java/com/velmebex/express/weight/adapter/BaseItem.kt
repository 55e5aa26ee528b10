/*
 * Base for list items, carrying an integer type fixed at construction.
 */
package com.velmebex.express.weight.adapter

open class BaseItem(val type: Int) {
}
