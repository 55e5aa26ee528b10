/*
 * Holds an express id type code and its extra key.
 */
package com.velmebex.constants

class ExpressIdConstants {

    companion object {
        /**
         * 保价
         */
        const val EXPRESS_ID_TYPE = 121

        const val EXPRESS_ID_KEY = "expressid"
    }
}
