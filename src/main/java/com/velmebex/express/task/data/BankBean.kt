/*
 * A Serializable code and name pair whose equality compares both fields.
 */
package com.velmebex.express.task.data

import java.io.Serializable

data class BankBean(val code: String, val name: String) : Serializable
