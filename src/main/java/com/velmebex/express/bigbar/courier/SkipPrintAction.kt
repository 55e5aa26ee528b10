/*
 * Passes the fragment, tips and type to the base skip-print behaviour, and adds nothing in
 * skipAfter.
 */
package com.velmebex.express.bigbar.courier

import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.print.PrintChangeSkipImpl

class SkipPrintAction (fragment: LoggingFragment,tips : String,type : String,private val request: BigCustPickupTask) : PrintChangeSkipImpl(fragment,tips,type){

    override fun skipAfter() {
    }

}
