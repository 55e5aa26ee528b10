/*
 * Exposes a public empty lambda that does nothing when invoked.
 */
package com.velmebex.express.delivery

val HintDailePhoneRightClick = {}
