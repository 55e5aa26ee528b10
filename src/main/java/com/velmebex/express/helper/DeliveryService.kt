/*
 * Declares delivery features that shared code calls without knowing the app that provides them:
 * user and staff data, feature switches, config and contact lookups, navigation to delivery
 * screens, and parcel printing. DeliveryHelper creates the implementation from a class name in the
 * manifest meta-data. Some methods suspend, so they must be called from a coroutine.
 */
package com.velmebex.express.helper

import android.os.Bundle

import com.velmebex.core.fragment.BaseTabFragment
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.configuration.data.ContactItem
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.login.data.DeliveryUserData
import com.velmebex.express.login.data.WatermarkUserData
import com.velmebex.express.task.data.DeliveryData
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.PrintParamsData

import me.yokeyword.fragmentation.SupportActivity

interface DeliveryService {

    fun getUserInfo(): DeliveryUserData?

    fun deviceConnect(name: String, address: String)

    val isCourier: Boolean

    val staffInfo: WatermarkUserData?

    fun finishOneTask()

    fun deliverySuccess(delivery: DeliveryData)

    fun qrPaymentIsOpen(): Boolean

    fun awardIsOpen(): Boolean

    /**
     * This overload fetches one page of config items, with the page number and page size chosen by
     * the caller.
     */
    suspend fun getConfigItem(name: String, page: Int, size: Int): List<ConfigItem>?

    suspend fun getConfigItem(name: String): List<ConfigItem>?

    fun queryItems(start_time: Long = 0L, pno: String?): List<ContactItem>

    fun queryItemsByPno(pno: String?): List<ContactItem>

    fun queryItems(start_time: Long = 0L, pno: String?, type: Int): List<ContactItem>

    /**
     * Returns an empty list unless an implementation overrides it.
     */
    fun queryContactByNumber(start_time: Long, number: String): List<ContactItem> = listOf()

    fun startDeliveryActivity(item: DeliveryData, bundle: Bundle, fragment: BaseTabFragment)

    fun startInputPno(baseScanFragment: BaseScanFragment, inputParams: Bundle)

    fun toTransfer(fragment: SupportActivity, pno: String)

    /**
     * The default reports false, meaning nothing was printed, for implementations without
     * printing.
     */
    suspend fun printParcel(parcel: ParcelData, params: PrintParamsData): Boolean {
        return false
    }
}
