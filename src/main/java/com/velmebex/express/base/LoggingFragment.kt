package com.velmebex.express.base

abstract class LoggingFragment : InterceptingFragment() {
    override fun onDestroy() {
        super.onDestroy()
        // Runs after super, so it follows the base destroy work.
        j.a.b.i(javaClass.canonicalName + " onDestroy")
    }

    override fun onResume() {
        super.onResume()
        j.a.b.i(javaClass.canonicalName + " onResume")
    }

}
