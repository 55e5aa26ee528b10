package com.velmebex.express.address.addressdialog

import com.velmebex.express.configuration.data.CityItemData
import com.velmebex.express.configuration.data.DistrictData
import com.velmebex.express.configuration.data.ProvinceItemData

/**
 * Province is always given; city and district are nullable, so a selection can end above them.
 */
interface OnAddressSelectedListener {
  /**
   * 地址选择完毕回调
   * @param province 选择的省
   * @param city 选择的市
   * @param district 选择的区、县
   */
  fun onAddressSelected(
    province: ProvinceItemData,
    city: CityItemData?,
    district: DistrictData?)
}
