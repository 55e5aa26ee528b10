package com.velmebex.express.authentication

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.velmebex.express.authentication.data.AuthenticationData
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.courier.R as ViewIds

/**
 * block gets true from the _same button and false from _inequality, called after pop() in both
 * cases. A fragment the system re-creates has no caller's block, so its buttons only pop.
 */
class AuthenticationConfirmFragment(val block: (Boolean) -> Unit = {}) : LoggingFragment() {

    companion object {
        const val AUTHEN_INFO = "auten_info"
    }

    /**
     * Set this before the view is prepared; it is kept in the arguments under AUTHEN_INFO, so a
     * re-created fragment still has it. If it is null, the name and id fields show nothing and
     * no image loads.
     */
    var mData: AuthenticationData?
        get() = arguments?.getSerializable(AUTHEN_INFO) as? AuthenticationData
        set(value) {
            arguments = (arguments ?: Bundle()).apply { putSerializable(AUTHEN_INFO, value) }
        }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_authentication_confirm_layout
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {

        val name = requireView().findViewById<TextView>(ViewIds.id._name)
        name.text = mData?.name

        val idCard = requireView().findViewById<TextView>(ViewIds.id._id_card)
        idCard.text = mData?.credentials_num

        // Only the first image's object_url is shown; a null or empty list leaves the image view
        // as the layout defines it.
        if (mData?.images_list != null && mData?.images_list!!.isNotEmpty()) {
            val method: SimpleDraweeView = requireView().findViewById(ViewIds.id._image)
            method.setImageURI(mData?.images_list?.get(0)!!.object_url)
        }

        requireView().findViewById<Button>(ViewIds.id._same).setOnClickListener {
            this.pop()
            block(true)
        }

        requireView().findViewById<Button>(ViewIds.id._inequality).setOnClickListener {
            this.pop()
            block(false)
        }

    }
}
