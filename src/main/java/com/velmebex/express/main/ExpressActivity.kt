package com.velmebex.express.main

import com.velmebex.core.activity.BaseActivity

/**
 * The main screen, opened after login and by a stored user.
 */
class ExpressActivity : BaseActivity()
