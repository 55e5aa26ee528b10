package com.velmebex.express.pickup

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.activity.ShellActivity
import com.velmebex.express.AppTestSupport
import com.velmebex.express.configuration.data.ContactItem
import com.velmebex.express.static_resource_lib.StaticResourceProvider
import com.velmebex.express.core.flashAppDatabase
import com.velmebex.express.courier.R
import com.velmebex.express.weight.SizeDialog
import com.velmebex.express.weight.WeightInputDialog
import com.velmebex.express.main.adapter.TaskListAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velmebex.stub.CourierServer
import com.velmebex.stub.PickupEndpoints
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import android.Manifest
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.widget.EditText
import android.widget.GridView
import com.velmebex.express.pickup.fill.BaseFillFragment
import com.velmebex.widget.dialog.BottomDialog
import android.widget.ListView
import androidx.fragment.app.FragmentActivity
import com.velmebex.express.bigbar.keeper.KeeperScreens
import com.velmebex.express.bluetooth.DeviceListActivity
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.bigbar.OrderIdInputFragment
import com.velmebex.widget.titlebar.TitleBar
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import printer.sdk.core.StandInPrinter
import com.velmebex.express.main.ExpressActivity
import com.velmebex.express.address.AddressDetailFragment
import com.velmebex.express.address.CollectAddressFragment
import com.velmebex.express.pickup.type1.PickDetailFragment
import org.robolectric.shadows.ShadowAlertDialog

