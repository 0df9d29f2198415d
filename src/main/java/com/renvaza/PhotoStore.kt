package com.renvaza

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/** Writes caricatures out as JPEGs: into the device's Pictures, or into the cache for sharing. */
object PhotoStore {
    private const val QUALITY = 92
    private const val FOLDER = "RenvaZa"

    /** Saves into Pictures/RenvaZa and returns the MediaStore uri; throws when it can't. */
    fun saveToPictures(context: Context, bitmap: Bitmap): Uri {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "caricature_${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/$FOLDER")
            // Pending keeps other apps from seeing a half-written file.
            values.put(MediaStore.Images.Media.IS_PENDING, 1)
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IOException("MediaStore refused the picture")
            try {
                val stream = resolver.openOutputStream(uri) ?: throw IOException("Cannot open $uri")
                stream.use { writeJpeg(bitmap, it) }
                resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            } catch (e: Exception) {
                resolver.delete(uri, null, null)
                throw e
            }
            return uri
        }
        // API 28 and below: a file in the public Pictures folder (MainActivity has asked for the
        // write permission), registered with MediaStore by its path.
        @Suppress("DEPRECATION")
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER)
        if (!folder.isDirectory && !folder.mkdirs()) throw IOException("Cannot create $folder")
        val file = File(folder, values.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        FileOutputStream(file).use { writeJpeg(bitmap, it) }
        @Suppress("DEPRECATION")
        values.put(MediaStore.Images.Media.DATA, file.absolutePath)
        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("MediaStore refused $file")
    }

    /** Writes the JPEG into the cache folder that res/xml/file_paths shares and returns its uri. */
    fun shareUri(context: Context, bitmap: Bitmap): Uri {
        val folder = File(context.cacheDir, "shared")
        if (!folder.isDirectory && !folder.mkdirs()) throw IOException("Cannot create $folder")
        val file = File(folder, "caricature.jpg")
        FileOutputStream(file).use { writeJpeg(bitmap, it) }
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    private fun writeJpeg(bitmap: Bitmap, stream: OutputStream) {
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, stream)) throw IOException("JPEG encoding failed")
    }
}
