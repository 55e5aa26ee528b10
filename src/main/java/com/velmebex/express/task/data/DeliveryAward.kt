/*
 * Serializable data holder pairing a prompt flag with an integer royalty amount.
 */
package com.velmebex.express.task.data

import java.io.Serializable

data class DeliveryAward(
    val prompt: Boolean,
    val royalty_amount: Int
) : Serializable
