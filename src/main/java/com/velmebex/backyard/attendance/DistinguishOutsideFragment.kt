/*
 * Outside-duty variant that, once detection is done, shows the loading dialog and uploads the
 * captured image under a fixed name.
 */
package com.velmebex.backyard.attendance

class DistinguishOutsideFragment : DistinguishFragment() {

    override fun generateFileName(): String {
        return "duty.jpg"
    }

    override fun detectDone() {
        showLoading()
        val filename = generateFileName()
        // imagePath must already be set, or this throws.
        mViewModel.uploadPhoto(filename, imagePath!!)
    }
}
