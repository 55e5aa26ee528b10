/*
 * Pairs a permission string with a boolean status; instances compare by value.
 */
package com.velmebex.express.permission

data class PermissionStatus(
    val permission:String,
    val  permissionStatus:Boolean
)
