package com.velmebex.express.weight

/**
 * Fragment result code of a weight change that the server refused or that needs no new totals:
 * the parcel list only redraws its cached data (PickupListFragment, BigCustPickupFragment, request
 * 403). Distinct from Activity.RESULT_OK (-1), which carries the changed totals, and RESULT_CANCELED (0).
 */
const val REFRESH_PICKUP_LIST = 2
