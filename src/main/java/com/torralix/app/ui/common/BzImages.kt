/*
 * Loads remote images into ImageViews off the main thread. Each URL is resolved and filtered, then
 * looked up in an in-memory LRU cache. On a miss, requests for the same URL are merged in
 * inFlight, so one worker downloads, downsamples and caches the image and posts it to every
 * waiting view. Each view's tag holds the URL it last asked for, and a result is applied only
 * where the tag still matches.
 */
package com.torralix.app.ui.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.LruCache
import android.widget.ImageView
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

/**
 * Small image loader for remote artwork that caches decoded bitmaps in memory.
 *
 * Every request stores the resolved URL in the target view tag and discards
 * stale network results.
 */
object BzImages {
    /**
     * At most three downloads run at once; further requests wait in the queue.
     */
    private val executor = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())
    /**
     * The budget is an eighth of the heap, capped at 32 MiB, so a 128 MiB heap gives 16 MiB.
     */
    private val cacheSize = min(32 * 1024 * 1024, (Runtime.getRuntime().maxMemory() / 8).toInt())
    private val memoryCache = object : LruCache<String, Bitmap>(cacheSize) {
        // Entries are weighed in bytes, so a 1000×1000 ARGB_8888 bitmap counts 4,000,000 against
        // the budget.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
    /**
     * Views waiting on each resolved URL are held weakly, so a pending download keeps no view
     * alive; the map is read and written only under its own lock.
     */
    private val inFlight = HashMap<String, MutableList<WeakReference<ImageView>>>()

    fun load(
        imageView: ImageView,
        url: String?,
        placeholder: Int = 0,
        maxDimensionPx: Int = imageView.resources.displayMetrics.widthPixels
    ) {
        // The tag is cleared first so an older pending download for this view stops matching, even
        // if the new URL is rejected.
        imageView.tag = null
        val target = resolveUrl(url)
        if (target == null) {
            if (placeholder != 0) imageView.setImageResource(placeholder)
            return
        }
        imageView.tag = target

        memoryCache.get(target)?.let { bitmap ->
            imageView.setColorFilter(null)
            imageView.setImageBitmap(bitmap)
            return
        }

        if (placeholder != 0) imageView.setImageResource(placeholder)
        // The first caller for a URL registers and starts the download; later callers only join
        // the list and return.
        synchronized(inFlight) {
            val listeners = inFlight[target]
            if (listeners != null) {
                listeners.add(WeakReference(imageView))
                return
            }
            inFlight[target] = mutableListOf(WeakReference(imageView))
        }

        executor.execute {
            var connection: HttpURLConnection? = null
            var loaded: Bitmap? = null
            try {
                connection = (URL(target).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 6000
                    readTimeout = 12000
                    instanceFollowRedirects = true
                    useCaches = true
                }
                // The whole body is kept in memory because decoding reads it twice.
                val bytes = connection.inputStream.use { it.readBytes() }
                // A limit below 1 would keep the sampling loop condition true forever.
                loaded = decodeSampled(bytes, maxDimensionPx.coerceAtLeast(1))
            } catch (error: Exception) {
                Log.w("BzImages", "Could not load image: $target", error)
            } finally {
                connection?.disconnect()
            }
            // Caching before leaving inFlight means a load that arrives in between hits the cache
            // instead of downloading again.
            loaded?.let { memoryCache.put(target, it) }
            // On failure the views are still released, so a later load retries, and they keep
            // their placeholder.
            val listeners = synchronized(inFlight) { inFlight.remove(target).orEmpty() }
            val bitmap = loaded
            main.post {
                listeners.forEach { weak ->
                    val view = weak.get()
                    // Skip views that were rebound to another URL meanwhile.
                    if (view != null && view.tag == target && bitmap != null) {
                        view.setColorFilter(null)
                        view.setImageBitmap(bitmap)
                    }
                }
            }
        }
    }

    /**
     * Absolute https URLs pass through. A string that fails to parse is resolved against the base
     * host's root, so "img/a.png" becomes https on that host with path /img/a.png. Plain http is
     * rewritten to https only for that host on the default port, and anything else yields null.
     */
    private fun resolveUrl(rawUrl: String?): String? {
        val target = rawUrl?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return try {
            val base = URL("https://api.example/api/")
            val candidate = try {
                URL(target.replace(" ", "%20"))
            } catch (e: MalformedURLException) {
                null
            }
            val resolved = candidate
                ?: URL(URL(base.protocol, base.host, base.port, "/"), target.replace(" ", "%20"))
            when {
                resolved.protocol.equals("https", true) && !resolved.host.isNullOrBlank() ->
                    resolved.toExternalForm()
                // Plain http is only accepted for the API host and upgraded to https.
                resolved.protocol.equals("http", true) && !resolved.host.isNullOrBlank() &&
                    resolved.host.equals(base.host, ignoreCase = true) &&
                    (resolved.port < 0 || resolved.port == 80) &&
                    base.protocol.equals("https", true) ->
                    URL("https", resolved.host, -1, resolved.file).toExternalForm()
                else -> null
            }
        } catch (error: Exception) {
            Log.w("BzImages", "Invalid image URL: $target", error)
            null
        }
    }

    private fun effectivePort(url: URL): Int =
        if (url.port >= 0) url.port else if (url.protocol.equals("https", true)) 443 else 80

    private fun decodeSampled(bytes: ByteArray, maxDimensionPx: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val largestDimension = max(bounds.outWidth, bounds.outHeight)
        // Largest power-of-two sample size that keeps the image at or above the limit.
        var sampleSize = 1
        // For 4000 px and a limit of 1080, 2000 ≥ 1080 doubles the sample size to 2, then 1000 <
        // 1080 stops, so the decoded image is 2000 px.
        while (largestDimension / (sampleSize * 2) >= maxDimensionPx) sampleSize *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }
}
