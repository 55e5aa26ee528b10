package com.velmebex.express.main

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.activity.BaseActivity
import com.velmebex.core.fragment.ExpressFragment
import com.velmebex.express.update.checkUpdate
import com.velmebex.express.update.checkUpdateWithResponse
import com.velmebex.location.api.FlashTrackClient

/**
 * The main screen, opened after login and by a stored user.
 */
class ExpressActivity : BaseActivity() {
    override fun setRootFragment(): ExpressFragment = MainFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tracking runs while a user is signed in: the login screen and logout cancel it.
        FlashTrackClient.INSTANCE.restartTrackAlarm()
        // The update check at start: a build the distribution service no longer supports must update (no cancel).
        lifecycleScope.launchWhenCreated {
            if (checkUpdateWithResponse()?.needForceUpdate == true) checkUpdate(forceUpdate = true)
        }
    }
}
