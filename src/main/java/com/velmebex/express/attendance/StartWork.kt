/*
 * showStartWorkHint has an empty default body, so implementers may leave it out.
 */
package com.velmebex.express.attendance

/**
 * 开用工提醒对话框
 */

interface StartWork {

    fun showStartWorkHint() {}

}
