/*
 * Pairs one page of DetailParcelData items with its pagination data.
 */
package com.velmebex.express.funds.data

import com.velmebex.express.parcel.data.DetailParcelData

data class FundsDetailList(
        val items: ArrayList<DetailParcelData>,
        val pagination: PaginationData
)
