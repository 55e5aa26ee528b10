/*
 * Integer codes for award roles and finance rule versions.
 */
package com.velmebex.express.award.data

const val AWARD_TYPE_COURIER = 1
const val AWARD_TYPE_KEEPER = 2
//传入的类型, 1: 新规则; 0: 旧规则
const val FINANCE_RECOMEND_OLD = 0
const val FINANCE_RECOMEND_NEW = 1
