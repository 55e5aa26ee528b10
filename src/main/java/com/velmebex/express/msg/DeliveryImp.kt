/*
 * Implements DeliveryService by routing the delivery module's requests to app-wide objects. It
 * prints through PrintUtils and updates the task counters and delivery list kept in
 * AppConfigImp.mAppData. Contacts are read from the flashAppDatabase DAO, and user flags and staff
 * details come from UserDataServiceFileImpl. It also opens delivery screens with fixed request
 * codes: 11 for DeliveryActivity and 121 for order-number input.
 */
package com.velmebex.express.msg

import android.os.Bundle
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.fragment.BaseTabFragment
import com.velmebex.express.bigbar.InputOrderIdUploadFragment
import com.velmebex.express.bigbar.OrderIdInputFragment
import com.velmebex.express.bigbar.courier.SearchParcelFragment
import com.velmebex.express.bigbar.keeper.NewOutScanFragment
import com.velmebex.express.bigbar.keeper.ReserveScanFragment
import com.velmebex.express.bigbar.keeper.ScanChangeAddressFragment
import com.velmebex.express.bigbar.keeper.pack.BasePackageFragment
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
import org.jetbrains.anko.internals.AnkoInternals

class DeliveryImp : DeliveryService {

    /**
     * isInstance also matches subclasses, so any fragment that extends one of these five types
     * takes the proof-upload input path in startInputPno.
     */
    private fun isNeedUploadProof(baseScanFragment: BaseScanFragment): Boolean =
        NewOutScanFragment::class.java.isInstance(baseScanFragment) ||
                ReserveScanFragment::class.java.isInstance(baseScanFragment) ||
                ScanChangeAddressFragment::class.java.isInstance(baseScanFragment) ||
                SearchParcelFragment::class.java.isInstance(baseScanFragment) ||
                BasePackageFragment::class.java.isInstance(baseScanFragment)

    override suspend fun printParcel(data: ParcelData, params: PrintParamsData): Boolean =
        PrintUtils.instance.print(data, params)

    override fun finishOneTask() {
        (ExpressApplication.instance().mConfig as? AppConfigImp)?.let {
            it.mAppData?.let { app ->
                app.finished += 1
                if (app.unfinished > 0)
                    app.unfinished -= 1
            }
        }
    }

    override fun deliverySuccess(delivery: DeliveryData) {
        (ExpressApplication.instance().mConfig as AppConfigImp).let {
            // This removes every entry whose id matches, duplicates included. A null mAppData or
            // delivery list makes it a no-op.
            it.mAppData?.delivery?.removeAll { it.id == delivery.id }
        }
    }

    override fun qrPaymentIsOpen(): Boolean {
        // With no signed-in user, QR payment is reported as closed.
        return UserDataServiceFileImpl.instance.userInfo?.opened_qr_code_payment ?: false
    }

    // start_time is not used; queries always start from today
    override fun queryContactByNumber(start_time: Long, number: String): List<ContactItem> {
        // getTodayMilles() returns milliseconds, and dividing by 1000 gives the seconds value
        // passed to the DAO. For example, 1_700_000_000_000 becomes 1_700_000_000.
        return flashAppDatabase.flashContactsDao().queryNumberLatest(getTodayMilles() / 1000, number)
    }

    override fun queryItems(start_time: Long, pno: String?): List<ContactItem> {
        return flashAppDatabase.flashContactsDao().queryItems(getTodayMilles() / 1000, pno)
    }

    override fun queryItems(start_time: Long, pno: String?, type: Int): List<ContactItem> {
        // This uses the same today-based lower bound as the two-argument overload, with type as an
        // extra filter.
        return flashAppDatabase.flashContactsDao().queryItems(getTodayMilles() / 1000, pno, type)
    }

    override fun queryItemsByPno(pno: String?): List<ContactItem> {
        // Unlike the other contact queries, this one has no time bound.
        return flashAppDatabase.flashContactsDao().queryItemsByPno(pno)
    }

    override fun startDeliveryActivity(
        delivery: DeliveryData,
        bundle: Bundle,
        fragment: BaseTabFragment
    ) {
        // The fragment class is passed by name for DeliveryActivity to host. Category 2 selects
        // BackDeliveryFragment, category 3 selects TransportResponseDeliveryFragment, and any
        // other value, such as 1, selects DeliveryFragment. The caller's bundle is passed under
        // "params".
        val params = arrayOf<Pair<String, Any?>>(
            Pair("fragment_class_name",
                when (delivery.delivery_category) {
                    2 -> BackDeliveryFragment::class.java.canonicalName
                    3 -> TransportResponseDeliveryFragment::class.java.canonicalName
                    else -> DeliveryFragment::class.java.canonicalName
                }
            ),
            "params" to bundle
        )
        // Because the call goes through the fragment, the result for request code 11 comes back to
        // that fragment's onActivityResult.
        fragment.startActivityForResult(
            AnkoInternals.createIntent(fragment.requireActivity(), DeliveryActivity::class.java, params),
            11
        )
    }

    override val staffInfo: WatermarkUserData? get() {
        val userInfo = UserDataServiceFileImpl.instance.userInfo
        // Returns null when there is no signed-in user or no staff name, so the watermark needs a
        // name but may have no id.
        if (userInfo?.staff_info_name == null) return null
        return WatermarkUserData(userInfo.staff_info_name!!, userInfo.staff_info_id)
    }

    override suspend fun getConfigItem(key: String): List<ConfigItem>? {
        return ConfigurationReader.instance().getConfigItemListFromJson(key)
    }

    override suspend fun getConfigItem(
        key: String,
        page: Int,
        size: Int
    ): List<ConfigItem>? {
        // This is the paged variant. It reads mark-config items for key and returns size items of
        // page page.
        return ConfigurationReader.instance().getMarkConfigListFromJson(key, page, size)
    }

    override fun startInputPno(baseScanFragment: BaseScanFragment, inputParams: Bundle) {
        // Proof-upload fragments get InputOrderIdUploadFragment without inputParams. All others
        // get OrderIdInputFragment with inputParams as its arguments. Both cases use request code
        // 121.
        if (isNeedUploadProof(baseScanFragment)) {
            baseScanFragment.startForResult(
                InputOrderIdUploadFragment(),
                121
            )
        } else {
            baseScanFragment.startForResult(OrderIdInputFragment().apply {
                arguments = inputParams
            }, 121)
        }
    }

    override fun deviceConnect(name: String, address: String) {
        // Saves the connected Bluetooth device's name and address through ConfigurationReader.
        ConfigurationReader.updateBt(name, address)
    }

    override fun awardIsOpen(): Boolean = true

    override fun getUserInfo(): DeliveryUserData? {
        val userInfo = UserDataServiceFileImpl.instance.userInfo
        // Copies four user feature flags into DeliveryUserData. With no signed-in user, it returns
        // null.
        return if (userInfo != null)
            DeliveryUserData(
                userInfo.opened_qr_code_payment,
                userInfo.scan_check_before_delivery_enable,
                userInfo.pick_up_store_enabled,
                userInfo.system_location_enabled
            )
        else
            null
    }

    /**
     * With no signed-in user, the caller is treated as a courier.
     */
    override val isCourier: Boolean get() = UserDataServiceFileImpl.instance.userInfo?.isCourier() ?: true

    override fun toTransfer(activity: SupportActivity, recentPno: String) {
        activity.start(TransferOrderFragment().apply {
            arguments = Bundle().apply {
                putString(
                    "task_id",
                    (activity as DeliveryActivity).mDeliveryData!!.recent_pno
                )
            }
        })
    }
}
