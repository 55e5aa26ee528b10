/*
 * Serializable answer to a proof id lookup: current-store flag plus source store.
 */
package com.velmebex.express.claimparcel

import java.io.Serializable

data class CheckPackageProof(var current_store_flag: Boolean,
                             var src_store: String) : Serializable
