/*
 * Implements DeliveryService by handing delivery screens, contact lookups, printing and task
 * bookkeeping to app-wide singletons. Contact queries either build twelve generated ContactItem
 * rows or read the flashContactsDao table, depending on the isFakeData flag. Navigation picks a
 * fragment class by delivery category or by scan fragment type, then launches it with the fixed
 * request codes 11 and 121, so result handlers must use the same codes. User flags come from the
 * UserDataServiceFileImpl user record, while task counters and delivery lists are changed in place
 * on the AppConfigImp data held by ExpressApplication.
 */
package com.velmebex.express.msg

import android.os.Bundle
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.fragment.BaseTabFragment
import com.velmebex.express.bigbar.InputOrderIdUploadFragment
import com.velmebex.express.bigbar.OrderIdInputFragment
import com.velmebex.express.bigbar.courier.HandOverFragment
import com.velmebex.express.bigbar.keeper.NewArrivalScanFragment
import com.velmebex.express.bigbar.keeper.NewOutScanFragment
import com.velmebex.express.bigbar.keeper.ReceiveScanFragment
import com.velmebex.express.bigbar.keeper.ReceiveWeighScanFragment
import com.velmebex.express.bigbar.keeper.ReserveScanFragment
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.configuration.data.ContactItem
import com.velmebex.express.util.DateTimeUtils.getTodayMilles
import com.velmebex.express.core.AppConfigImp
import com.velmebex.express.core.flashAppDatabase
import com.velmebex.express.delivery.BackDeliveryFragment
import com.velmebex.express.delivery.DeliveryActivity
import com.velmebex.express.delivery.DeliveryFragment
import com.velmebex.express.delivery.TransferOrderFragment
import com.velmebex.express.delivery.TransportResponseDeliveryFragment
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.helper.DeliveryService
import com.velmebex.express.login.data.DeliveryUserData
import com.velmebex.express.login.data.WatermarkUserData
import com.velmebex.express.print.PrintUtils
import com.velmebex.express.task.data.DeliveryData
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.PrintParamsData
import com.velmebex.express.user.UserDataServiceFileImpl
import me.yokeyword.fragmentation.SupportActivity
import org.jetbrains.anko.intentFor

/**
 * Every member delegates to other objects instead of keeping its own state; isFakeData is the only
 * field.
 */
class DeliveryImpFake : DeliveryService {
    // When true, the contact queries return generated sample items instead of database rows
    val isFakeData = true

    override suspend fun getConfigItem(json: String): List<ConfigItem>? {
        // Parses the whole JSON string into config items.
        return ConfigurationReader.instance().getConfigItemListFromJson(json)
    }

    override suspend fun getConfigItem(json: String, offset: Int, count: Int): List<ConfigItem>? {
        // Parses only a window of count items starting at offset.
        return ConfigurationReader.instance().getMarkConfigListFromJson(json, offset, count)
    }

    override fun getUserInfo(): DeliveryUserData {
        // The !! throws when no user record is stored, so this needs userInfo to be set.
        val userData = UserDataServiceFileImpl.getInstance().userInfo!!
        return DeliveryUserData(userData.opened_qr_code_payment,
                userData.scan_check_before_delivery_enable,
                userData.pick_up_store_enabled, userData.system_location_enabled)
    }

    override fun queryItems(start_time: Long, pno: String?): List<ContactItem> {
        if (isFakeData ) {
            return ArrayList<ContactItem>().apply {
                repeat(12){
                    // Timestamps are in seconds and step back 27900 s per index: it=1 gives
                    // now-28800+900, and it=11 gives now-306900, so the twelve rows span about
                    // three and a half days.
                    this.add(ContactItem("", System.currentTimeMillis() / 1000 - 24 * 60 * 60 * it /3 + it * 60 * 15, 0L, 10L, 10L, 2, null))
                }
            }
        }
        // getTodayMilles() is divided by 1000 so the bound uses the same seconds unit as the
        // generated timestamps.
        return flashAppDatabase.flashContactsDao().queryItems(getTodayMilles() / 1000, pno)
    }

    override fun queryItems(start_time: Long, pno: String?, type: Int): List<ContactItem> {
        if (isFakeData ) {
            return ArrayList<ContactItem>().apply {
                repeat(12){
                    // Builds the same twelve generated rows as the two-argument overload; type
                    // only filters on the database path.
                    this.add(ContactItem("", System.currentTimeMillis() / 1000 - 24 * 60 * 60 * it /3 + it * 60 * 15, 0L, 10L, 10L, 2, null))
                }
            }
        }
        return flashAppDatabase.flashContactsDao().queryItems(getTodayMilles() / 1000, pno, type)
    }

    override fun queryItemsByPno(pno: String?): List<ContactItem> {
        if (isFakeData) {
            return ArrayList<ContactItem>().apply {
                repeat(12) {
                    this.add(ContactItem("", System.currentTimeMillis() / 1000 - 24 * 60 * 60 * it / 3 + it * 60 * 15, 0L, 10L, 10L, 2, null))
                }
            }
        }
        return flashAppDatabase.flashContactsDao().queryItemsByPno(pno)
    }

