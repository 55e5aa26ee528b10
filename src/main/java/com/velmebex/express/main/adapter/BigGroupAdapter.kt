/*
 * Binds one group row of role functions. A group with more than one function shows its title above
 * a three-column grid of CourierAdapter icons; any other group shows a single icon, or nothing
 * visible for the placeholder title. Touches on the grid go to HolderTouchListener, which consumes
 * them and clicks the enclosing item on ACTION_UP.
 */
package com.velmebex.express.main.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.velmebex.express.courier.R
import com.velmebex.express.main.bigbar.SmallSpacingDecoration
import com.velmebex.role.model.RoleFunctionListItemData

class BigGroupAdapter(layoutId: Int) : BaseQuickAdapter<RoleFunctionListItemData,BaseViewHolder>(layoutId){
    override fun convert(helper: BaseViewHolder, item: RoleFunctionListItemData) {
        val recyclerView = helper.getView<RecyclerView>(R.id._recycler)
        if(item.functionList.size>1) {
            recyclerView.visibility = View.VISIBLE
            helper.getView<TextView>(R.id._text).visibility = View.VISIBLE
            helper.getView<ImageView>(R.id._image).visibility = View.INVISIBLE
            recyclerView.layoutManager = GridLayoutManager(mContext,3)
            // Rows are recycled, so the decoration is added only once per RecyclerView; adding it
            // on each bind would stack the spacing.
            if (recyclerView.itemDecorationCount == 0) {
                recyclerView.addItemDecoration(SmallSpacingDecoration())
            }
            val child = CourierAdapter(R.layout.item_fragment_courier)
            child.data.addAll(item.functionList)
            recyclerView.adapter = child
            recyclerView.setOnTouchListener(HolderTouchListener(helper))
        }else {
            val imageView = helper.getView<ImageView>(R.id._image)
            //占位符
            if("zhanweifu" == item.title) {
                // INVISIBLE rather than GONE keeps the cell's space, so a placeholder still fills
                // its slot.
                imageView.visibility = View.INVISIBLE
                helper.getView<TextView>(R.id._text).visibility = View.INVISIBLE
                recyclerView.visibility = View.INVISIBLE
            }else {
                imageView.visibility = View.VISIBLE
                helper.getView<TextView>(R.id._text).visibility = View.VISIBLE
                recyclerView.visibility = View.INVISIBLE
                // A non-placeholder group reaching here must have at least one function, since the
                // first one's icon is used.
                val drawable = mContext.resources.getDrawable(item.functionList[0].res)
                drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                imageView.setImageDrawable(drawable)
            }

        }
        helper.getView<TextView>(R.id._text).text=item.title
    }
}
