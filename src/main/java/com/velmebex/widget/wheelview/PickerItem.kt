/*
 * Declares one read-only string property, pickerViewText, for implementers to supply.
 */
package com.velmebex.widget.wheelview

interface PickerItem {
    val pickerViewText: String
}
