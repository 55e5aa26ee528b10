/*
 * Gson type token for parsing a stored list of store entries.
 */
package com.velmebex.express.bigbar.keeper.pack

import com.velmebex.express.pack.data.SearchStoreReturn
import com.google.gson.reflect.TypeToken

class SaveHistoryToken : TypeToken<List<SearchStoreReturn>>() {

}
