/*
 * Bundles a ParcelData record with a list of ImageReturnDate entries.
 */
package com.velmebex.express.parcel.data

import com.velmebex.express.task.data.ParcelData
import java.util.ArrayList

data class DetailBarData(val image_list:ArrayList<ImageReturnDate>,val parcel_basic_info_dto:ParcelData)
