/*
 * Shortcut to NetWorkService.newInstance; a null url uses fetchCallUrl().
 */
package com.velmebex.core.net

inline fun <reified T> newInterfaceService(url: String? = null): T {
    return NetWorkService.newInstance(url);
}
