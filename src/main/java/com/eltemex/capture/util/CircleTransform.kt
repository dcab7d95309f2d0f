/*
 * Draws the bitmap through a shader onto a new square whose side is the bitmap's shorter
 * dimension, clipped to a circle; the shader matrix shifts the image so that its centre lands in
 * the square's centre.
 */
package com.eltemex.capture.util

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader

object CircleTransform {

    /**
     * The largest centred circle of the bitmap, on a transparent square.
     */
    fun getCroppedBitmap(bitmap: Bitmap): Bitmap {
        // A 400×300 bitmap gives a 300 px square, with the image shifted 50 px left and 0 px up.
        val size = Math.min(bitmap.width, bitmap.height)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        shader.setLocalMatrix(android.graphics.Matrix().apply {
            setTranslate(-(bitmap.width - size) / 2f, -(bitmap.height - size) / 2f)
        })
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader }
        Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        return output
    }
}
