/*
 * Base for dialog fragments that supply a layout and bind it in onViewPrepared, with overridable
 * hooks for gravity, transparency, width and closing on an outside touch. onCreateDialog builds
 * the dialog from the layout. onStart runs after the dialog exists and applies the hooks to its
 * window.
 */
package com.velmebex.widget.dialog

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

abstract class BaseDialogFragment : DialogFragment() {

    abstract fun getLayoutRes(): Int

    open fun isCanceledOnTouchOutside(): Boolean = false

    abstract fun onViewPrepared(view: View?, savedInstanceState: Bundle?)

    open fun getGravity(): Int = Gravity.CENTER

    open fun isTransparent(): Boolean = true

    open fun isWidthFullScreen(): Boolean = true

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // With no attached activity, the plain DialogFragment dialog is returned and
        // onViewPrepared is never called.
        if (activity == null) {
            return super.onCreateDialog(savedInstanceState)
        }

        val dialogView = activity!!.layoutInflater.inflate(getLayoutRes(), null)
        val builder: androidx.appcompat.app.AlertDialog.Builder = AlertDialog.Builder(activity!!)
        builder.setView(dialogView)
        // Subclasses bind their views here, before the builder creates the dialog.
        onViewPrepared(dialogView, savedInstanceState)
        return builder.create()
    }

    override fun onStart() {
        super.onStart()

        if (isTransparent()) {
            dialog?.window?.setBackgroundDrawable(ColorDrawable(0x00000000))
        }

        var dm = DisplayMetrics()
        var defaultDisplay = activity?.windowManager?.defaultDisplay
        defaultDisplay?.getMetrics(dm)

        // Full width uses the display width in pixels from the activity's default display; the
        // height always wraps the content.
        dialog?.window?.setLayout(
            if (isWidthFullScreen()) dm.widthPixels else ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog?.window?.setGravity(getGravity())
        dialog?.setCanceledOnTouchOutside(isCanceledOnTouchOutside())

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
