/*
 * Two constants that select which first-page print template applies.
 */
package com.velmebex.express.print

enum class FirstPageTemplate {
    NOT_HAVE_OTHER_FEE,

    SETTLEMENT_TERMINAL
}
