/*
 * A list row built in code, with three text columns and an arrow. The constructor stores the
 * column weights and the arrow flag, then inflates the layout into itself and writes each weight
 * into that column's LinearLayout params. setViewsStyle can later apply one text appearance to all
 * three columns.
 */
package com.velmebex.widget.threecolumn

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.velmebex.express.courier.R

class ThreeColumnItemView : LinearLayout {
    constructor(context: Context, columnOneWeight: Float, columnTwoWeight: Float, columnThreeWeight: Float,
                arrowVisible: Boolean = true) : super(context) {
        this.columnOneWeight = columnOneWeight
        this.columnTwoWeight = columnTwoWeight
        this.columnThreeWeight = columnThreeWeight
        this.arrowVisible = arrowVisible
        // This runs only after all four fields are assigned, because it reads them. The weights
        // are changed in place on the existing params before the row is first measured.
        applyColumnWeights(context)
    }

    private fun applyColumnWeights(context: Context) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.three_column_listitem_layout, this, true)
        val columnOne = findViewById<TextView>(R.id.columnOne)
        (columnOne.layoutParams as LinearLayout.LayoutParams).weight = columnOneWeight
        val columnTwo = findViewById<TextView>(R.id.columnTwo)
        (columnTwo.layoutParams as LinearLayout.LayoutParams).weight = columnTwoWeight
        val columnThree = findViewById<TextView>(R.id.columnThree)
        (columnThree.layoutParams as LinearLayout.LayoutParams).weight = columnThreeWeight
        val arrowView = findViewById<ImageView>(R.id.arrowView)
        // INVISIBLE rather than GONE keeps the arrow's space, so columns line up between rows with
        // and without the arrow.
        arrowView.visibility = if (arrowVisible) View.VISIBLE else View.INVISIBLE
    }

    val columnOneWeight: Float
    val columnTwoWeight: Float
    val columnThreeWeight: Float
    val arrowVisible: Boolean

    /**
     * The style is applied to all three columns, replacing the text appearance the layout gave
     * them.
     */
    fun setViewsStyle(style: Int) {
        findViewById<TextView>(R.id.columnOne).setTextAppearance(context, style)
        findViewById<TextView>(R.id.columnTwo).setTextAppearance(context, style)
        findViewById<TextView>(R.id.columnThree).setTextAppearance(context, style)
    }
}
