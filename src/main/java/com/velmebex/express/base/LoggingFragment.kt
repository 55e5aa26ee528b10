/*
 * Logs the concrete subclass name on resume and destroy, after the inherited handling runs.
 */
package com.velmebex.express.base

abstract class LoggingFragment : InterceptingFragment() {
    override fun onDestroy() {
        super.onDestroy()
        timber.log.Timber.i(javaClass.canonicalName + " onDestroy")
    }

    override fun onResume() {
        super.onResume()
        timber.log.Timber.i(javaClass.canonicalName + " onResume")
    }

}
