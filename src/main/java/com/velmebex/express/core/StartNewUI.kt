/*
 * Starts activities from the context returned by ExpressConfigHelper instead of from an Activity.
 */
package com.velmebex.express.core

import android.content.Intent
import com.velmebex.core.app.ExpressConfigHelper

@Throws(ClassNotFoundException::class)
fun startActvity(className: String) {
    val intent = Intent(ExpressConfigHelper.getApplicationContext(), Class.forName(className))
    // Launching from outside an Activity context requires starting a new task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

fun startActivity(intent: Intent) {
    ExpressConfigHelper.getApplicationContext().startActivity(intent)
}
