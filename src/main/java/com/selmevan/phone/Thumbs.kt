package com.selmevan.phone

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.util.concurrent.Executors
import kotlin.math.max

/** Downscaled thumbnails of MMS image parts, decoded off the main thread. */
object Thumbs {
    private val pool = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())
    private const val SIDE = 720

    fun load(ctx: Context, uri: Uri, view: ImageView) {
        // Rows are recycled: the tag tells a late result that the view now shows another part.
        view.tag = uri
        val cr = ctx.applicationContext.contentResolver
        pool.execute {
            val bmp = runCatching {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
                var sample = 1
                while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= SIDE) sample *= 2
                cr.openInputStream(uri)?.use {
                    BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
                }
            }.getOrNull() ?: return@execute
            main.post { if (view.tag == uri) view.setImageBitmap(bmp) }
        }
    }
}
