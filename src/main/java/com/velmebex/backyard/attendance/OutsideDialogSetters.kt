/*
 * Twelve extension setters, six per dialog class with matching names and parameter types, let one
 * caller configure either dialog the same way. Each setter assigns exactly one field of its
 * receiver and does nothing else, so the calls are independent and can come in any order.
 */
package com.velmebex.backyard.attendance

import android.view.View
import com.velmebex.backyard.attendance.dialog.LocationDialog
import com.velmebex.backyard.attendance.dialog.OutsideLocationDialog
import com.velmebex.backyard.attendance.loaction.NowLocation

// DistinguishFragment configures the outside-punch dialogs (LocationDialog on Google services,
// OutsideLocationDialog on Huawei services) through setter calls; these set the dialogs' fields.

fun LocationDialog.setMLocation(location: NowLocation?) { mLocation = location }
/**
 * Only setMLocation accepts null; the tips, title and listener setters take non-null values, so
 * Kotlin callers cannot clear those fields through them.
 */
fun LocationDialog.setMIsShowMark(show: Boolean) { mIsShowMark = show }
fun LocationDialog.setMTips(tips: String) { mTips = tips }
fun LocationDialog.setMTitle(title: String) { mTitle = title }
fun LocationDialog.setMCancelClick(listener: View.OnClickListener) { mCancelClick = listener }
fun LocationDialog.setMConfirmClick(listener: View.OnClickListener) { mConfirmClick = listener }

/**
 * The same six setters for OutsideLocationDialog.
 */
fun OutsideLocationDialog.setMLocation(location: NowLocation?) { mLocation = location }
fun OutsideLocationDialog.setMIsShowMark(show: Boolean) { mIsShowMark = show }
fun OutsideLocationDialog.setMTips(tips: String) { mTips = tips }
fun OutsideLocationDialog.setMTitle(title: String) { mTitle = title }
fun OutsideLocationDialog.setMCancelClick(listener: View.OnClickListener) { mCancelClick = listener }
fun OutsideLocationDialog.setMConfirmClick(listener: View.OnClickListener) { mConfirmClick = listener }
