/*
 * Request codes that interceptors list to claim activity results.
 */
package com.velmebex.express.base

object RequestCodes {
    const val REQUEST_CODE_FIRST=164
    const val REQUEST_CODE_SECOND=165

}
