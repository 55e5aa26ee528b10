/*
 * Top-level compile-time constants: one notification key string, numeric codes and position
 * values, each inlined at every use site.
 */
package com.velmebex.express.login.data

const val CHANGE_DAT = "reLogin.notify.getdata"

const val code_100103 = 100103
const val code_100101 = 100101
const val code_100111 = 100111
const val code_100102 = 100102
const val code_101917 = 101917

const val code_100112 = 100112

const val code_101877 = 101877
const val code_101831 = 101831
const val code_101852 = 101852

const val code_101854 = 101854
const val code_101855 = 101855
const val code_101856 = 101856
const val code_101918 = 101918


const val code_110201 = 110201


const val code_NOT_SUPPORT_SPEED = 101834

const val code_102111 = 102111

const val POSITION_COURIER = 1
const val POSITION_KEEPER = 2
const val POSITION_STORE_MANAGER = 3
/**
 * Position values are not contiguous: after 3 comes 18, so don't assume a dense range.
 */
const val POSITION_SUPERVISOR = 18
