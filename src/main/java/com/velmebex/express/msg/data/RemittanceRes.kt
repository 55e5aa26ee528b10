/*
 * Holds a dialog message with two integer codes, dialog_status and dialog_must_status.
 */
package com.velmebex.express.msg.data

data class RemittanceRes(val dialog_msg: String, val dialog_status : Int, val dialog_must_status  : Int)
