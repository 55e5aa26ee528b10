/*
 * Optional hooks whose defaults give no latest pno and no closing after printing.
 */
package com.velmebex.express.driveout

interface TopFragmentDataHooker {
    fun latestPno(): String? = null

    //在打印出车流程中关闭本身
    fun closeThisAfterPrint() = false
}
