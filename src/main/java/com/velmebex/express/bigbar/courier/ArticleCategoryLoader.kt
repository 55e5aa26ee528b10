/*
 * Suspending loader for the "article_category" configuration list, read from JSON.
 */
package com.velmebex.express.bigbar.courier

import com.velmebex.express.configuration.ConfigurationReader

suspend fun loadArticleCategoryList() = ConfigurationReader.instance().getConfigItemListFromJson("article_category")
