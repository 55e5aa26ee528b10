/*
 * Implemented by the Application so that AppContext can reach its config and top activity.
 */
package com.velmebex.core.app

import android.app.Activity

interface ApplicationService {

    fun getAppConfig(): AppConfigInterface

    fun getTopActivity(): Activity?
}
