/*
 * Keeps resource configuration for the app: a JSON file is downloaded into app storage, parsed,
 * and copied into local database tables that the suspend getters read back with text in the
 * current language. updateResource asks the resource service for a download address and has
 * downloadConfigFile write the body to CONFIG_FILE; refreshDb later reads that file through
 * readConfigData and rebuilds the address, speed postcode, config item, material and configuration
 * tables. The companion object holds process-wide state shared by every caller: the LANGUAGE and
 * AcceptLanguage pair set by updateLanguage, a country string set by updateConfig, and a
 * remembered device name and address. The getters choose between the stored zh and th texts by
 * comparing LANGUAGE with "th", so updateLanguage must run first for Chinese text to appear.
 */
package com.velmebex.express.configuration

import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.express.courier.R
import com.velmebex.express.configuration.data.AddressTableItem
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.configuration.data.ProvinceAbbreviation
import com.velmebex.express.configuration.data.ResCountryListConfigData
import com.velmebex.express.configuration.data.SpeedPostCodeItem
import com.velmebex.express.core.getFlashAppDatabase
import com.velmebex.express.static_resource_lib.CfgData
import com.velmebex.express.static_resource_lib.ConfigItemRaw
import com.velmebex.express.static_resource_lib.MaterialData
import com.velmebex.express.static_resource_lib.StaticResourceProvider
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Retrofit
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The constructor is private, so the single instance comes from instance() and every caller shares
 * it.
 */
class ConfigurationReader private constructor() {

    companion object {
        /**
         * File name inside filesDir; downloadConfigFile writes this file and readConfigData reads
         * the same one, so the two must agree on it.
         */
        const val CONFIG_FILE = "resource_config_file"
        const val RESTRICT_RULE = "restrict_rule"    //速递物品寄递限制规则
        const val COURIER_CONFIG = "courier_config"    //速递员配置
        const val REJECTION_CATEGORY = "rejection_category"
        /**
         * Keys in the PrefsUtils profile: updateResource stores the version and URL only after a
         * successful download, and refreshDb stores the refreshed flag.
         */
        const val RES_VERSION_KEY = "resversion"
        const val RES_VERSION_URL = "resource_url"
        const val RES_DB_REFRESHED = "db_refreshed"
        const val SAVE_LOCATION = "location"
        /**
         * Used both as the JSON field name read by initConfiguration and as the row key later
         * queried by getConfigUpcountry.
         */
        const val UPCOUNTRY_POSTAL_CODES = "upcountry_postal_codes"

        /**
         * LANGUAGE is used as the key of an i18n section in the config JSON and in the "th"
         * checks; AcceptLanguage holds the same language in hyphenated form.
         */
        var LANGUAGE: String = "th"
        var AcceptLanguage: String = "th"

        fun instance(): ConfigurationReader = SingletonHolder.holder

        var isDirty: Boolean = true

        /**
         * Set from the country string resource by updateConfig.
         */
        private var COUNTRY: String? = null
        var LATITUDE: String? = null

        /**
         * Both stay empty until updateBt is called and are read back through name and address.
         */
        private var btName: String = ""
        private var btAddress: String = ""

        val name: String
            get() = btName

        val address: String
            get() = btAddress

        /**
         * True only when both values are non-empty, e.g. a name with an empty address still counts
         * as not connected.
         */
        fun isConnect() = btAddress.isNotEmpty() && btName.isNotEmpty()

        fun updateBt(name: String, address: String) {
            btAddress = address
            btName = name
        }

        /**
         * Only the language part of the default locale matters, compared without case: "zh" or
         * "ZH" gives "zh_CN" and "zh-CN", any other language such as "en" falls back to "th".
         */
        fun updateLanguage() {

            val locale = Locale.getDefault()

            val currLanguage = locale.language

            if (currLanguage.equals("zh", true)) {
                LANGUAGE = "zh_CN"
                AcceptLanguage = "zh-CN"
            } else {
                LANGUAGE = "th"
                AcceptLanguage = "th"
            }
        }
    }

    /**
     * The holder object is initialized on the first call to instance(), and JVM class
     * initialization creates exactly one ConfigurationReader even under concurrent first calls.
     */
    private object SingletonHolder {
        val holder = ConfigurationReader()
    }

