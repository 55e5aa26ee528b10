package com.velmebex.express.main

import com.velmebex.core.activity.ShellActivity

/**
 * The courier app's fragment host: the fragment named by the extra "fragment_class_name" (with its
 * "params" bundle) is its root, as in ShellActivity.
 */
open class CourierShellActivity : ShellActivity()
