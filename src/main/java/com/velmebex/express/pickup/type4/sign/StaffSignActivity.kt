/*
 * Declares an activity that adds no members or overrides to ShellActivity.
 */
package com.velmebex.express.pickup.type4.sign

import com.velmebex.core.activity.ShellActivity

class StaffSignActivity : ShellActivity()
