/*
 * Names three view kinds: delivery, pickup and exception.
 */
package com.velmebex.express.main.adapter

enum class ViewType {
    TYPE_DELIVERY,
    TYPE_PICKUP,
    TYPE_EXCEPTION
}
