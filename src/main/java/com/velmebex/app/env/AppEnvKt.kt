/*
 * Tells whether the app runs against a non-online server mode or was built as the training
 * environment type.
 */
package com.velmebex.app.env

import com.velmebex.core.app.BuildEnvType
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.app.ServerMode

fun isAppInTestServer(): Boolean = ExpressApplication.getServerMode() != ServerMode.ONLINE


fun isTrainingApp(): Boolean = ExpressApplication.instance().mConfig.envType == BuildEnvType.Training
