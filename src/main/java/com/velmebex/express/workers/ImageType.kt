/*
 * Holds one image path and a flag; UploadTask sends each as JSON.
 */
package com.velmebex.express.workers

data class ImageType(val path: String, val isSrcImage: Boolean)
