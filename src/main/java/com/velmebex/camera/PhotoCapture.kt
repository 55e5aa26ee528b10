package com.velmebex.camera

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

object PhotoCapture {

    /**
     * Absolute path of the most recently created file. It is null until the first call and is
     * overwritten by each later call.
     */
    var currentPhotoPath: String? = null

    @Throws(IOException::class)
    fun createImageFile(context: Context): File? {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())

        // Returns null when external storage is unavailable. createTempFile adds random characters
        // to the name, so two calls in the same second still get different files.
        return context
                .getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                ?.let {
                    File.createTempFile("JPEG_${timeStamp}_", ".jpg",
                            it)
                            .apply {
                                // Remember the path of the created file
                                currentPhotoPath = absolutePath
                            }
                }
    }

    /**
     * takePictureCall runs only when a camera app resolves the intent and the file was created;
     * otherwise nothing happens.
     */
    fun dispatchTakePictureIntent(context: Context, authority: String, takePictureCall: (Intent) -> Unit) {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            // Ensure that there's a camera activity to handle the intent
            takePictureIntent.resolveActivity(context.packageManager)?.also {
                // Create the File where the photo should go
                val photoFile = try {
                    createImageFile(context)
                } catch (ex: IOException) {
                    // Error occurred while creating the File
                    null
                }
                // Continue only if the File was successfully created
                photoFile?.also {
                    // authority must match a FileProvider declared in the manifest, or
                    // getUriForFile throws IllegalArgumentException.
                    val photoURI: Uri =
                        FileProvider.getUriForFile(
                            context,
                            authority,
                            it
                        )
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    takePictureCall(takePictureIntent)
                }
            }
        }
    }
}
