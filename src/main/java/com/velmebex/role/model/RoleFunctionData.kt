/*
 * Pairs a drawable resource id with a description and tag.
 */
package com.velmebex.role.model

import androidx.annotation.DrawableRes

data class RoleFunctionData(
    @DrawableRes
    val res: Int,
    val desc: String,
    val tag: String
)
