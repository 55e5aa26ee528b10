/*
 * Hosts the barcode auth screen on ShellActivity. SchemeServiceImpl starts it with the fragment
 * class to show. It only changes the window flags so that the status bar gets a solid color from
 * resources.
 */
package com.velmebex.express.scheme

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import com.velmebex.core.activity.ShellActivity
import com.velmebex.express.update.R

class AuthByBarCodeActivity : ShellActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Let the window draw its own status bar background and color it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // statusBarColor exists only from API 21, so KitKat gets the flag changes but no
            // color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.statusBarColor = resources.getColor(R.color.color_fff)
            }
        }
    }
}
