/*
 * Shrinks a bitmap's encoded size by re-encoding it as JPEG at falling quality and decoding the
 * last result.
 */
package com.solleno.assesssys

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

object Utils {
    /**
     * 质量压缩：JPEG 质量逐次降低 10，直到不超过 100 KB
     */
    fun compressImage(image: Bitmap): Bitmap? {
        val baos = ByteArrayOutputStream()
        var options = 100
        image.compress(Bitmap.CompressFormat.JPEG, options, baos)
        // Quality goes 100, 90 … down to 10 at most, which is nine re-encodes, after which the
        // result may still exceed 100 KB.
        while (baos.size() > 100 * 1024 && options > 10) {
            baos.reset()
            options -= 10
            image.compress(Bitmap.CompressFormat.JPEG, options, baos)
        }
        return BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size())
    }
}