/** The pickup screens as the app opens them, for the pickup tests. */
object PickupScreens {
    /**
     * A pickup as the courier opens it: the main screen (the courier logged in), its Task tab's pickup tab, whose
     * list the app fetches anew (a pickup added to the stand-in after login is listed), and the row of [taskId].
     * Returns the PickupActivity the row starts, which must show [screen]; the main screen goes to the background.
     */
    fun open(server: CourierServer, screen: Class<*>, taskId: Int): PickupActivity {
        val home = Robolectric.buildActivity(ExpressActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ExpressActivity::class.java)).setup()
        val main = home.get()
        main.findViewById<View>(R.id.pickupView).performClick()
        val refresh = main.findViewById<SwipeRefreshLayout>(R.id.refresh_task)
        val list = main.findViewById<RecyclerView>(R.id.taskListView)
        val rows = (list.adapter as TaskListAdapter).mTaskDataList
        AppTestSupport.waitFor { !refresh.isRefreshing && rows.any { it.orderId == "$taskId" } }
        val row = rows.indexOfFirst { it.orderId == "$taskId" }
        check(row >= 0) { "the pickup tab lists ${rows.map { it.orderId }}, not $taskId (${PickupEndpoints.of(server).pickups[taskId]?.fields})" }
        list.scrollToPosition(row)
        clickRow(list, row)
        var started: Intent? = null
        AppTestSupport.waitFor {
            started = started ?: generateSequence { shadowOf(main).nextStartedActivityForResult }.map { it.intent }
                .firstOrNull { it.component?.className == PickupActivity::class.java.name }
            started != null
        }
        val intent = started ?: error("the row of pickup $taskId opened no screen")
        generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull { it.component?.className == PickupActivity::class.java.name }
        check(intent.getStringExtra(ShellActivity.FRAGMENT_KEY) == screen.canonicalName) {
            "the row of pickup $taskId opened ${intent.getStringExtra(ShellActivity.FRAGMENT_KEY)}, not ${screen.canonicalName}"
        }
        home.pause()
        val pickup = Robolectric.buildActivity(PickupActivity::class.java, intent).setup().get()
        home.stop()
        return pickup
    }

    /**
     * A call of 30 s the courier made today, as the app's call listener stores it in the call table (the device has no
     * telephony here): to a number, or about a pickup task. Room refuses the main thread, so it is written from another.
     */
    fun called(number: String, ticketId: Int? = null) {
        val now = System.currentTimeMillis() / 1000
        val call = ContactItem(number, now - 60, now - 30, 30, 30, 2, 10001L, ticket_id = ticketId)
        Thread { flashAppDatabase.flashContactsDao().addItem(call) }.apply { start() }.join()
    }

    /** Waits until the config file that the login screen downloads has filled [count] items of a category. */
    fun waitForConfig(key: String, count: Int) {
        val dao = StaticResourceProvider.getFlashStaticResourceDatabase().configItemDao()
        var size = 0
        AppTestSupport.waitFor {
            Thread { size = dao.queryByKey(key)?.size ?: 0 }.apply { start() }.join()
            size == count
        }
        check(size == count) { "the config has $size items of $key" }
    }

    /**
     * On the fill form: the receiver's address screen, where Niran's number is typed and the address the server keeps
     * for it (put there now) is taken from the list, its dialog's left button. Returns the address screen's view, on top again.
     */
    fun savedReceiver(server: CourierServer, activity: PickupActivity, form: BaseFillFragment): View {
        PickupEndpoints.of(server).addAddress("0867890123", mapOf("name" to "Niran", "phone" to "0867890123", "country_code" to "TH",
            "province_code" to "TH05", "province_name" to "Chiang Mai", "city_code" to "TH0501", "city_name" to "Mueang",
            "district_code" to "TH050101", "district_name" to "Si Phum", "detail_address" to "5 Moon Muang Road", "postal_code" to "50200"))
        form.requireView().findViewById<View>(R.id.collect_address).performClick()
        AppTestSupport.waitFor { activity.topFragment is CollectAddressFragment }
        val input = activity.topFragment!!.requireView()
        input.findViewById<EditText>(R.id.input_phone_number).apply { requestFocus(); setText("0867890123") }
        input.findViewById<EditText>(R.id.input_username).requestFocus()
        AppTestSupport.waitFor { activity.topFragment is AddressDetailFragment }
        clickRow(activity.topFragment!!.requireView().findViewById(R.id.recyclerAddress), 0)
        (ShadowDialog.getLatestDialog() as com.velmebex.express.view.HintDialog).hintView.findViewById<View>(R.id.btn_left).performClick()
        AppTestSupport.waitFor { activity.topFragment is CollectAddressFragment }
        return input
    }

    /**
     * From the fill form back to the type-1 detail, then "finish pickup" and its confirmation, until the server finished
     * [pickup]. Returns the confirmation's text.
     */
    fun finishFromDetail(activity: PickupActivity, pickup: PickupEndpoints.Pickup): String {
        activity.onBackPressed()
        AppTestSupport.waitFor { activity.topFragment is PickDetailFragment }
        val finish = activity.findViewById<View>(R.id.tvCompletePickup)
        AppTestSupport.waitFor { finish.isEnabled }
        finish.performClick()
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        val hint = confirm.findViewById<android.widget.TextView>(R.id.tvHint).text.toString()
        confirm.findViewById<View>(R.id.rightBtn).performClick()
        AppTestSupport.waitFor { pickup.state() == PickupEndpoints.FINISHED }
        return hint
    }

    /** On the fill form: taps the type tab and the type at [position] of its grid. */
    fun chooseType(form: BaseFillFragment, position: Int) {
        form.requireView().findViewById<View>(R.id.tab_type).performClick()
        val grid = (ShadowDialog.getLatestDialog() as BottomDialog).findViewById<GridView>(R.id.gv_type)
        grid.performItemClick(grid.adapter.getView(position, null, grid), position, position.toLong())
    }

    /** Taps row [position] of a list once it has laid out its rows (or the row's view [button]). */
    fun clickRow(list: RecyclerView, position: Int, button: Int = View.NO_ID) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        list.findViewHolderForAdapterPosition(position)!!.itemView.let { if (button == View.NO_ID) it else it.findViewById(button) }.performClick()
    }

    /** The scan screen's "type the number" (its title bar's right button): the number typed and confirmed. */
    fun typeNumber(activity: FragmentActivity, screen: BaseScanFragment, pno: String) {
        screen.requireView().findViewById<TitleBar>(R.id.titleBar).tvRight.performClick()
        val input = KeeperScreens.find<OrderIdInputFragment>(activity)
        input.requireView().findViewById<EditText>(R.id.edt_input_order).setText(pno)
        input.requireView().findViewById<View>(R.id.tv_input_confrim).performClick()
    }

    /** The paired Bluetooth printer (the printer stand-in) the printing screens find. */
    fun pairPrinter(address: String = "00:11:22:33:44:66", serial: String = "SN-1717"): StandInPrinter {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val printer = ShadowBluetoothDevice.newInstance(address)
        shadowOf(printer).setName("QR-386A")
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(printer))
        return StandInPrinter.install(address, serial)
    }

    /** Taps a print button: with no printer chosen yet the screen opens the printer list, where the paired one is picked. */
    fun print(activity: FragmentActivity, button: View, printer: StandInPrinter) {
        button.performClick()
        var started: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        // the started activities are the whole app's: earlier ones (the main screen the login opened) are passed over
        AppTestSupport.waitFor {
            started = started ?: generateSequence { shadowOf(activity).nextStartedActivityForResult }
                .firstOrNull { it.intent.component?.className == DeviceListActivity::class.java.name }
            started != null || printer.pages().isNotEmpty()
        }
        val intent = started?.intent ?: return
        val picker = Robolectric.buildActivity(DeviceListActivity::class.java, intent).setup()
        val list = picker.get().findViewById<ListView>(R.id.paired_devices)
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        shadowOf(activity).receiveResult(intent, shadowOf(picker.get()).resultCode, shadowOf(picker.get()).resultIntent)
    }

    /** Taps a button of the latest dialog (its custom view's). */
    fun tapInDialog(id: Int) {
        AppTestSupport.waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(id) != null }
        (ShadowDialog.getLatestDialog() as Dialog).findViewById<View>(id).performClick()
    }

    /**
     * The courier's big-bar menu on the main screen: the pickup group's popup, then the tile of this position (0
     * "tiandan", 1 "saomiao", 2 "take_photo", 3 "sell_material", 4 "vip", 5 "pick_up_weight"). Returns the main screen.
     */
    fun pickupTile(mainScreen: Intent, position: Int): ExpressActivity {
        val main = Robolectric.buildActivity(ExpressActivity::class.java, mainScreen).setup().get()
        main.findViewById<View>(R.id.iv_bigbar).performClick()
        AppTestSupport.waitFor { main.findViewById<RecyclerView>(R.id.v_fragment_courier_rv)?.adapter?.itemCount ?: 0 > 0 }
        val grid = main.findViewById<RecyclerView>(R.id.v_fragment_courier_rv)
        grid.measure(0, 0); grid.layout(0, 0, 1080, 1920)
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val tiles = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id._recycler)
        tiles.measure(0, 0); tiles.layout(0, 0, 1080, 1920)
        tiles.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        return main
    }

    private val keys = mapOf('0' to R.id.numberZero, '1' to R.id.numberOne, '2' to R.id.numberTWo, '3' to R.id.numberThree,
        '4' to R.id.numberFour, '5' to R.id.numberFive, '6' to R.id.numberSix, '7' to R.id.numberSeven,
        '8' to R.id.numberEight, '9' to R.id.numberNine, '.' to R.id.pointInput)

    /** Clears a keypad (InputNumberView) of what it was opened with, then taps [text] on it. */
    fun type(keypad: View, text: String) {
        repeat(6) { keypad.findViewById<View>(R.id.deleteInput).performClick() }
        text.forEach { keypad.findViewById<View>(keys.getValue(it)).performClick() }
    }

    /**
     * Weighs as the courier does on the weighing screen's dialogs: [kg] on the weight dialog's keypad and OK; then on
     * the size dialog "enter size", the length, width and height (cm) each chosen and typed, and OK.
     */
    fun weigh(kg: String, length: Int, width: Int, height: Int) {
        AppTestSupport.waitFor { ShadowDialog.getLatestDialog() is WeightInputDialog }
        val weight = ShadowDialog.getLatestDialog().findViewById<View>(R.id.inputView)
        type(weight, kg)
        weight.findViewById<View>(R.id.inputOk).performClick()
        AppTestSupport.waitFor { ShadowDialog.getLatestDialog() is SizeDialog }
        val size = ShadowDialog.getLatestDialog()
        size.findViewById<View>(R.id.number).performClick()
        val keypad = size.findViewById<View>(R.id.inputView)
        for ((side, cm) in listOf(R.id.lengthView to length, R.id.widthView to width, R.id.heightView to height)) {
            size.findViewById<View>(side).performClick()
            type(keypad, cm.toString())
        }
        keypad.findViewById<View>(R.id.inputOk).performClick()
        AppTestSupport.waitFor { !size.isShowing }
    }
}
