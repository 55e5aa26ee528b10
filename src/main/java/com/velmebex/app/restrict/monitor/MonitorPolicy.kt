package com.velmebex.app.restrict.monitor

/**
 * Callbacks used by MonitorWorkerManager; ignore() returning true disables monitoring entirely.
 */
interface MonitorPolicy {

    /**
     * 是否是白名单APP
     * @return PackageName list
     */
    val whiteAppList: List<String>

    /**
     * 忽略
     * @return true ignore
     */
    fun ignore(): Boolean

    /**
     * @return left: button text right: click entry
     */
    fun appEntry(): Pair<String, () -> Unit>?

    /**
     * @return skip back
     */
    fun canSkip(): Boolean
}
