package com.velmebex.express.main

import com.velmebex.core.activity.BaseActivity
import com.velmebex.core.fragment.ExpressFragment

/**
 * The main screen, opened after login and by a stored user.
 */
class ExpressActivity : BaseActivity() {
    override fun setRootFragment(): ExpressFragment = MainFragment()
}
