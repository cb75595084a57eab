/*
 * Converts between density-independent and device pixels using TWXDeviceKit's density, applies
 * converted margins and padding, and picks a power-of-two bitmap sample size.
 */
package com.allalin.articlelibrary.kits

import android.content.Context
import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup

object TWXPixelKit {

    /** Scaled (density-independent) pixels to device pixels. */
    fun scaledPixel(value: Float, context: Context): Int {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 at density 2.625 gives
        // 26.25, and 26.75 truncates to 26.
        return (value * TWXDeviceKit.getDensity(context) + 0.5f).toInt()
    }

    /** Device pixels to scaled (density-independent) pixels. */
    fun deviceToScaledPixel(value: Int, context: Context): Int {
        return (value / TWXDeviceKit.getDensity(context)).toInt()
    }

    fun setScaledMargins(params: ViewGroup.MarginLayoutParams, left: Float, top: Float, right: Float, bottom: Float, context: Context) {
        params.setMargins(scaledPixel(left, context), scaledPixel(top, context), scaledPixel(right, context), scaledPixel(bottom, context))
    }

    fun setScaledPadding(view: View, left: Float, top: Float, right: Float, bottom: Float, context: Context) {
        view.setPadding(scaledPixel(left, context), scaledPixel(top, context), scaledPixel(right, context), scaledPixel(bottom, context))
    }

    /** The largest power of two that keeps the decoded image at least the requested size. */
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        var inSampleSize = 1
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            val halfHeight = options.outHeight / 2
            val halfWidth = options.outWidth / 2
            // Doubles while both halved sides still reach the request. For 4000×3000 with
            // 1000×750, the loop goes from 1 to 2, and at 2 the halves are exactly 1000×750, so it
            // doubles to 4; at 4 they fall short, and decoding with 4 gives 1000×750. An image no
            // larger than requested keeps 1.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }
}
