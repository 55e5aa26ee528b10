/*
 * Wraps a list of MaterialBody entries in a single detail_add_forms field.
 */
package com.velmebex.express.parcel.data

import java.util.ArrayList

data class SellMaterialBody(
        val detail_add_forms:ArrayList<MaterialBody> ,
)
