/*
 * Shows a list of downloadable apps, binding each AppInformationData's icon, name, description and
 * package size into an item_appinfo row. getView creates or reuses a row, keeping its ViewHolder
 * in the row's tag, and initData fills the row and wires its download button. The adapter reads
 * only its own copy of the entries, which upDate replaces.
 */
package com.velmebex.express.main.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.velmebex.core.download.ApkUpdateCallback
import com.velmebex.core.download.DownloadTask
import com.velmebex.express.courier.R
import com.velmebex.express.login.data.AppInformationData
import com.velmebex.express.util.appendLine
import com.velmebex.express.util.isWhiteList

class AppInfoAdapter( appInfos: ArrayList<AppInformationData>, activity: Activity) : BaseAdapter() {
    val appInfoList = ArrayList<AppInformationData>()
    val mActivity = activity

    init {
        appInfoList.addAll(appInfos)
    }

    override fun getCount(): Int {
        return appInfoList.size
    }

    override fun getItem(position: Int): Any {
        return appInfoList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var viewHolder: AppInfoAdapter.ViewHolder
        var convert = convertView
        // A null convertView means a fresh row, and parent must then be non-null because of the !!
        // on inflate. A recycled row reuses the holder stored in its tag, so every row must be
        // created through this branch.
        if (convert == null) {
            convert = LayoutInflater.from(parent!!.context).inflate(R.layout.item_appinfo, parent, false)
            viewHolder = ViewHolder(convert)
            viewHolder.mItenView.tag = viewHolder
        } else {
            viewHolder = convert.tag as AppInfoAdapter.ViewHolder
        }
        viewHolder.initData(position)
        return viewHolder.mItenView
    }

    /**
     * Clears and refills the copy, then notifyDataSetChanged has the list call getView again for
     * visible rows.
     */
    fun upDate(appInfos: ArrayList<AppInformationData>) {
        appInfoList.clear()
        appInfoList.addAll(appInfos)
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) {
        val mItenView: View = itemView

        fun initData(position: Int) {
            val appIcon = mItenView.findViewById<SimpleDraweeView>(R.id.appIcon)
            appIcon.setImageURI(appInfoList[position].app_icon)

            val appName = mItenView.findViewById<TextView>(R.id.appName)
            appName.text = appInfoList[position].app_name

            val appInfo = mItenView.findViewById<TextView>(R.id.appInfo)
            appInfo.text = appInfoList[position].app_desc

            val appSize = mItenView.findViewById<TextView>(R.id.appSize)
            appSize.text = appInfoList[position].app_package_size

            val startDownload = mItenView.findViewById<TextView>(R.id.startDownload)
            // The listener is replaced on every bind and looks up appInfoList by the captured
            // position at click time, so after upDate it acts on whatever entry now sits at that
            // index.
            startDownload.setOnClickListener(View.OnClickListener {
                // appendLine gets the package only when isWhiteList returns false for it; the
                // download starts either way.
                if (!isWhiteList(appInfoList[position].app_package)) {
                    appendLine(appInfoList[position].app_package)
                }
                DownloadTask(
                    mActivity,
                    ApkUpdateCallback(
                        mActivity,
                        appInfoList[position].app_name + mActivity.resources.getString(R.string.download)
                    )
                ).execute(*arrayOf(appInfoList[position].app_download_url, "flash_express.apk"))
            })
        }
    }
}
