package com.velmebex.express.main.dial

import com.velmebex.express.StandInRule
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.CallLog
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import com.velmebex.express.bigbar.keeper.KeeperScreens
import com.velmebex.express.courier.R
import com.velmebex.express.delivery.CallLogTest
import com.velmebex.express.delivery.DeliverySupport
import com.velmebex.express.main.MainPartSupport
import com.velmebex.widget.input.DialKeyboardView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Scan-dial: a scanned parcel number puts its receiver's phone on the dial pad. */
@RunWith(RobolectricTestRunner::class)
class ScanDialTest {
    /**
     * The rule's server is what the endpoint helpers below add to and read from.
     */
    @get:Rule val standIn = StandInRule(KeeperScreens::loginKeeper)

    @Test
    fun scannedParcelPutsItsReceiversPhoneOnTheDialPad() {
        val screen = KeeperScreens.openTile<ScanDialFragment>()
        val view = screen.requireView()
        KeeperScreens.scan(screen, "TH-0001/A")
        val number = view.findViewById<TextView>(R.id.dialNumber)
        // The number is filled in after the scan returns, so the test polls for it before
        // asserting.
        KeeperScreens.waitLong { number.text.toString() == "0812345678" }
        assertEquals("0812345678", number.text.toString())
        // the parcel has not been handed over (state 1): the hand-over tips show
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id._handover_tips).visibility)
        // A receiver who hides the phone behind a forwarding number: the pad shows that number, the dial key calls the
        // phone behind it, and the finished call is stored for the parcel.
        MainPartSupport.endpoints(standIn.server).addForwardNumber("20005678", "0823456789")
        KeeperScreens.scan(screen, "TH0002B")
        // Both the pad text and the forward-number marker are waited for, so the asserts below do
        // not run ahead of the screen update.
        KeeperScreens.waitLong { number.text.toString() == "20005678" && view.findViewById<View>(R.id._f_number).visibility == View.VISIBLE }
        assertEquals("20005678", number.text.toString())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id._f_number).visibility)
        // Registers CallLogTest.PhoneCallLog under CallLog.AUTHORITY, so the call-log query reads
        // the rows set below; this must happen before the call ends.
        Robolectric.setupContentProvider(CallLogTest.PhoneCallLog::class.java, CallLog.AUTHORITY)
        val activity = screen.requireActivity()
        // Granted before the click, so the dial key places the call at once; the second test
        // covers the permission request.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CALL_PHONE)
        view.findViewById<DialKeyboardView>(R.id.dialKeyboardView).getDialBtn().performClick()
        KeeperScreens.waitLong { shadowOf(activity).peekNextStartedActivity() != null }
        // The tel: URI holds the phone behind the forwarding number, not the 20005678 shown on the
        // pad.
        assertEquals("tel:0823456789", shadowOf(activity).nextStartedActivity.data.toString())
        // The listener the app registered with TelephonyManager; the test drives the call state
        // through it.
        val phone = shadowOf(activity.getSystemService(TelephonyManager::class.java)).listener
        phone.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "0823456789")
        val now = System.currentTimeMillis()
        // Clears earlier rows and leaves one: an outgoing 25-second call to the real phone, with
        // its two timestamps in the last 30 seconds.
        CallLogTest.PhoneCallLog.rows.apply { clear() }.add(arrayOf("0823456789", 25L, CallLog.Calls.OUTGOING_TYPE, now - 30_000, now))
        // Going from OFFHOOK to IDLE ends the call, and the app's call record appears only after
        // that.
        phone.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "0823456789")
        val calls = DeliverySupport.endpoints(standIn.server).phoneContacts
        KeeperScreens.waitLong { calls.isNotEmpty() }
        val call = calls.single()
        // The message lists the server's paths so a failure shows what was requested; pno is the
        // scanned parcel, not the first one.
        assertEquals("server saw ${standIn.server.paths()}", "TH0002B", call.get("pno").asString)
        assertEquals("0823456789", call.get("phone").asString)
        assertEquals(25L, call.get("call_duration").asLong)
        // 10002 is the staff id the record carries for the logged-in keeper.
        assertEquals(10002L, call.get("staff_info_id").asLong)
    }

    /** Dialling without the call permission asks for it; once the courier grants it, the call is placed. */
    @Test
    fun dialWithoutThePermissionCallsOnceItIsGranted() {
        val screen = KeeperScreens.openTile<ScanDialFragment>()
        val view = screen.requireView()
        KeeperScreens.scan(screen, "TH-0001/A")
        val number = view.findViewById<TextView>(R.id.dialNumber)
        KeeperScreens.waitLong { number.text.toString() == "0812345678" }
        val activity = screen.requireActivity()
        // CALL_PHONE has not been granted here, so the click asks for it instead of calling.
        view.findViewById<DialKeyboardView>(R.id.dialKeyboardView).getDialBtn().performClick()
        // The system's permission dialog: the courier allows phone calls.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), request.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(Manifest.permission.CALL_PHONE)
        // Delivers the permission result by hand, as the system would after the dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // (the system's permission screen was started first)
        var dialled: Intent? = null
        // nextStartedActivity removes each intent it returns, so the sequence skips the permission
        // screen until a tel intent is found, and dialled keeps it across polls.
        KeeperScreens.waitLong { dialled = dialled ?: generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.data?.scheme == "tel" }; dialled != null }
        assertEquals("tel:0812345678", dialled?.data.toString())
    }
}
