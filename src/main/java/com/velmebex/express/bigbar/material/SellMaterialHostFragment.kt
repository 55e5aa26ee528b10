/*
 * Subclass of SellMaterialFragment whose two overrides only call the parent, so it behaves the
 * same.
 */
package com.velmebex.express.bigbar.material

class SellMaterialHostFragment : SellMaterialFragment() {

    override fun toSellMaterial() {
        super.toSellMaterial()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