    /**
     * Each key names a JSON array of integer ids whose texts sit in i18n under "key.id";
     * getOtherCategory reads them all, and getRejectCategory later queries the rejection_category
     * rows.
     */
    private val otherCategory = listOf(
        "parcel_scan_manual_import_category",
        "signer_category",
        "article_category",
        "difficulty_contraband_category",
        "reimburse_category",
        "pickup_transfer_reason_category",
        "rejection_category",
        "violate_rules_type_category",
        "violate_reason_type_category",
        "beneficiary_appellation_category"
    )


    /**
     * Turns each object of sub_marker_category into a row keeping its id and type, with both texts
     * looked up under "sub_marker_category.<id>".
     */
    private fun getCustomerCancelTaskReason(rootObject: JSONObject?): List<ConfigItemRaw> {
        val result: MutableList<ConfigItemRaw> = mutableListOf()
        val list = rootObject?.optJSONArray("sub_marker_category")
        for (i in 0 until list!!.length()) {
            val item = list.optJSONObject(i)
            val language = getI18nPropertyPair(rootObject, "sub_marker_category.${item.optInt("id")}")
            result.add(
                ConfigItemRaw(
                    id = item.optInt("id").toLong(),
                    category_key = "sub_marker_category",
                    type = item.optInt("type"),
                    zh = language.first,
                    th = language.second
                )
            )
        }
        return result
    }

    /**
     * Reads from the i18n section named by LANGUAGE; it returns null only when the root or that
     * section is absent, while a missing key inside the section yields optString's empty string.
     */
    private fun getI18nProperty(rootObject: JSONObject?, key: String): String? {
        rootObject?.let {
            val i18n = rootObject.optJSONObject("i18n")?.optJSONObject(LANGUAGE)
            i18n?.let {
                return i18n.optString(key)
            }
        }
        return null
    }

    /**
     * Both languages are read whatever LANGUAGE is, e.g. key "marker_category.5" reads that entry
     * from i18n.zh_CN and from i18n.th; either side is null when its section is absent.
     */
    private fun getI18nPropertyPair(rootObject: JSONObject?, key: String): Pair<String?, String?> {
        val zh = rootObject?.optJSONObject("i18n")?.optJSONObject("zh_CN")?.optString(key)
        val th = rootObject?.optJSONObject("i18n")?.optJSONObject("th")?.optString(key)
        return zh to th
    }

    /**
     * Returns null when marker_category is absent, so refreshDb inserts no marker rows; otherwise
     * it returns one row per array object.
     */
    private fun getMarkerCategory(rootObject: JSONObject?): List<ConfigItemRaw>?{
        return rootObject?.optJSONArray("marker_category")?.let { list ->
            list.let {
                val result = mutableListOf<ConfigItemRaw>()
                for (i in 0 until it.length()) {
                    val item = it.optJSONObject(i)
                    val language = getI18nPropertyPair(rootObject, "marker_category.${item.optInt("id")}")
                    result.add(
                        ConfigItemRaw(
                            id = item.optInt("id").toLong(),
                            category_key = "marker_category",
                            type = try{
                                item?.getInt("type")!!
                            }catch (e: Exception){
                                null
                            },
                            s_type = try{
                                item?.getInt("s_type")!!
                            }catch (e: Exception){
                                null
                            },
                            zh = language.first,
                            th = language.second
                        )
                    )
                }
                return result
            }
        }
    }

    /**
     * Collects rows for every key in otherCategory into one list; the list items are bare ids
     * rather than objects.
     */
    private fun getOtherCategory(rootObject: JSONObject?): List<ConfigItemRaw>? {
        val result = mutableListOf<ConfigItemRaw>()
        otherCategory.forEach { key ->
            rootObject?.optJSONArray(key)?.let {
                it.let {
                    for (i in 0 until it.length()) {
                        // Each element must be an Int; a string or object element makes the cast
                        // throw out of refreshDb.
                        val item = it.get(i) as Int
                        val language = getI18nPropertyPair(rootObject, "$key.$item")
                        result.add(
                            ConfigItemRaw(
                                id = item.toLong(),
                                category_key = key,
                                zh = language.first,
                                th = language.second
                            )
                        )
                    }
                }
            } ?:run {
                // This return leaves the whole function, so if any single key is missing the
                // result is null and refreshDb stores no row for any of these categories.
                return null
            }
        }

        return result
    }

