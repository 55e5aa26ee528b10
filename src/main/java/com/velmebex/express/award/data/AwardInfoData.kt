/*
 * Award display details, where bool_display defaults to true and the other two flags are strings.
 */
package com.velmebex.express.award.data

data class AwardInfoData(val bool_display: Boolean = true, val bool_reward: String,
                         val bool_show: String, val reward_amount: Int,
                         val reward_msg: String?)
