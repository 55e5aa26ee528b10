/*
 * Declares a one-method callback for reacting to a tab double click.
 */
package com.velmebex.core.fragment

interface TabDoubleClickListener {
    fun onTabDoubleClick()
}