    /**
     * Always yields exactly one row; a missing field gives optString's empty string, and only a
     * null root gives the "" fallback.
     */
    private fun initConfiguration(rootObject: JSONObject?): List<CfgData> {
        val upcountryPostalCodes = rootObject?.optString(UPCOUNTRY_POSTAL_CODES) ?: ""
        return listOf(CfgData(UPCOUNTRY_POSTAL_CODES, upcountryPostalCodes))
    }

    /**
     * Returns null when material_category is absent; each object supplies id, volume and price,
     * and its texts come from "material_category.<id>".
     */
    private fun initMaterial(rootObject: JSONObject?): List<MaterialData>? {
        return rootObject?.optJSONArray("material_category")?.let { list ->
            list.let {
                val result = mutableListOf<MaterialData>()
                for (i in 0 until it.length()) {
                    val id = list.optJSONObject(i).optInt("id")
                    val language = getI18nPropertyPair(rootObject, "material_category.$id")
                    // materialText is fixed in the language current at refresh time, while zh and
                    // th keep both texts so getMaterialList can pick again later.
                    val name = getI18nProperty(rootObject, "material_category.$id") ?: ""
                    val size = list.optJSONObject(i).optString("volume")
                    val price = list.optJSONObject(i).optInt("price")
                    result.add(
                        MaterialData(
                            materialId = id,
                            materialText = name,
                            materialSize = size,
                            materialPrice = price,
                            zh = "${language.first}",
                            th = "${language.second}"
                        )
                    )
                }
                result
            }
        }
    }

    /**
     * Returns null when the file does not exist or cannot be read or parsed as a JSON object; the
     * stream is closed in every case by finally.
     */
    private fun readConfigData(): JSONObject?{
        val staticFile = File(ExpressApplication.instance().filesDir, CONFIG_FILE)

        if (!staticFile.exists())
            return null

        var inBufferStream: BufferedInputStream? = null
        return try {
            inBufferStream = BufferedInputStream(FileInputStream(staticFile))
            // For a local file, available() reports the remaining byte count, which here is the
            // whole file, so one read fills the buffer.
            val length = inBufferStream.available()
            val buffer = ByteArray(length)
            inBufferStream.read(buffer, 0, length)
            // The platform default charset is UTF-8 on Android.
            val config = String(buffer, Charset.defaultCharset())
            val rootObject = JSONObject(config)

            rootObject
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            inBufferStream?.close()
        }
    }


