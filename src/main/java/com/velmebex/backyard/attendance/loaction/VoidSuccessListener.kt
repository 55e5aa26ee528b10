package com.velmebex.backyard.attendance.loaction

import e.h.c.a.i_2

/**
 * Stateless and shared; success of the update request needs no action.
 */
object VoidSuccessListener : i_2<Void?> {
    override fun onSuccess(result: Void?) {
    }
}
