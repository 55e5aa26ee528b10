/*
 * Names three layouts for a second printed page by payment contents.
 */
package com.velmebex.express.print

enum class SecondPageTemplate {
    HAVE_FREIGHT_OR_INSURE,
    HAVE_COD_OR_MATERIAL,
    HAVE_FREIGHT_AND_COD
}
