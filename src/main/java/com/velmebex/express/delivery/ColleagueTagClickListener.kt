/*
 * Toggles which colleague the fragment has selected when a tag is tapped, then refreshes the
 * confirm button through judgeEnable.
 */
package com.velmebex.express.delivery

import android.view.View
import com.velmebex.express.task.data.ColleagueData
import com.velmebex.widget.flowlayout.FlowLayout
import com.velmebex.widget.flowlayout.TagFlowLayout

class ColleagueTagClickListener(val list: List<ColleagueData>,val fragment: TransferOrderFragment) : TagFlowLayout.OnTagClickListener {
    override fun onTagClick(view: View, position: Int, parent: FlowLayout) {
        // Position indexes list, so it must have the adapter's order; tapping the tag for id 7
        // twice sets 7, then -1.
        fragment.colleagueId = if (list[position].id == fragment.colleagueId){
            -1
        }else{
            list[position].id
        }
        fragment.judgeEnable()
    }
}
