/*
 * Holds mutable page settings that default to a shown title with back, no title text, no override
 * and no zoom.
 */
package com.velmebex.express.web.intercept

data class WebMetaData(
    var titleVisible: Boolean = true,
    var withTitleBack: Boolean = true,
    var titleText: String = "",
    var overrideInNewPage: Boolean = false,
    var zoomable: Boolean = false
)
