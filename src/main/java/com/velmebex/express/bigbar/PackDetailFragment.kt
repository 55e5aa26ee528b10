/*
 * Reuses the pack search screen as a detail view for one pack number. Before the parent prepares
 * its view, it hides the scanner and the title bar's right item. If a KEY_PACK_NUMBER argument is
 * present, it loads that pack through the inherited getPackageInfo.
 */
package com.velmebex.express.bigbar

import android.os.Bundle
import android.view.View
import com.velmebex.express.bigbar.keeper.SearchPackFragment
import com.velmebex.ids.R.id as ViewIds
import com.velmebex.widget.titlebar.TitleBar

class PackDetailFragment : SearchPackFragment() {

    companion object {
        const val KEY_IMAGE_DATA_14W = "imageData14W"
        const val KEY_PACK_NUMBER = "packNubm"
        const val KEY_PACK_DATA = "packData"
        const val KEY_IMAGE_DATA = "imageData"
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        requireView().findViewById<View>(ViewIds.scanner).visibility = View.GONE

        arguments?.getString(KEY_PACK_NUMBER)?.let {
            getPackageInfo(it)
        }
        requireView().findViewById<TitleBar>(ViewIds.titleBar).tvRight.visibility=View.GONE
        super.onViewPrepared(view, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