    /**
     * Returns true only when the server answers with a success status and the whole body has been
     * written to CONFIG_FILE; a failure status or any exception returns false.
     */
    fun downloadConfigFile(downloadUrl: String): Boolean{
        val request = Request.Builder()
                .url(downloadUrl)
                .addHeader("Content-Type", "application/json")
                .build()
        var inBufferStream: BufferedReader? = null
        var outBufferStream: BufferedWriter? = null

        //让okHttp阻塞式下载
        return try {
            // The connect timeout is 100 minutes; read and write timeouts keep the OkHttp
            // defaults.
            val client =  OkHttpClient.Builder()
                    .connectTimeout(100, TimeUnit.MINUTES).build()
            val call = client.newCall(request);
            var error = "";
            // execute() blocks the calling thread, so this method must run off the main thread, as
            // it does from updateResource.
            val response = call.execute();
            if (response.isSuccessful) {
                val body = response.body()!!.byteStream()
                inBufferStream = BufferedReader(InputStreamReader(body))
                var txt = "";
                val file = File(ExpressApplication.instance().filesDir, CONFIG_FILE)

                // readLine returns null at end of stream, which triggers break; lines are joined
                // without their line breaks, and valid JSON has no raw line breaks inside strings,
                // so JSONObject later parses the result the same way.
                do {
                    error = (inBufferStream!!.readLine() ?: break).also { txt += it }
                } while (true)
                // The file is opened only after the whole body has been read, so a failure while
                // reading leaves the previous file in place; FileWriter without append replaces
                // its content.
                outBufferStream = BufferedWriter(FileWriter(file))
                outBufferStream!!.write(txt)
                outBufferStream!!.flush()
                try {
                    inBufferStream!!.close()
                    inBufferStream = null
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                try {
                    outBufferStream!!.close()
                    outBufferStream = null
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                return true
            }

            // A non-success response is closed here so its connection is released before returning
            // false.
            response.close()
            false
        } catch (e : Exception){
            e.printStackTrace()
            if (inBufferStream != null) {
                try {
                    inBufferStream!!.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            if (outBufferStream !== null) {
                try {
                    outBufferStream!!.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            false
        }
    }

    /**
     * Runs the query on the IO dispatcher; a null query result gives null, otherwise each row
     * becomes an id with its text in the current language.
     */
    suspend fun getRejectCategory(): List<ConfigItem>?{
        return withContext(Dispatchers.IO){
            StaticResourceProvider.getFlashStaticResourceDatabase().configItemDao().queryByKey(REJECTION_CATEGORY)?.let { list ->
                return@withContext list.let { it.let { listRaw ->
                    listRaw.map {item ->
                        ConfigItem(item.id, if (LANGUAGE== "th") item.th!! else item.zh!!)

                    }
                }
                }
            }
            return@withContext null
        }
    }

    /**
     * Selects the rows of itemKey that match type through queryByType and maps them the same way
     * as the other getters.
     */
    suspend fun getCancelTaskElementMarkConfigListFromJson(itemKey: String, type: Int): List<ConfigItem>?{
        return withContext(Dispatchers.IO){
            return@withContext StaticResourceProvider.getFlashStaticResourceDatabase().configItemDao().queryByType(itemKey, type)?.let { list ->
                return@withContext list.let { it.let { listRaw ->
                    listRaw.map {item ->
                        ConfigItem(item.id,
                            if (LANGUAGE== "th") item.th!! else item.zh!!)

                    }
                }
                }
            }
        }
    }

    /**
     * subType defaults to type, so a call with only type 2 queries with type 2 and subType 2.
     */
    suspend fun getCancelTaskMarkConfigListFromJson(itemKey: String, type: Int, subType: Int = type): List<ConfigItem>?{
        return withContext(Dispatchers.IO){
            return@withContext StaticResourceProvider.getFlashStaticResourceDatabase().configItemDao().queryByStype(itemKey, type, subType)?.let { list ->
                return@withContext list.let { it.let { listRaw ->
                    listRaw.map {item ->
                        ConfigItem(item.id,
                            if (LANGUAGE== "th") item.th!! else item.zh!!)

                    }
                }
                }
            }
        }
    }

    /**
     * Does nothing unless the config file parses and has a countries array; every table write
     * below depends on that.
     */
    fun refreshDb() {
        readConfigData()?.let { rootObject ->
            val countries = rootObject.optJSONArray("countries")
            countries?.let {
                // Gson maps the countries array into nested country, province, city and district
                // objects through the TypeToken.
                val result: List<ResCountryListConfigData> = Gson().fromJson<MutableList<ResCountryListConfigData>>(it.toString(),
                        object : TypeToken<List<ResCountryListConfigData>>() {}.type)

                var allAddressItem = listOf<AddressTableItem>()
                result.forEach { country->
                    country.provinces.forEach { province ->
                        province.cities.forEach {city ->
                            city.districts.forEach { district ->
                                district.postal_codes.forEach {postalCode ->
                                    val item = AddressTableItem(
                                        country_name =  country.name,
                                        country_code = country.code,
                                        province_name =  province.name,
                                        province_code = province.code,
                                        city_name =  city.name,
                                        city_code = city.code,
                                        district_name =  district.name,
                                        district_code = district.code,
                                        postal_code = postalCode.toString()
                                    )
                                    // Each postal code becomes one row carrying its full chain of
                                    // names and codes, e.g. two provinces each with one city
                                    // holding one district of three postal codes give six rows.
                                    allAddressItem = allAddressItem + item
                                }
                            }
                        }
                    }
                }
                val dao = getFlashAppDatabase().addressDao()
                // Clearing before inserting makes the table hold exactly the rows of this file.
                dao.clearAll()
                dao.insertAll(allAddressItem)

                // The speed table, the config item tables and the refreshed flag are all written
                // only when speed_service_sla is present.
                val speedInfo = rootObject.optJSONArray("speed_service_sla")
                speedInfo?.let { list ->
                    val result: List<SpeedPostCodeItem> = Gson().fromJson<MutableList<SpeedPostCodeItem>>(list.toString(),
                            object : TypeToken<List<SpeedPostCodeItem>>() {}.type)


                    val speedDao = getFlashAppDatabase().speedPostcodeDao()
                    speedDao.clearAll()
                    speedDao.insertAll(result)

                    // Marker rows, other category rows and sub marker reasons all share this
                    // table, so it is cleared once before all three inserts.
                    StaticResourceProvider.getFlashStaticResourceDatabase().configItemDao().clearAll()
                    rootObject?.let {
                        val listMarkerCategory = getMarkerCategory(it)
                        listMarkerCategory?.let { list ->
                            StaticResourceProvider.getFlashStaticResourceDatabase().configItemDao().insertAll(list)
                        }

                        val listOtherCategory = getOtherCategory(it)
                        listOtherCategory?.let {list ->
                            StaticResourceProvider.getFlashStaticResourceDatabase().configItemDao().insertAll(list)
                        }

                        // Material and configuration tables are cleared before their inserts as
                        // well; materials stay empty when material_category is absent.
                        StaticResourceProvider.getFlashStaticResourceDatabase().materialDao().clearAll()
                        val materialList = initMaterial(it)
                        materialList?.let {
                            StaticResourceProvider.getFlashStaticResourceDatabase().materialDao().insertAll(materialList)
                        }

                        StaticResourceProvider.getFlashStaticResourceDatabase().configurationDao().clearAll()
                        val configuration = initConfiguration(it)
                        StaticResourceProvider.getFlashStaticResourceDatabase().configurationDao().insertAll(configuration)

                        val reasonList = getCustomerCancelTaskReason(rootObject)
                        StaticResourceProvider.getFlashStaticResourceDatabase().configItemDao().insertAll(reasonList)
                    }


                    // Set last, so it marks a run that reached the end of the speed block.
                    PrefsUtils.addCustomAppProfile(RES_DB_REFRESHED, "true")
                }
            }
        }
    }


    /**
     * Runs the same queryByStype lookup and mapping as getCancelTaskMarkConfigListFromJson, with
     * subType again defaulting to type.
     */
    suspend fun getMarkConfigListFromJson(itemKey: String, type: Int, subType: Int = type): List<ConfigItem>?{
        return withContext(Dispatchers.IO){
            return@withContext StaticResourceProvider.getFlashStaticResourceDatabase().configItemDao().queryByStype(itemKey, type, subType)?.let { list ->
                return@withContext list.let { it.let { listRaw ->
                    listRaw.map {item ->
                        ConfigItem(item.id, if (LANGUAGE == "th") item.th!! else item.zh!!)
                    }
                }
                }
            }
        }
    }

    /**
     * Returns every row stored under itemKey, such as one of the otherCategory keys or
     * marker_category.
     */
    suspend fun getConfigItemListFromJson(itemKey: String): List<ConfigItem>?{
        return withContext(Dispatchers.IO){
            return@withContext StaticResourceProvider.getFlashStaticResourceDatabase().configItemDao().queryByKey(itemKey)?.let { list ->
                return@withContext list.let { it.let { listRaw ->
                    listRaw.map {item ->
                        ConfigItem(item.id, if (LANGUAGE== "th") item.th!! else item.zh!!)

                    }
                }
                }
            }
        }
    }

    /**
     * With id null the whole list is returned; with id 3 only items whose id equals 3L are kept.
     */
    suspend fun getPickupTransferListFromJson(id: Int? = null): List<ConfigItem>?{
        return withContext(Dispatchers.IO){
            return@withContext StaticResourceProvider.getFlashStaticResourceDatabase().configItemDao().queryByKey("pickup_transfer_reason_category")?.let { list ->
                return@withContext list.let { it.let { listRaw ->
                    listRaw.map { item ->
                        ConfigItem(item.id, if (LANGUAGE== "th") item.th!! else item.zh!!)
                    }
                }
                }
            }
        }.run {
            // The filter runs on the mapped list after withContext returns, and a null list stays
            // null.
            if (id == null) this else this?.filter { it.id == id.toLong() }
        }
    }

    /**
     * Builds a new map on each call from the embedded JSON table, keyed by each entry's code.
     */
    fun getProvinceAbbreviations(): HashMap<String, ProvinceAbbreviation>? {
        val jsonString = "[{\"code\":\"TH01\",\"abbreviation\":\"BKK\"},{\"code\":\"TH02\",\"abbreviation\":\"SAM\"},{\"code\":\"TH03\",\"abbreviation\":\"NON\"},{\"code\":\"TH04\",\"abbreviation\":\"PHT\"},{\"code\":\"TH05\",\"abbreviation\":\"AYU\"},{\"code\":\"TH06\",\"abbreviation\":\"ANG\"},{\"code\":\"TH07\",\"abbreviation\":\"LOP\"},{\"code\":\"TH08\",\"abbreviation\":\"SIN\"},{\"code\":\"TH09\",\"abbreviation\":\"CHN\"},{\"code\":\"TH10\",\"abbreviation\":\"SAR\"},{\"code\":\"TH11\",\"abbreviation\":\"NAY\"},{\"code\":\"TH12\",\"abbreviation\":\"RAT\"},{\"code\":\"TH13\",\"abbreviation\":\"KAN\"},{\"code\":\"TH14\",\"abbreviation\":\"SUP\"},{\"code\":\"TH15\",\"abbreviation\":\"NAP\"},{\"code\":\"TH16\",\"abbreviation\":\"SAS\"},{\"code\":\"TH17\",\"abbreviation\":\"SAK\"},{\"code\":\"TH18\",\"abbreviation\":\"PEC\"},{\"code\":\"TH19\",\"abbreviation\":\"PRK\"},{\"code\":\"TH20\",\"abbreviation\":\"UTP\"},{\"code\":\"TH21\",\"abbreviation\":\"MTP\"},{\"code\":\"TH22\",\"abbreviation\":\"CHT\"},{\"code\":\"TH23\",\"abbreviation\":\"TRA\"},{\"code\":\"TH24\",\"abbreviation\":\"CHA\"},{\"code\":\"TH25\",\"abbreviation\":\"PRA\"},{\"code\":\"TH26\",\"abbreviation\":\"SRA\"},{\"code\":\"TH27\",\"abbreviation\":\"NAK\"},{\"code\":\"TH28\",\"abbreviation\":\"BFV\"},{\"code\":\"TH29\",\"abbreviation\":\"SUR\"},{\"code\":\"TH30\",\"abbreviation\":\"SIS\"},{\"code\":\"TH31\",\"abbreviation\":\"UBP\"},{\"code\":\"TH32\",\"abbreviation\":\"YAS\"},{\"code\":\"TH33\",\"abbreviation\":\"CHP\"},{\"code\":\"TH34\",\"abbreviation\":\"AMN\"},{\"code\":\"TH35\",\"abbreviation\":\"BUK\"},{\"code\":\"TH36\",\"abbreviation\":\"NOL\"},{\"code\":\"TH37\",\"abbreviation\":\"KKC\"},{\"code\":\"TH38\",\"abbreviation\":\"UTH\"},{\"code\":\"TH39\",\"abbreviation\":\"LOE\"},{\"code\":\"TH40\",\"abbreviation\":\"NOK\"},{\"code\":\"TH41\",\"abbreviation\":\"MAH\"},{\"code\":\"TH42\",\"abbreviation\":\"ROI\"},{\"code\":\"TH43\",\"abbreviation\":\"KAL\"},{\"code\":\"TH44\",\"abbreviation\":\"SNO\"},{\"code\":\"TH45\",\"abbreviation\":\"KOP\"},{\"code\":\"TH46\",\"abbreviation\":\"MUK\"},{\"code\":\"TH47\",\"abbreviation\":\"CNX\"},{\"code\":\"TH48\",\"abbreviation\":\"LAM\"},{\"code\":\"TH49\",\"abbreviation\":\"LPT\"},{\"code\":\"TH50\",\"abbreviation\":\"UTD\"},{\"code\":\"TH51\",\"abbreviation\":\"PRH\"},{\"code\":\"TH52\",\"abbreviation\":\"NNT\"},{\"code\":\"TH53\",\"abbreviation\":\"PAY\"},{\"code\":\"TH54\",\"abbreviation\":\"CEI\"},{\"code\":\"TH55\",\"abbreviation\":\"HGN\"},{\"code\":\"TH56\",\"abbreviation\":\"NAS\"},{\"code\":\"TH57\",\"abbreviation\":\"UTT\"},{\"code\":\"TH58\",\"abbreviation\":\"KAM\"},{\"code\":\"TH59\",\"abbreviation\":\"TAK\"},{\"code\":\"TH60\",\"abbreviation\":\"THS\"},{\"code\":\"TH61\",\"abbreviation\":\"PHS\"},{\"code\":\"TH62\",\"abbreviation\":\"PHI\"},{\"code\":\"TH63\",\"abbreviation\":\"PET\"},{\"code\":\"TH64\",\"abbreviation\":\"NST\"},{\"code\":\"TH65\",\"abbreviation\":\"KBV\"},{\"code\":\"TH66\",\"abbreviation\":\"PHA\"},{\"code\":\"TH67\",\"abbreviation\":\"HKT\"},{\"code\":\"TH68\",\"abbreviation\":\"URT\"},{\"code\":\"TH69\",\"abbreviation\":\"UNN\"},{\"code\":\"TH70\",\"abbreviation\":\"CJM\"},{\"code\":\"TH71\",\"abbreviation\":\"HDY\"},{\"code\":\"TH72\",\"abbreviation\":\"STO\"},{\"code\":\"TH73\",\"abbreviation\":\"TST\"},{\"code\":\"TH74\",\"abbreviation\":\"PHL\"},{\"code\":\"TH75\",\"abbreviation\":\"PAN\"},{\"code\":\"TH76\",\"abbreviation\":\"YAL\"},{\"code\":\"TH77\",\"abbreviation\":\"NAW\"}]"
        val provinceAbbreviations = HashMap<String, ProvinceAbbreviation>()
        val jsonArray = JSONArray(jsonString)
        for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(i)
            val code = jsonObject.optString("code")
            val abbreviation = jsonObject.optString("abbreviation")
            // A repeated code would keep only the last entry.
            provinceAbbreviations[code] = ProvinceAbbreviation(code, abbreviation)
        }
        return provinceAbbreviations
    }


    /**
     * Returns the value of the first stored row for UPCOUNTRY_POSTAL_CODES, or null when the query
     * returns null or no rows.
     */
    suspend fun getConfigUpcountry(): String?{
        return withContext(Dispatchers.IO){
            return@withContext StaticResourceProvider.getFlashStaticResourceDatabase().configurationDao().queryString(UPCOUNTRY_POSTAL_CODES)?.let {
                if (it.isNotEmpty()) {
                    it[0]?.cfg_value
                } else {
                    null
                }
            }
        }
    }

    /**
     * Each stored material is returned with its text chosen by LANGUAGE, along with size, price
     * and number.
     */
    suspend fun getMaterialList(): List<MaterialData>?{
        return withContext(Dispatchers.IO){
            return@withContext StaticResourceProvider.getFlashStaticResourceDatabase().materialDao().queryByType()?.let { list ->
                return@withContext list.let { it.let { listRaw ->
                    listRaw.map {item ->
                        MaterialData(item.materialId,
                            if (LANGUAGE== "th") item.th!! else item.zh!!,
                            item.materialSize,
                            item.materialPrice,
                            item.materialNumber
                        )
                    }
                }
                }
            }
        }
    }

    /**
     * Work runs on the Default dispatcher, which also holds the blocking download.
     */
    suspend fun updateResource(){
        withContext(Dispatchers.Default){
            try {
                // getResource(0) asks the service for resource data; awaitFlashResponse is told to
                // throw on IO errors, which the catch below handles, and not to show a toast.
                val result = Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build().create(ConfigurationService::class.java).getResource(0).awaitFlashResponse(toastOnError = false, throwOnIo = true)

                result?.data?.let { data ->
                    val downloaded = ConfigurationReader.instance().downloadConfigFile(data.download_url)
                    ConfigurationReader.instance().updateConfig()
                    if (!downloaded) return@let
                    // Version and URL are stored only after a successful download, so a failed one
                    // leaves the old values.
                    PrefsUtils.addCustomAppProfile(RES_VERSION_KEY, "${data.resversion}")
                    PrefsUtils.addCustomAppProfile(RES_VERSION_URL, "${data.download_url}")
                }

            }catch (e: IOException) {
                // network failures leave the current resources in place
            }
        }
    }

    /**
     * Reloads the country string and re-derives both language values from the current locale.
     */
    fun updateConfig() {
        COUNTRY = ExpressApplication.instance().resources.getString(R.string.country)
        updateLanguage()
    }
}
