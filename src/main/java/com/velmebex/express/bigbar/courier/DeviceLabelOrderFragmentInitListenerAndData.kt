/*
 * Runs the fragment's listener setup first, then its data loading.
 */
package com.velmebex.express.bigbar.courier

internal suspend fun DeviceLabelOrderFragment.initListenerAndData() {
    initListener()
    initData()
}
