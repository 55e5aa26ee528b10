package com.velmebex.express.pack.data

import java.io.Serializable
import java.util.ArrayList

/**
 * Store found by search. Trailing var fields may be absent, defaulting to null or an empty list;
 * changing them alters equals and hashCode.
 */
data class SearchStoreReturn(
    val id:String,
    val category: Int?,//the store category
    val name:String,//the store name
    val abbreviation:String,//the store abbreviation
    val sorting_code:String,//the store code
    val pack_store_category: Int ,
    val hub_code:String?,//hub code
    var manageStoreInfo:ArrayList<String> =ArrayList(),//the store manage area info,include province,city,district,subdistrict,postcode
    var tips_time:String?=null,//tips time
    var hub_no:String?=null,//tran car city code
    var sorting_no:String?=null,//tran car code
    var un_seal_enabled:Boolean?=null,//for check if support pack unseal
    var sorting_machine_no:String?=null,
):Serializable
