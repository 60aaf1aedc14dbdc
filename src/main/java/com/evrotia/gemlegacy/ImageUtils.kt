package com.evrotia.gemlegacy

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.ByteArrayOutputStream

/** Shrinks photos to what the model needs and the attachment row shows. */
object ImageUtils {

    /** Longer side of the JPEG that is sent; plenty for the model. */
    private const val MAX_SIDE = 1024
    private const val THUMB_SIDE = 160
    private const val QUALITY = 85

    /** The file as JPEG bytes with its longer side at most MAX_SIDE; null if it can't be decoded. */
    fun toScaledJpeg(path: String): ByteArray? {
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val options = BitmapFactory.Options()
        options.inSampleSize = sampleSize(bounds, MAX_SIDE)
        val decoded = BitmapFactory.decodeFile(path, options) ?: return null

        val longer = maxOf(decoded.width, decoded.height)
        val scaled = if (longer <= MAX_SIDE) decoded else {
            val f = MAX_SIDE.toFloat() / longer
            Bitmap.createScaledBitmap(
                decoded,
                maxOf(1, Math.round(decoded.width * f)),
                maxOf(1, Math.round(decoded.height * f)),
                true
            )
        }
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)
        return out.toByteArray()
    }

    /** A small Bitmap of the JPEG for the attachment row. */
    fun thumbnail(jpeg: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
        val options = BitmapFactory.Options()
        options.inSampleSize = sampleSize(bounds, THUMB_SIDE)
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, options)
    }

    /** The largest power of two that still leaves the longer side at least [target]. */
    private fun sampleSize(bounds: BitmapFactory.Options, target: Int): Int {
        val longer = maxOf(bounds.outWidth, bounds.outHeight)
        var sample = 1
        while (longer / (sample * 2) >= target) sample *= 2
        return sample
    }
}
