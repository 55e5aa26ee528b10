package com.velmebex.express.claimparcel

/**
 * 认领
 */
data class HeadListBody(val hno: String,                    //hno运单号
                        val weight: Int,                    //包裹重量
                        val length: Int,
                        val width: Int,
                        val height: Int,
                        val direction_category: Int?,       //去向类目
                        val direction_store_id: String?,    //去向网点
                        val parcel_discover_date: String,   //包裹发现时间
                        val parcel_headless_category: Int,  //包裹发现地点类目
                        val parcel_describe: String,        //包裹描述
                        val parcel_image_url: List<String>, //图片地址
                        val product_infos: List<Product>,   //认领物品清单
                        val fruit_flag: Boolean,            //是否水果
                        val proof_id: String,
                        val src_store_id: String?,
                        val other_size_flag: Boolean,
                        val find_area_category: String,     //包裹发现地点
                        val check_flag: Boolean)
