package com.velmebex.express.web.config

/**
 * Used when the manifest names no web config: default settings, no cookies, no URL interception.
 */
object DefaultWebConfig : WebConfig
