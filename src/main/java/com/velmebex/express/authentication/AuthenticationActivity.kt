/*
 * Declares no members of its own, so all behaviour comes from CourierShellActivity.
 */
package com.velmebex.express.authentication

import com.velmebex.express.main.CourierShellActivity

class AuthenticationActivity : CourierShellActivity()
