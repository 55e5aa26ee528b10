/*
 * Builds and shows a fresh bottom dialog on every click, listing the fragment's
 * articleCategoryList in a grid. The back icon closes the dialog, and a grid tap goes to
 * TypeItemClickListener, which records the type and closes the dialog too.
 */
package com.velmebex.express.pickup.fill

import android.view.LayoutInflater
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.adapter.TypeAdapter
import com.velmebex.express.courier.R as ViewIds
import com.velmebex.widget.dialog.BottomDialog

internal class TypeSelectClickListener(private val fragment: BaseFillFragment) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        val bottomDialog = BottomDialog(fragment._mActivity)
        // Inflated with no parent, so the layout root's own layout params are not applied.
        val contentView =
            LayoutInflater.from(bottomDialog.context).inflate(R.layout.type_view, null)
        val tvBack: ImageView = contentView.findViewById(ViewIds.id.tv_back)
        tvBack.setOnClickListener(DialogDismissClickListener(bottomDialog))
        val adapter = TypeAdapter(fragment.articleCategoryList)
        val gvType: GridView = contentView.findViewById(ViewIds.id.gv_type)
        gvType.adapter = adapter
        bottomDialog.setContentView(contentView)
        // The same gv_type grid is looked up again, so the item listener lands on the view that
        // already holds the adapter.
        val gv_type: GridView = contentView.findViewById(ViewIds.id.gv_type)
        gv_type.onItemClickListener = TypeItemClickListener(
            bottomDialog,
            adapter,
            fragment
        )
        bottomDialog.show()
    }
}
