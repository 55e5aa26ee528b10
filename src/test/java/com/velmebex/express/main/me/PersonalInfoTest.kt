package com.velmebex.express.main.me

import com.velmebex.express.StandInRule
import android.view.View
import com.velmebex.BackYardShellActivity
import com.velmebex.backyard.passconfirm.PasswordConfirmFragment
import com.velmebex.express.AppTestSupport
import com.velmebex.express.courier.R
import com.velmebex.express.main.MainPartSupport
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.web.FlashWebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The personal-information screen of the Me tab opens the HR web pages; wage goes through the password check. */
@RunWith(RobolectricTestRunner::class)
class PersonalInfoTest {
    @get:Rule val standIn = StandInRule {}
    private val server get() = standIn.server

    @Test
    fun basicInfoOpensTheWebPage() {
        AppTestSupport.login(server)
        val shell = MainPartSupport.openInShell(DetailInfoFragment::class.java)
        val user = UserDataServiceFileImpl.getInstance().getUserInfo()!!
        // The name row's middle text is the stored name and staff id joined by a slash.
        assertEquals("${user.staff_info_name}/${user.staff_info_id}",
                shell.findViewById<com.velmebex.widget.tabview.TabView>(R.id.nameId).tvMiddle.text.toString())
        shell.findViewById<View>(R.id.basicInfo).performClick()
        val next = shadowOf(shell).nextStartedActivity
        assertEquals(FlashWebActivity::class.java.name, next.component!!.className)
        // Only the end of the URL is checked, the page's hash route.
        assertTrue(next.getStringExtra(FlashWebActivity.WEB_PARAM_URL)!!.endsWith("#/BasicInfo"))
    }

    @Test
    fun wageEntryAsksForThePasswordFirst() {
        AppTestSupport.login(server)
        val shell = MainPartSupport.openInShell(DetailInfoFragment::class.java)
        // Shown only to staff with wage_display, which the stand-in's courier 10001 has.
        assertEquals(View.VISIBLE, shell.findViewById<View>(R.id.wageInfo).visibility)
        // The started activity is read right after the click, with no wait.
        shell.findViewById<View>(R.id.wageInfo).performClick()
        val next = shadowOf(shell).nextStartedActivity
        assertEquals(BackYardShellActivity::class.java.name, next.component!!.className)
        // The shell is told which fragment to show by its canonical name, in the
        // "fragment_class_name" extra.
        assertEquals(PasswordConfirmFragment::class.java.canonicalName, next.getStringExtra("fragment_class_name"))
    }

    /** The van courier 10001, with no vehicle on file, is asked to enter it; the "Vehicle information" row opens its page. */
    @Test
    fun vanCourierIsAskedForTheVehicleAndOpensItsPage() {
        AppTestSupport.login(server)
        val shell = MainPartSupport.openInShell(DetailInfoFragment::class.java)
        val hint = shell.findViewById<View>(R.id.carInputInfoHint)
        // The hint shows only after the vehicle lookup answers, so the test waits, and the
        // assert's message lists the server paths for a failure.
        AppTestSupport.waitFor { hint.visibility == View.VISIBLE }
        assertEquals("server saw ${server.paths()}", View.VISIBLE, hint.visibility)
        // The vehicle input row opens the web page at the VehicleInfo.pages route.
        shell.findViewById<View>(R.id.carInfoInput).performClick()
        val next = shadowOf(shell).nextStartedActivity
        assertEquals(FlashWebActivity::class.java.name, next.component!!.className)
        assertTrue(next.getStringExtra(FlashWebActivity.WEB_PARAM_URL)!!.endsWith("#/VehicleInfo.pages"))
    }
}
