/*
 * Key handler that returns false for every event, which ViewContainer passes on as its own result.
 */
package com.velmebex.express.comonkits

import android.view.KeyEvent

class KitsKeyHandler : ViewContainer.KeyEventHandler {
    override fun onKeyEvent(event: KeyEvent): Boolean {

        return false
    }
}