    override fun queryContactByNumber(start_time: Long, number: String): List<ContactItem> {
        // Reads the latest entries for this number since the start of today, and has no generated
        // branch.
        return flashAppDatabase.flashContactsDao().queryNumberLatest(getTodayMilles() / 1000, number)
    }

    override suspend fun printParcel(data: ParcelData, printParams: PrintParamsData): Boolean {
        // Returns whatever PrintUtils reports for the print job.
        return PrintUtils.getInstance().print(data, printParams)
    }

    override fun startDeliveryActivity(delivery: DeliveryData, bundle: Bundle, fragment: BaseTabFragment) {
        // Category 2 opens BackDeliveryFragment, 3 opens TransportResponseDeliveryFragment, and
        // any other value opens DeliveryFragment, all hosted in DeliveryActivity via the
        // fragment_class_name and params extras with request code 11.
        when (delivery.delivery_category) {
            2 -> {
                fragment.startActivityForResult(fragment.requireActivity().intentFor<DeliveryActivity>(
                        "fragment_class_name" to BackDeliveryFragment::class.java.canonicalName,
                        "params" to bundle
                ), 11)
            }
            3 -> {
                fragment.startActivityForResult(fragment.requireActivity().intentFor<DeliveryActivity>(
                        "fragment_class_name" to TransportResponseDeliveryFragment::class.java.canonicalName,
                        "params" to bundle
                ), 11)
            }
            else -> {

                fragment.startActivityForResult(fragment.requireActivity().intentFor<DeliveryActivity>(
                        "fragment_class_name" to DeliveryFragment::class.java.canonicalName,
                        "params" to bundle
                ), 11)
            }
        }
    }

    override fun toTransfer(activity: SupportActivity, recentPno: String) {
        // The cast throws ClassCastException unless the caller is a DeliveryActivity, and the !!
        // below requires its mDeliveryData to be set.
        activity as DeliveryActivity
        activity.start(TransferOrderFragment().apply {
            this.arguments = Bundle().apply {
                putString("task_id", activity.mDeliveryData!!.recent_pno)
            }
        })
    }

    override val staffInfo: WatermarkUserData? get() {
        val u = UserDataServiceFileImpl.getInstance().userInfo
        // Null when no user is stored or the user has no staff name.
        return if (u != null && u.staff_info_name != null) {
            WatermarkUserData(u.staff_info_name!!, u.staff_info_id)
        } else null
    }

    override val isCourier: Boolean get() {
        // Defaults to true when no user record is stored.
        return UserDataServiceFileImpl.getInstance().userInfo?.isCourier() ?: true
    }

    override fun deliverySuccess(delivery: DeliveryData) {
        // This hard cast throws for any other config type, while a null mAppData or delivery list
        // turns the removal into a no-op.
        val instance = ExpressApplication.instance().mConfig as AppConfigImp
        // removeAll drops every entry with a matching id, so duplicates are removed too.
        instance.mAppData?.delivery?.removeAll { it.id == delivery.id }
    }

    override fun deviceConnect(name: String, address: String) {
        // Saves the connected Bluetooth device name and address through ConfigurationReader.
        ConfigurationReader.updateBt(name, address)
    }

    override fun startInputPno(baseScanFragment: BaseScanFragment, inputParams: Bundle) {
        // Proof-upload scans open InputOrderIdUploadFragment without inputParams, and other scans
        // get OrderIdInputFragment carrying them; both use request code 121.
        if (isNeedUploadProof(baseScanFragment)) {
            baseScanFragment.startForResult(InputOrderIdUploadFragment(), 121)
        } else {
            baseScanFragment.startForResult(OrderIdInputFragment().apply {
                arguments = inputParams
            }, 121)
        }
    }

    private fun isNeedUploadProof(baseScanFragment: BaseScanFragment): Boolean {
        // True for exactly six scan fragment types, and because it uses is checks, their
        // subclasses match too.
        return when (baseScanFragment) {
            is ReceiveScanFragment -> true
            is NewOutScanFragment -> true
            is NewArrivalScanFragment -> true
            is HandOverFragment -> true
            is ReserveScanFragment -> true
            is ReceiveWeighScanFragment -> true
            else -> {
                false
            }
        }
    }

    override fun finishOneTask() {
        (ExpressApplication.instance().mConfig as?AppConfigImp)?.mAppData?.apply {
            finished++
            if (unfinished > 0) {
                // finished always rises while unfinished stops at zero: 4/0 becomes 5/0, and 4/2
                // becomes 5/1.
                unfinished--
            }
        }
    }

    override fun awardIsOpen(): Boolean {
        // Always reports the award feature as open.
        return true
    }

    override fun qrPaymentIsOpen(): Boolean {
        // False when no user record is stored.
        return UserDataServiceFileImpl.getInstance().userInfo?.opened_qr_code_payment ?: false
    }
}
