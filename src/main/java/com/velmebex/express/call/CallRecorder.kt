package com.velmebex.express.call

import android.annotation.SuppressLint
import android.content.Context
import android.provider.CallLog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.express.configuration.data.ContactItem
import com.velmebex.express.core.flashAppDatabase
import com.velmebex.express.user.UserDataServiceFileImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.io.IOException

/**
 * Logs a finished call (CallStateListener reports the end of a call to [number]): the device's newest
 * call-log entry for the number goes into the app's contact log (contactsDao, tb_flash_call_log), tagged
 * with the task of the screen that placed it (its [CallReporter]), and that screen reports it.
 */
object CallRecorder {

    fun onCallFinished(number: String) {
        val context = ExpressApplication.instance()
        val reporter = (ExpressApplication.instance().mTopActivity as? FragmentActivity)
            ?.let { reporterOf(it.supportFragmentManager.fragments) }
        GlobalScope.launch(Dispatchers.Main) {
            val item = withContext(Dispatchers.IO) { lastCall(context, number) } ?: return@launch
            item.pno = reporter?.getCurrentPno()
            item.position_category = reporter?.getPositionCategory()?.let { it.ordinal + 1 }
            item.ticket_id = reporter?.getCurrentTicketId()?.takeIf { it >= 0 }
            item.ticket_type = when (reporter?.getTicketType()) {
                ContactTicketCategory.TICKET_PICKUP -> 1
                ContactTicketCategory.TICKET_DELIVERY -> 2
                else -> null
            }
            withContext(Dispatchers.IO) { flashAppDatabase.flashContactsDao().addItem(item) }
            try {
                reporter?.reportCall(item)
            } catch (e: FlashErrorResponse) {
                Timber.w("[phone log] report refused: ${e.errorResponse.message}")
            } catch (e: IOException) {
                Timber.w(e, "[phone log] report failed")
            }
        }
    }

    /** The shown screen, innermost first, that reports calls. */
    private fun reporterOf(fragments: List<Fragment>): CallReporter? =
        fragments.reversed().filter { it.isAdded && !it.isHidden }.firstNotNullOfOrNull {
            reporterOf(it.childFragmentManager.fragments) ?: it as? CallReporter
        }

    /** The newest call to or from the number in the device's call log; ringing time is what the call took beyond its talk. */
    @SuppressLint("MissingPermission")
    private fun lastCall(context: Context, number: String): ContactItem? =
        context.contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.LAST_MODIFIED),
            "${CallLog.Calls.NUMBER} = ?", arrayOf(number), "${CallLog.Calls.DATE} DESC"
        )?.use { c ->
            if (!c.moveToNext()) return null
            val start = c.getLong(c.getColumnIndex(CallLog.Calls.DATE)) / 1000
            val end = c.getLong(c.getColumnIndex(CallLog.Calls.LAST_MODIFIED)) / 1000
            val duration = c.getLong(c.getColumnIndex(CallLog.Calls.DURATION))
            ContactItem(
                c.getString(c.getColumnIndex(CallLog.Calls.NUMBER)), start, end, duration,
                maxOf(0L, end - start - duration), c.getInt(c.getColumnIndex(CallLog.Calls.TYPE)),
                UserDataServiceFileImpl.getInstance().getUserInfo()?.staff_info_id
            )
        }
}
