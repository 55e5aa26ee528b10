package com.velmebex.express.issue

import android.content.DialogInterface

/**
 * No-op dialog callback used by the video duration check.
 */
val CheckVideoDurationDismissListener = { it: DialogInterface -> Unit }
