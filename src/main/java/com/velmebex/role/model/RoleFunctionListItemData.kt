/*
 * Groups a title with a mutable list of RoleFunctionData entries.
 */
package com.velmebex.role.model

data class RoleFunctionListItemData(val title: String, val functionList: MutableList<RoleFunctionData>)
