/*
 * Shows a landscape signature pad, reads an optional file name, scan count and note from the
 * intent extras, and returns the saved file name to the caller. Saving is allowed only after the
 * pad has been touched; a false result from save or an IOException shows a save_fail message and
 * keeps the screen open. Clear resets the pad.
 */
package com.velmebex.express.delivery

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Toast
import com.velmebex.signature.write.R
import kotlinx.android.synthetic.main.activity_write.*
import java.io.IOException

class WriteActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_write)
        // This is null when the intent has no extras and "" when the extras lack the key.
        val filename: String? = intent.extras?.getString(FILE_NAME_KEY, "")

        save1.setOnClickListener {
            // An untouched pad is never saved; the user gets the no_sign message instead.
            if (pathview.getTouched()) {
                try {
                    if (pathview.save(filename!!, false, 10)) {
                        val intentReturn = Intent()
                        intentReturn.putExtra(FILE_NAME_KEY, filename)
                        // The result code is 101, not RESULT_OK, so callers must compare against
                        // RESULT_CODE.
                        setResult(RESULT_CODE, intentReturn)
                        finish()
                    } else {
                        val toast = Toast.makeText(this, R.string.save_fail, Toast.LENGTH_SHORT)
                        toast.show()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    Toast.makeText(this, R.string.save_fail, Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this,
                    this.resources.getString(R.string.no_sign),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        clear1.setOnClickListener { pathview.clear() }

        if (intent.extras != null) {
            val scanNumber = intent.extras!!.getInt(SCAN_NUMBER_KEY, 0)
            // For scanNumber 5 the label shows the already_scan_number text with 5 in red; 0 or a
            // missing key leaves the view unchanged.
            if (scanNumber != 0) {
                _scan_number.visibility = View.VISIBLE

                _scan_number.text = Html.fromHtml(
                    String.format(
                        getString(R.string.already_scan_number),
                        "<font color='red'>" + scanNumber + "</font>"
                    )
                )
            }
        }
        if (intent.extras != null) {
            val mark: String? = intent.extras!!.getString(MARK_KEY)
            // A missing mark leaves the tips text as laid out.
            if (mark != null) {
                _customer_tips.text = mark
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Set in onResume, so landscape is requested again each time the activity comes back to
        // the foreground.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    companion object {
        const val FILE_NAME_KEY = "fileName"
        const val RESULT_CODE = 101
        const val SCAN_NUMBER_KEY = "scan_number"
        const val MARK_KEY = "mark"
    }
}
