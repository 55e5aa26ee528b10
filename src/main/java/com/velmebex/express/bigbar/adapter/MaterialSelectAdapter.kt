/*
 * Shows a list of packing materials, each with a checkbox, a count input, a price and a picture,
 * and keeps a running total of price times count. The caller fills the list with setData and
 * registers a TotalMoneyChangeListener. Count edits in a row then flow into the shared
 * materialsList, rebuild totalMoney and notify that listener. The checkbox and the count are kept
 * in step: a count above 0 means checked and a count of 0 means unchecked.
 */
package com.velmebex.express.bigbar.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.courier.R
import com.velmebex.express.static_resource_lib.MaterialData
import com.velmebex.widget.addorsub.NumberInputView
import kotlinx.android.synthetic.main.item_sell_material.view.*

class MaterialSelectAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Holds the rows in display order, and a row's position indexes straight into it;
    // onBindViewHolder writes edited counts back into these MaterialData objects.
    val materialsList = ArrayList<MaterialData>()
    // Holds the sum of price times count over every row, and is rebuilt only by
    // recalculateTotalMoney; setData does not reset it.
    var totalMoney = 0L
        private set

    // The materials chosen for sale: those with a count above 0.
    val materialChooseList: List<MaterialData>
        get() = materialsList.filter { it.materialNumber > 0 }

    // Starts again from zero over the whole list rather than adjusting by the change, so the total
    // cannot drift; e.g. prices 200 and 350 with counts 2 and 1 give 750.
    private fun recalculateTotalMoney() {
        totalMoney = 0L
        materialsList.forEach {
            totalMoney += it.materialPrice * it.materialNumber
        }
    }

    private var numberChangeListener: TotalMoneyChangeListener? = null

    override fun getItemCount(): Int = materialsList.size


    // Builds a fresh ArrayList of the rows with a count above 0, in list order; it is empty when
    // nothing is chosen.
    fun getMaterialChooseList(): ArrayList<MaterialData> {
        val returnList = ArrayList<MaterialData>()
        materialsList.forEach {
            if (it.materialNumber > 0) {
                returnList.add(it)
            }
        }
        return returnList
    }




    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Checking a row at count 0 bumps the count to 1, and unchecking a row with a count clears
        // it to 0, so the box never disagrees with the count.
        holder.itemView.materialCheck.setOnCheckedChangeListener { _, checked ->

            if (holder.itemView.materialNumber.inputNumber==0&&checked) {
                holder.itemView.materialNumber.inputNumber=1
            }

            if (holder.itemView.materialNumber.inputNumber>0&&!checked) {
                holder.itemView.materialNumber.inputNumber=0
            }



        }

        holder.itemView.materialNumber.setNumberChangeListener(object : NumberInputView.NumberChangeListener {
            override fun changeDate(inputNumber: Int) {

                // Setting isChecked fires the checkbox listener above when the state changes, but
                // that listener makes no further change here because the count already matches.
                if (inputNumber> 0 && !holder.itemView.materialCheck.isChecked) {
                    holder.itemView.materialCheck.isChecked = true
                }


                if (inputNumber == 0 && holder.itemView.materialCheck.isChecked) {
                    holder.itemView.materialCheck.isChecked = false
                }




                // Uses the position captured when the row was bound to find the entry to update,
                // and reads the value from the view rather than from the callback argument.
                materialsList[position].materialNumber = holder.itemView.materialNumber.inputNumber


                recalculateTotalMoney()
                numberChangeListener?.onTotalMoneyChange()
            }

        })
        holder.itemView.materialName.text = materialsList[position].materialText
        holder.itemView.materialNumber.inputNumber = materialsList[position].materialNumber
        // Divides the price by 100 with integer division, since the price is integral, so 1250
        // shows as "12".
        holder.itemView.materialPrice.text = "${materialsList[position].materialPrice / 100}"
        holder.itemView.materialSize.text = materialsList[position].materialSize

        // Ids 0 to 19 each pick a fixed picture, and any other id falls back to the default
        // picture in the else branch.
        when (materialsList[position].materialId) {
            0 -> {
                holder.itemView.boxView.setImageResource(R.drawable.packing0)
            }
            1 -> {
                holder.itemView.boxView.setImageResource(R.drawable.packing1)
            }
            2 -> {
                holder.itemView.boxView.setImageResource(R.drawable.packing2)
            }
            3 -> {
                holder.itemView.boxView.setImageResource(R.drawable.packing3)
            }
            4 -> {
                holder.itemView.boxView.setImageResource(R.drawable.packing4)
            }
            5 -> {
                holder.itemView.boxView.setImageResource(R.drawable.packing5)
            }
            6 -> {
                holder.itemView.boxView.setImageResource(R.drawable.packing6)
            }
            7 -> {
                holder.itemView.boxView.setImageResource(R.drawable.packing7)
            }
            8 -> {
                holder.itemView.boxView.setImageResource(R.drawable.fruits_s_plus)
            }
            9 -> {
                holder.itemView.boxView.setImageResource(R.drawable.fruits_m)
            }
            10 -> {
                holder.itemView.boxView.setImageResource(R.drawable.fruits_m_plus)
            }
            11 -> {
                holder.itemView.boxView.setImageResource(R.drawable.fruits_l_plus)
            }
            12 -> {
                holder.itemView.boxView.setImageResource(R.drawable.suliaodai_a3)
            }
            13 -> {
                holder.itemView.boxView.setImageResource(R.drawable.suliaodai_a4)
            }
            14 -> {
                holder.itemView.boxView.setImageResource(R.drawable.packing8)
            }
            15 -> {
                holder.itemView.boxView.setImageResource(R.drawable.packing9)
            }
            16 -> {
                holder.itemView.boxView.setImageResource(R.drawable.packing10)
            }
            17 -> {
                holder.itemView.boxView.setImageResource(R.drawable.packing11)
            }
            18 -> {
                holder.itemView.boxView.setImageResource(R.drawable.packing12)
            }
            19 -> {
                holder.itemView.boxView.setImageResource(R.drawable.packing13)
            }
            else -> {
                holder.itemView.boxView.setImageResource(R.drawable.morenbaocai)
            }
        }





    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return MaterialViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_sell_material, parent, false))
    }


    // Replaces the list contents but does not notify the adapter, so the caller must trigger a
    // redraw.
    fun setData(materials: List<MaterialData>) {
        this.materialsList.clear()
        this.materialsList.addAll(materials)
    }

    fun setNumberChangeListener(changerListener: TotalMoneyChangeListener) {
        numberChangeListener = changerListener
    }

    interface TotalMoneyChangeListener {
        fun onTotalMoneyChange()
    }

    inner class MaterialViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
