/*
 * Single-method callback that receives a PrintAction to carry out.
 */
package com.velmebex.express.print

interface  InterceptPrinterBridge {
    fun printAction(printAction: PrintAction)

}
