/*
 * Forwards every click, whichever view sent it, to the fragment's checkLinkAndBlueIsOpen.
 */
package com.velmebex.express.bigbar.courier

import android.view.View

class BlueCheckClickListener(private val fragment: LabelOrderFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        fragment.checkLinkAndBlueIsOpen()
    }
}
