package com.velmebex.express.delivery

import android.app.Activity
import android.app.AlertDialog
import android.provider.CallLog
import android.telephony.TelephonyManager
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.ViewGroup
import com.velmebex.express.core.flashAppDatabase
import java.util.concurrent.Executors
import org.robolectric.shadows.ShadowAlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.test.platform.app.InstrumentationRegistry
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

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
     * The signer taps the sign view [viewId]: the screen goes behind WriteActivity's pad, where a stroke is drawn and
     * saved; the pad hands back, with [resultCode], the signature saved under the file name it was given, closes, and
     * the screen is on top again.
     */
    fun sign(activity: FragmentActivity, viewId: Int = R.id.to_sign, resultCode: Int = 101) {
        activity.findViewById<TextView>(viewId).performClick()
        val write = shadowOf(activity).nextStartedActivityForResult
        assertEquals(WriteActivity::class.java.name, write.intent.component!!.className)
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity)
        val pad = Robolectric.buildActivity(WriteActivity::class.java, write.intent).setup()
        val line = pad.get().findViewById<View>(R.id.pathview)
        if (line.width == 0) line.layout(0, 0, 800, 400)
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_UP to 200f)) {
            line.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at, at / 2, 0))
        }
        pad.get().findViewById<View>(R.id.save1).performClick()
        assertEquals(resultCode, shadowOf(pad.get()).resultCode)
        pad.pause()
        shadowOf(activity).receiveResult(write.intent, resultCode, shadowOf(pad.get()).resultIntent)
        // Back on top: the screens that read the top activity (the COD amount's alert) see this one, not the pad.
        ReflectionHelpers.callInstanceMethod<Any>(Activity::class.java, activity, "performResume",
            ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, false),
            ReflectionHelpers.ClassParameter.from(String::class.java, "resume"))
        pad.stop().destroy()
        // The screen uploads the signature behind a progress dialog; the signer waits for it to close.
        AppTestSupport.waitFor { (ShadowDialog.getLatestDialog() as? ProgressDialog)?.isShowing != true }
    }

    /** On a mark screen: taps the mark of that text in the [list] of marks and returns the call-check dialog it opens. */
    fun markCheck(screen: Activity, list: Int, text: String): AlertDialog {
        val before = ShadowAlertDialog.getLatestAlertDialog()
        val marks = screen.findViewById<ViewGroup>(list)
        fun mark() = (0 until marks.childCount).map { marks.getChildAt(it) as TextView }.firstOrNull { it.text.toString() == text }
        AppTestSupport.waitFor { mark() != null }
        mark()!!.performClick()
        AppTestSupport.waitFor { ShadowAlertDialog.getLatestAlertDialog().let { it !== before && it.isShowing } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * The phone's side of the call that [activity] dialled to [number] (CallLogTest.PhoneCallLog stands in for the call
     * log): [talk] seconds of talk, then the call ends and the app logs it.
     */
    fun phoneCall(activity: Activity, number: String, talk: Long) {
        assertEquals("tel:$number", generateSequence { shadowOf(activity).nextStartedActivity }.first { it.data?.scheme == "tel" }.data.toString())
        fun logged() = Executors.newSingleThreadExecutor().submit<Int> { flashAppDatabase.flashContactsDao().queryNumberLatest(0, number).size }.get()
        val before = logged()
        val phone = shadowOf(activity.getSystemService(TelephonyManager::class.java)).listener
        phone.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, number)
        val now = System.currentTimeMillis()
        CallLogTest.PhoneCallLog.rows.add(arrayOf(number, talk, CallLog.Calls.OUTGOING_TYPE, now - 20_000, now))
        phone.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, number)
        AppTestSupport.waitFor { logged() > before }
    }

    /**
     * With no call made yet, [text]'s mark on [screen]'s [list] asks for a call first: its dial button dials, the call goes
     * unanswered, and the mark checked again shows the red penalty notice within its hint, "Mark failed" hidden, and
     * a "Cancel" beside the "Confirm" that marks.
     */
    fun markAfterUnansweredCall(screen: Activity, list: Int, text: String): AlertDialog {
        markCheck(screen, list, text).findViewById<View>(R.id.dialPhone).performClick()
        phoneCall(screen, "0812345678", 0)
        return markCheck(screen, list, text).apply {
            val hint = findViewById<TextView>(R.id.operateHint).text as Spanned
            val red = hint.getSpans(0, hint.length, ClickableSpan::class.java).single()
            assertEquals(screen.getString(R.string.mark_false_punished), hint.substring(hint.getSpanStart(red), hint.getSpanEnd(red)))
            assertEquals(View.GONE, findViewById<View>(R.id._tag_failed).visibility)
            assertEquals(screen.getString(R.string.cancel), findViewById<TextView>(R.id.continueOperate).text.toString())
        }
    }
}
