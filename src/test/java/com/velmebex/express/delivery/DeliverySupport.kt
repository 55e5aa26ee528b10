package com.velmebex.express.delivery

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.widget.TextView
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.AppTestSupport
import com.velmebex.express.courier.R
import com.velmebex.express.task.data.DeliveryData
import com.velmebex.stub.CourierServer
import com.velmebex.stub.DeliveryEndpoints
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The delivery part's test helpers (server, login and waiting are in AppTestSupport). */
object DeliverySupport {
    /** The stand-in's delivery part, to read what the screens stored on the server. */
    fun endpoints(server: CourierServer): DeliveryEndpoints = server.javaClass.getDeclaredField("parts").let { f ->
        f.isAccessible = true
        (f.get(server) as List<*>).filterIsInstance<DeliveryEndpoints>().first()
    }

    /** The task row's data as ticket/simplified_list carries it (airPay: the server offers AirPay for its COD). */
    fun task(pno: String, category: Int, cod: Int = 0, airPay: Boolean = false, id: Int = 1): DeliveryData = Gson().fromJson(
        """{"id":$id,"pno":"$pno","pno_display":"$pno","recent_pno":"$pno","dst_name":"Malee Srisuk",
           "dst_phone":"0812345678","dst_province_name":"Bangkok","dst_city_name":"Bang Rak",
           "dst_district_name":"Silom","dst_detail_address":"1 Silom Road","state":0,
           "delivery_category":$category,"exchange_enabled":false,"receipt_pickup_enabled":false,
           "created_at":0,"finished_at":0,"cod_enabled":${cod > 0},"cod_amount":$cod,"open_air_pay":$airPay}""",
        DeliveryData::class.java
    )

    /** A delivery task opened the way the Task tab's row opens it: DeliveryActivity with the task under "deliveryData". */
    fun openDelivery(pno: String, category: Int = 1, fragment: Class<*> = DeliveryFragment::class.java, cod: Int = 0,
                     airPay: Boolean = false, id: Int = 1): DeliveryActivity {
        val intent = Intent(ExpressApplication.instance(), DeliveryActivity::class.java)
            .putExtra("fragment_class_name", fragment.canonicalName)
            .putExtra("params", Bundle().apply { putSerializable("deliveryData", task(pno, category, cod, airPay, id)) })
        return Robolectric.buildActivity(DeliveryActivity::class.java, intent).setup().get()
    }

    /** A big-bar tile's screen, opened as CourierFragment opens it: the host activity with the fragment's class name. */
    inline fun <reified T : Fragment> openTile(host: Class<out Activity>): T {
        val intent = Intent(ExpressApplication.instance(), host).putExtra("fragment_class_name", T::class.java.canonicalName)
        val activity = Robolectric.buildActivity(host, intent).setup().get() as FragmentActivity
        AppTestSupport.waitFor { activity.supportFragmentManager.fragments.any { it is T && it.view != null } }
        return activity.supportFragmentManager.fragments.filterIsInstance<T>().first()
    }

    /**
     * The signer taps the sign view [viewId]: WriteActivity hands back, with [resultCode], the signature saved under
     * the file name it was given.
     */
    fun sign(activity: FragmentActivity, viewId: Int = R.id.to_sign, resultCode: Int = 101) {
        activity.findViewById<TextView>(viewId).performClick()
        val write = shadowOf(activity).nextStartedActivityForResult
        assertEquals(WriteActivity::class.java.name, write.intent.component!!.className)
        val file = File(write.intent.getStringExtra("fileName")!!)
        file.parentFile?.mkdirs()
        file.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(activity).receiveResult(write.intent, resultCode, Intent().putExtra("fileName", file.path))
    }
}
