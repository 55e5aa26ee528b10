package com.velmebex.express.helper

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils

import com.velmebex.core.app.AppContext

object DeliveryHelper {

    private const val CONFIG_KEY = "com.velmebex.delivery.CONFIG"

    /**
     * Created once, on first access of deliveryService, with the application context.
     */
    private val deliveryServiceLazy = lazy {
        val context = AppContext.applicationContext()
        createDeliveryService(context)
    }

    val deliveryService: DeliveryService by deliveryServiceLazy

    /** Function form of the deliveryService getter, as many callers name it. */
    @JvmName("deliveryServiceInstance")
    fun getDeliveryService(): DeliveryService = deliveryService

    // Instantiates the DeliveryService implementation whose class name is given in the manifest meta-data.
    internal fun createDeliveryService(context: Context): DeliveryService {
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        val clsName: String? = info.metaData.getString(CONFIG_KEY)
        // A missing or empty class name fails at once with a RuntimeException instead of inside
        // Class.forName.
        if (TextUtils.isEmpty(clsName)) {
            throw RuntimeException("meta data 'com.velmebex.delivery.CONFIG' is required in AndroidManifest.xml")
        }
        // The named class needs a public no-argument constructor and must implement
        // DeliveryService, else reflection or the cast throws.
        return Class.forName(clsName!!).newInstance() as DeliveryService
    }
}
