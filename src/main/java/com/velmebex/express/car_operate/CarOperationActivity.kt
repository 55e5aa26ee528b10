/*
 * Subclass of CourierShellActivity with an empty body, adding no behaviour.
 */
package com.velmebex.express.car_operate

import com.velmebex.express.main.CourierShellActivity

class CarOperationActivity : CourierShellActivity() {



}
