/*
 * Shows a full-screen, transparent-backed dialog that lists update builds, where tapping a row
 * opens an install URL for that build in an external viewer. onCreate inflates the layout into
 * contentView, so updateData can only be called after the dialog has been created, because it
 * dereferences contentView with !!. updateData installs an adapter that binds each UpdateListData
 * to a row's four TextViews. Each row gets a click listener that reads app metadata, builds the
 * URL and starts an ACTION_VIEW intent.
 */
package com.velmebex.express.view

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.express.update.R
import com.velmebex.express.update.UpdateListData
import com.velmebex.widget.titlebar.TitleBar
import android.app.Dialog

class UpdateListDialog(context: Context,theme: Int = R.style.hint_dialog):Dialog(context,theme) {
    private var contentView:View?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android requires window features to be requested before any content is set, so this line
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        contentView= LayoutInflater.from(getContext()).inflate(R.layout.dialog_update_list, null)
        setContentView(contentView!!);
        setCanceledOnTouchOutside(true)
        // The transparent background leaves only the inflated layout visible, and MATCH_PARENT on
        // both axes makes the dialog fill the screen.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        findViewById<TitleBar>(R.id.titleBar).back.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                dismiss()
            }
        })
    }
    /**
     * Replaces the list's adapter with one over data and returns the dialog, so the call can be
     * chained.
     */
    fun updateData(data: List<UpdateListData>):UpdateListDialog {
        contentView!!.findViewById<RecyclerView>(R.id._recy).adapter=UpdateListAdapter(data)
        contentView!!.findViewById<RecyclerView>(R.id._recy).addItemDecoration(DividerItemDecoration(context,DividerItemDecoration.VERTICAL))
        return this
    }


    inner class UpdateListAdapter(private val updateList: List<UpdateListData>):
        RecyclerView.Adapter<ViewHolder>(){

        override fun getItemCount(): Int {
            return  updateList.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val updateData = updateList.get(position)
            holder.name.text = updateData.buildName
            holder.desc.text = "更新描述:"+updateData.buildUpdateDescription
            // The version line joins buildVersion and buildBuildVersion, for example 2.1 and 37
            // give the prefix followed by "2.1(37)".
            holder.version.text = "版本号:"+updateData.buildVersion +"("+updateData.buildBuildVersion+")"
            holder.time.text = updateData.buildCreated

            holder.itemView.setOnClickListener(
                InstallClickListener(updateData,this,holder)
            )
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflate = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_update_list, parent, false)
            return ViewHolder(inflate)
        }

        inner class InstallClickListener(private val data: UpdateListData, private val adapter: UpdateListAdapter, private val holder: ViewHolder) : View.OnClickListener {
            /**
             * Reads the app key string and the download password int from this package's manifest
             * meta-data. Bundle.getInt yields 0 when that key is absent. It then appends the key,
             * the row's buildKey and the password as query parameters to the base URL that
             * fetchCallUrl returns for "update", and hands the result to the system as a VIEW
             * intent.
             */
            override fun onClick(view: View) {
                val applicationInfo = this@UpdateListDialog.context!!.packageManager.getApplicationInfo(
                    this@UpdateListDialog.context!!.packageName,
                    PackageManager.GET_META_DATA
                )
                val metaData = applicationInfo.metaData
                val appKey = metaData.getString("pgyer.app_key")
                val password = metaData.getInt("pgyer.app_download_password")
                val url =
                    fetchCallUrl(urlType = "update") + "install?_api_key=YOUR_PGYER_API_KEY&appKey=" + appKey + "&buildKey=" + data.buildKey+"&buildPassword="+password
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                context?.startActivity(intent)
            }

        }
    }

    /**
     * Each lookup is cast to TextView, so item_update_list must supply all four ids as TextViews
     * or binding fails with a ClassCastException.
     */
    inner class ViewHolder(view: View):RecyclerView.ViewHolder(view){
        val name = view.findViewById<View>(R.id._app_name) as TextView
        val desc = view.findViewById<View>(R.id._desc) as TextView
        val time = view.findViewById<View>(R.id._time) as TextView
        val version = view.findViewById<View>(R.id._version) as TextView
    }
}
