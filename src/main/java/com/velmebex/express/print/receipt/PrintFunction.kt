/*
 * Draws the company name and two address lines at fixed receipt coordinates, preferring the
 * user-profile address over bundled string resources.
 */
package com.velmebex.express.print.receipt

import android.text.TextUtils
import com.velmebex.base.R
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.user.UserDataServiceFileImpl
import printer.sdk.api.IPrinter

fun printCompanyAddress(iPrinter: IPrinter) {
    iPrinter.drawText(190, 104, "บริษัท ตัวอย่าง จำกัด(สนญ.)", 2, 0, 0, false, false)

    // address from the user profile, falling back to the bundled one
    val part1 = UserDataServiceFileImpl.instance.getUserInfo()?.company_address_part1
    val part2 = UserDataServiceFileImpl.instance.getUserInfo()?.company_address_part2
    // Both parts must be non-empty; if user info is null or either part is empty, both bundled
    // lines are drawn instead, so the two sources are never mixed.
    if (!TextUtils.isEmpty(part1) && !TextUtils.isEmpty(part2)) {
        iPrinter.drawText(92, 134, part1, 2, 0, 0, false, false)
        iPrinter.drawText(70, 164, part2, 2, 0, 0, false, false)
    } else {
        iPrinter.drawText(60, 134, ExpressApplication.instance().getString(R.string.company_address_1), 2, 0, 0, false, false)
        iPrinter.drawText(0, 164, ExpressApplication.instance().getString(R.string.company_address_2), 2, 0, 0, false, false)
    }
}
