package com.evrotia.gemlegacy

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor

import java.io.File
import java.io.FileNotFoundException

/**
 * Serves the camera captures in photoDir as content://com.evrotia.gemlegacy.photos/NAME, so the
 * camera app can write the photo through the URI it is granted.
 */
class PhotoProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val dir = photoDir(context!!) ?: throw FileNotFoundException("No photo folder")
        val name = uri.lastPathSegment ?: throw FileNotFoundException(uri.toString())
        val flags = if ("w" in mode) {
            ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or
                ParcelFileDescriptor.MODE_TRUNCATE
        } else {
            ParcelFileDescriptor.MODE_READ_ONLY
        }
        return ParcelFileDescriptor.open(File(dir, name), flags)
    }

    override fun getType(uri: Uri): String = "image/jpeg"

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?
    ): Int = 0

    companion object {
        private const val AUTHORITY = "com.evrotia.gemlegacy.photos"

        /**
         * The app's external pictures folder, which another app can write even before Android N;
         * null when there is no storage to write to.
         */
        fun photoDir(context: Context): File? {
            val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: return null
            return if (dir.isDirectory || dir.mkdirs()) dir else null
        }

        fun uriFor(context: Context, file: File): Uri =
            Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(file.name).build()
    }
}
