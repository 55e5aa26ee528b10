package com.velmebex.express.main.me

import android.os.Bundle
import android.view.View
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.main.dial.ScanDialFragment
import com.velmebex.express.user.UserDataServiceFileImpl
import kotlinx.android.synthetic.main.fragment_me.*
import org.jetbrains.anko.support.v4.startActivity

/**
 * The Me tab of MainFragment: the user's name and staff id, and one row per screen of the account,
 * each opened in CourierShellActivity by class name (personal info, COD funds, reimbursement,
 * reporting an issue, scan to dial, training tasks, other apps, settings). The debug server row shows only in
 * Develop mode (serverMode "1").
 */
class MeFragment : LoggingFragment() {

    override fun getLayoutRes(): Int = R.layout.fragment_me

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        UserDataServiceFileImpl.getInstance().userInfo?.let {
            tv_me_name.text = it.staff_info_name
            tv_me_id.text = it.staff_info_id.toString()
        }
        ll_me_info.setOnClickListener { open(DetailInfoFragment::class.java.canonicalName) }
        ll_me_funds.setOnClickListener { open(FUNDS) }
        ll_me_reimbursement.setOnClickListener { open(REIMBURSEMENT) }
        ll_me_issue.setOnClickListener { open(REPORT_ISSUE) }
        ll_me_dial.setOnClickListener { open(ScanDialFragment::class.java.canonicalName) }
        ll_me_training.setOnClickListener { open(TRAINING) }
        ll_me_download.setOnClickListener { open(DownloadListFragment::class.java.canonicalName) }
        ll_me_setup.setOnClickListener { open(SetupFragment::class.java.canonicalName) }
        ll_me_server.visibility = if (ExpressApplication.serverMode == "1") View.VISIBLE else View.GONE
        ll_me_server.setOnClickListener { open(ChangeBaseUrlFragment::class.java.canonicalName) }
    }

    private fun open(fragmentClassName: String?) {
        startActivity<CourierShellActivity>("fragment_class_name" to fragmentClassName)
    }

    companion object {
        // Screens of other parts, named as ShellActivity loads them (by class name).
        const val FUNDS = "com.velmebex.express.funds.FundsFragment"
        const val REIMBURSEMENT = "com.velmebex.express.reimbursement.ReimbursementFragment"
        const val REPORT_ISSUE = "com.velmebex.express.issue.ReportKitIssueFragment"
        const val TRAINING = "com.velmebex.express.training.TrainingTaskFragment"
    }
}
