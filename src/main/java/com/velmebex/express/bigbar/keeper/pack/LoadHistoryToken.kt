/*
 * Gson type token for reading back a saved list of store entries.
 */
package com.velmebex.express.bigbar.keeper.pack

import com.velmebex.express.pack.data.SearchStoreReturn
import com.google.gson.reflect.TypeToken

class LoadHistoryToken : TypeToken<List<SearchStoreReturn>>() {

}
