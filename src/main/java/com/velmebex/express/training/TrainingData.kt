/*
 * Serializable task settings passed through fragment arguments; null fields get defaults where
 * they are read.
 */
package com.velmebex.express.training

import java.io.Serializable

data class TrainingData constructor(
    var isPickup: Boolean,
    var isKa: Boolean,
    var payment: Int?,
    var codEnable:Boolean?,
    var codAmount:Int?,
    var isOurStore:Boolean?
) :Serializable {}
