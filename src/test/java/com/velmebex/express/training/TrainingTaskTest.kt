/*
 * Opens TrainingTaskFragment and SearchParcelFragment inside CourierShellActivity and taps through
 * the practice-task screens. It then checks both the requests the local server records and the
 * practice parcel TH0101TR0001 the server holds afterwards. StandInRule supplies the server for
 * each test. open names the fragment by class name in the fragment_class_name extra, with an
 * optional Bundle under params. The return task is expected to post to akey/6/create, the COD task
 * to akey/4/create.
 */
package com.velmebex.express.training

import com.velmebex.express.StandInRule
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.velmebex.express.AppTestSupport
import com.velmebex.express.courier.R
import com.velmebex.ids.R.id as ViewIds
import com.velmebex.stub.ParcelToolEndpoints
import android.widget.EditText
import com.velmebex.express.main.CourierShellActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * The training practice task: the training screen asks the server (MockApi, akey/{channel}/create) for a
 * practice parcel, and that parcel can then be found with the parcel search.
 */
@RunWith(RobolectricTestRunner::class)
class TrainingTaskTest {
    @get:Rule val standIn = StandInRule()
    private val server get() = standIn.server

    /**
     * Every UI step polls through AppTestSupport.waitFor until the response, dialog or view it
     * depends on has appeared.
     */
    private fun waitFor(done: () -> Boolean) = AppTestSupport.waitFor(done)

    /**
     * Builds a new shell activity on each call. params is added only when given, so the search
     * screen gets parcel_no and the training screen gets no params extra.
     */
    private fun open(fragment: String, params: Bundle? = null) =
        Robolectric.buildActivity(
            CourierShellActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), CourierShellActivity::class.java)
                .putExtra("fragment_class_name", fragment)
                .apply { params?.let { putExtra("params", it) } }
        ).setup().get()

    @Test
    fun practiceReturnTaskCreatesAParcelThatSearchFinds() {
        val training = open("com.velmebex.express.training.TrainingTaskFragment")
        training.findViewById<View>(R.id.backDelivery).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("success", ShadowToast.getTextOfLatestToast())
        // Entries in paths carry the method and the path, so this proves a POST was made rather
        // than only that a toast showed.
        assertTrue(server.paths().contains("POST /api/courier/v1/akey/6/create"))

        // A second shell opens the search screen on the number the practice task created.
        // clContent turning VISIBLE is what the test waits on before reading the result.
        val search = open(
            "com.velmebex.express.bigbar.courier.SearchParcelFragment",
            Bundle().apply { putString("parcel_no", "TH0101TR0001") })
        waitFor { search.findViewById<View>(R.id.clContent).visibility == View.VISIBLE }
        assertTrue(search.findViewById<TextView>(R.id.receiverInfo).text.contains("Training Receiver"))
    }

    /** A practice COD task of 1.15: the task shows COD 1.15 and the practice parcel carries 115 satang. */
    @Test
    fun practiceCodTaskCarriesTheAmountTyped() {
        val training = open("com.velmebex.express.training.TrainingTaskFragment")
        training.findViewById<View>(R.id.normalCustomer).performClick()
        // Each of these views appears only after the previous click, so the test waits for its id
        // before clicking. These ids come from com.velmebex.ids.R, aliased as ViewIds.
        waitFor { training.findViewById<View>(ViewIds.nowPay) != null }
        training.findViewById<View>(ViewIds.nowPay).performClick()
        waitFor { training.findViewById<View>(ViewIds.yesCod) != null }
        training.findViewById<View>(ViewIds.yesCod).performClick()
        waitFor { training.findViewById<View>(ViewIds.codInput) != null }
        // Typed as 1.15 and expected back on the parcel as 115, that is 1.15 × 100.
        training.findViewById<EditText>(ViewIds.codInput).setText("1.15")
        training.findViewById<View>(ViewIds.codConfirm).performClick()
        waitFor { training.findViewById<View>(ViewIds.slefSend) != null }
        training.findViewById<View>(ViewIds.slefSend).performClick()
        waitFor { training.findViewById<View>(R.id.sendTask) != null }
        assertTrue(training.findViewById<TextView>(R.id.taskDetail).text.contains("COD:1.15"))
        training.findViewById<View>(R.id.sendTask).performClick()
        // Both the create request and a toast are awaited, so the parcel map is read only after
        // the call has been answered.
        waitFor { server.paths().contains("POST /api/courier/v1/akey/4/create") && ShadowToast.getTextOfLatestToast() != null }
        val parcel = AppTestSupport.part<ParcelToolEndpoints>(server).parcels["TH0101TR0001"]!!
        // cod_amount is read as Number and turned into Long, so the check holds whether the stored
        // value is an Int, Long or Double.
        assertEquals(115L, (parcel["cod_amount"] as Number).toLong())
    }
}
