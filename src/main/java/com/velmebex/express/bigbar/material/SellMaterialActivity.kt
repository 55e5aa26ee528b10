/*
 * Reuses CourierShellActivity as it is and adds no behaviour of its own.
 */
package com.velmebex.express.bigbar.material

import com.velmebex.express.main.CourierShellActivity

class SellMaterialActivity:CourierShellActivity()
