/*
 * Serializable base through which each address level exposes a code and a display name.
 */
package com.velmebex.express.configuration.data

import java.io.Serializable

abstract class AddressItemData : Serializable {
    abstract val code: String
    abstract val name: String
}
