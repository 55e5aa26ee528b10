/*
 * Screen for adding or editing one product. It prefills its fields from a Product passed in the
 * arguments, checks the name and quantity when save is tapped, and hands a new Product back before
 * closing. The same key carries the product both in and out, so a caller reads the result under
 * the key it used to pass it.
 */
package com.velmebex.express.claim_parcel

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.claimparcel.Product
import com.velmebex.express.courier.R
import kotlinx.android.synthetic.main.fragment_add_product.*

class AddProductFragment :LoggingFragment(){
    companion object {
        const val ADDRESS_DATA_KEY = "addressData"
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_add_product
    }
    // Sets the result with RESULT_OK before popping; the title bar back button pops without
    // setting any result.
    private fun returnProduct(data: Product) {
        val bundle = Bundle()
        bundle.putSerializable(ADDRESS_DATA_KEY, data)
        setFragmentResult(Activity.RESULT_OK, bundle)
        pop()
    }

    override fun onViewPrepared(rootView: View?, savedInstanceState: Bundle?) {
        // A missing argument, or one that is not a Product, leaves the fields empty (the add
        // case); a Product fills them (the edit case).
        val product: Product? = arguments?.getSerializable(ADDRESS_DATA_KEY) as? Product
        if (null != product) {
            edit_product_name.setText(product!!.product_name)
            edit_product_brand.setText(product!!.product_brand)
            edit_product_num.setText(product!!.product_num)
        }

        _save_product.setOnClickListener {
            // Disabling blocks repeated taps while checking; each rejecting branch re-enables it,
            // while a successful save leaves it disabled because the fragment pops.
            _save_product.isEnabled=false
            if (edit_product_name.text.toString().isEmpty()) {
                Toast.makeText(requireActivity(), getString(R.string.product_name_cannot_empty), Toast.LENGTH_SHORT).show()
                _save_product.isEnabled=true
                return@setOnClickListener
            }
            if (edit_product_num.text.toString().isEmpty()){
                Toast.makeText(requireActivity(), getString(R.string.product_num_cannot_empty), Toast.LENGTH_SHORT).show()
                _save_product.isEnabled=true
                return@setOnClickListener
            }
            // Compares the literal text, so only the exact string "0" shows this message.
            if (edit_product_num.text.toString().equals("0")){
                Toast.makeText(requireActivity(), getString(R.string.product_num_more_zero), Toast.LENGTH_SHORT).show()
                _save_product.isEnabled=true
                return@setOnClickListener
            }

            var product_name=edit_product_name.text.toString()
            // Brand is not checked and may be saved as an empty string.
            var product_brand=edit_product_brand.text.toString()
            var product_num=edit_product_num.text.toString()
            var product=Product(product_name,product_brand,product_num)
            returnProduct(product)//返回fragment并传递参数
        }
        mTitleBar
                .back.setOnClickListener { pop() }
    }


}
