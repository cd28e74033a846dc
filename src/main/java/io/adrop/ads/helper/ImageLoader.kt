/*
 * Fetches images over HTTP, crops them to a circle and keeps them in a memory cache keyed by URL.
 * downloadImage fills the cache off the UI thread and then calls back on the UI thread. loadImage
 * shows a cached bitmap at once, or clears the view and fetches the image in the background. Every
 * ImageView update goes through showBitmap, so it happens on the UI thread.
 */
package io.adrop.ads.helper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.LruCache
import android.widget.ImageView
import io.adrop.ads.AdropInternal
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

internal object ImageLoader {
    /**
     * The cache budget is one eighth of the maximum heap, counted in kilobytes to match sizeOf; a
     * 256 MB heap gives 262144 / 8 = 32768 KB.
     */
    private val bitmapCache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024).toInt() / 8) {
        override fun sizeOf(key: String, bitmap: Bitmap?): Int {
            return bitmap!!.byteCount / 1024
        }
    }

    private fun openStream(imageUrl: String): InputStream {
        var connection: HttpURLConnection

        URL(imageUrl).openConnection().apply {
            connection = this as HttpURLConnection
            doInput = true
            connect()
        }

        // Any status other than 200, such as a 404, becomes an IOException instead of a stream.
        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
            return connection.inputStream
        } else {
            throw IOException("HTTP error code: ${connection.responseCode}")
        }
    }

    private fun toCircleBitmap(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        val paint = Paint()
        val rect = Rect(0, 0, width, height)
        val rectF = RectF(rect)
        // For a square bitmap the corner radius is half the side, so a 100 by 100 image gets
        // radius 50 and the rounded rectangle is a full circle.
        val roundPx = (width / 2).toFloat()

        paint.isAntiAlias = true
        canvas.drawARGB(0, 0, 0, 0)
        // the mask has to be opaque, otherwise SRC_IN leaves nothing of the bitmap
        paint.color = 0xFF424242.toInt()
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint)
        // SRC_IN keeps the bitmap's pixels only where the mask was drawn, leaving the corners
        // transparent.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)
        return output
    }

    fun downloadImage(context: Context, url: String, onComplete: () -> Unit) {
        // An empty URL skips the download but still calls onComplete, here on the caller's thread.
        if (url.isEmpty()) {
            onComplete()
            return
        }

        val adrop = AdropInternal.getInstance()
        adrop.backgroundThreadExecutor.launch {
            // A failed download completes without a bitmap.
            val bitmap = try {
                openStream(url).use { BitmapFactory.decodeStream(it) }
                    ?.let { bitmap -> toCircleBitmap(bitmap) }
            } catch (e: IOException) {
                null
            }

            // The cache write and the callback run together on the UI thread, so onComplete runs
            // after the bitmap is cached.
            AdropInternal.getInstance().uiThreadExecutor.execute {
                bitmap?.let { bitmapCache.put(url, bitmap) }
                onComplete()
            }
        }
    }

    fun loadImage(imageView: ImageView, url: String) {
        if (url.isEmpty()) {
            return
        }

        val adrop = AdropInternal.getInstance()

        val bitmap = bitmapCache[url]
        if (bitmap != null) {
            showBitmap(imageView, bitmap)
        } else {
            // Clearing the view first stops it from showing its previous image while the new one
            // downloads.
            showBitmap(imageView, null)
            adrop.backgroundThreadExecutor.launch {
                val bitmap = openStream(url).use { BitmapFactory.decodeStream(it) }
                    ?.let { bitmap -> toCircleBitmap(bitmap) }

                showBitmap(imageView, bitmap)
                bitmap?.let { bitmapCache.put(url, it) }
            }
        }
    }

    private fun showBitmap(imageView: ImageView, bitmap: Bitmap?) {
        val adrop = AdropInternal.getInstance()

        adrop.uiThreadExecutor.execute {
            imageView.setImageBitmap(bitmap)
        }
    }
}
