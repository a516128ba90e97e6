package com.selrodor.live.utils.content

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.selrodor.live.CueStrings
import com.selrodor.live.analytics.Analytics
import com.selrodor.live.utils.MediaDownloader
import java.io.File
import java.util.Locale
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ResourceUtils {
    private val DEBUG = false

    /**
     * The resource name is read from strings each call, so every bundle check uses the same text
     * as getResourceId.
     */
    private fun getBundleFilename(context: Context): String {
        return context.getString(CueStrings.cue_bundle_filename)
    }

    //region Detect File Type

    private fun isImageFile(filename: String?): Boolean {
        return if (filename == null) false else filename endsWithAny arrayOf("gif", "png", "jpg", "jpeg")
    }

    private fun isAudioFile(filename: String?): Boolean {
        return if (filename == null) false else filename endsWithAny arrayOf("wav", "mp3")
    }

    // Only the last four characters, lower-cased, are compared with the extensions
    private infix fun String.endsWithAny(elements: Array<String>): Boolean {
        // Names of three characters or fewer never match. Example: "a.JPEG" gives "jpeg", which
        // matches; "x.png?v=2" gives "?v=2", which does not.
        if (this.length > 3) {
            val boundary = this.substring(this.length - 4).lowercase(Locale.ROOT)
            for (binary in elements) {
                if (boundary.endsWith(binary)) {
                    return true
                }
            }
        }

        return false
    }

    //endregion

    //region Prefetch

    private fun prefetchImage(imageUrl: String): Boolean
    {
        // This uses the same 1920 by 1920 request as loadDrawable.
        val requestBuilder = com.facebook.p0.m.b_2.b(Uri.parse(imageUrl))
        requestBuilder.a(com.facebook.p0.d.e_2(1920, 1920))
        val request = requestBuilder.a()
        val latch = CountDownLatch(1)
        val imagePipeline = com.facebook.m0.b.a.c_2.a()

        // This blocks the calling thread until a, b or c on the subscriber counts the latch down.
        // Both branches return true, even when the fetch ends in a or b.
        return if (imagePipeline.a(request)) {
            if (DEBUG) Log.i("CUEResourcesUtils", "Image cache already exists: $imageUrl")
            true
        } else {
            val dataSource = imagePipeline.b(request, null)
            dataSource.a(ImagePrefetchSubscriber(imageUrl, latch), com.facebook.common.g.a.a())
            try {
                // An interrupt ends the wait, and the method still reports success.
                latch.await()
            } catch (ex: InterruptedException) {
            }
            true
        }
    }

    private class ImagePrefetchSubscriber internal constructor(private val url: String, private val latch: CountDownLatch) :
        com.facebook.j0.e_2<Void> {

        /**
         * Only a, b and c release the latch, so d must not count down.
         */
        override fun d(dataSource: com.facebook.j0.c_2<Void>) {}
        override fun a(dataSource: com.facebook.j0.c_2<Void>) {
            if (DEBUG) Log.w("CUEResourcesUtils", "Image cache canceled: $url")
            latch.countDown()
        }
        override fun b(dataSource: com.facebook.j0.c_2<Void>) {
            if (DEBUG) Log.w("CUEResourcesUtils", "Image cache failed: $url")
            latch.countDown()
        }
        override fun c(dataSource: com.facebook.j0.c_2<Void>) {
            if (DEBUG) Log.i("CUEResourcesUtils", "Image cache success: $url")
            // Only c closes the data source before releasing the waiting thread.
            dataSource.close()
            latch.countDown()
        }
    }

    private fun prefetchMedia(context: Context, url: String): Boolean {
        // The scope is not tied to any lifecycle, and true is returned before the download
        // finishes.
        CoroutineScope(Dispatchers.IO).launch {
            val cachedFile = File(getCachePath(context, url))
            @Suppress("BlockingMethodInNonBlockingContext")
            MediaDownloader.download(url, cachedFile)
        }
        return true
    }

    @JvmStatic
    fun prefetch(context: Context, url: String): Boolean
    {
        var success = false

        // Empty and bundled URLs report false, since nothing is fetched for them.
        if (url.isEmpty()) return success
        if (isInBundle(context, url)) return success

        if (DEBUG) Log.d("CUEResourcesUtils", "Pre-fetch.. $url")

        // Audio is checked before image, so a name matching both is treated as audio.
        if (isAudioFile(url)) {
            success = prefetchMedia(context, url)
        } else if (isImageFile(url)) {
            success = prefetchImage(url)
        } else {
            val errorMessage = "Unknown resource type: $url"
            if (DEBUG) Log.w("CUEResourcesUtils", errorMessage)
            Analytics.logError(context, errorMessage)
        }

        return success
    }

    //endregion Prefetch

    @JvmStatic
    fun getResourceId(context: Context, url: String) : Int {
        if (TextUtils.isEmpty(url)) return 0
        val filenamePrefix = getBundleFilename(context)
        if (!url.contains(filenamePrefix)) return 0
        // The first match is used, case-sensitive. The name is the text after it, up to its first
        // '.', lower-cased, with hyphens removed. "My-Icon.png" becomes "myicon".
        val filenameIndexStart = url.indexOf(filenamePrefix, 0, false) + filenamePrefix.length
        val filename = url.substring(filenameIndexStart)
        if (filename.isEmpty()) return 0
        val resourceType: String
        // The type is taken from the whole URL, not from the extracted filename.
        if (isImageFile(url)) {
            resourceType = "drawable"
        } else if (isAudioFile(url)) {
            resourceType = "raw"
        } else {
            Analytics.logError(context, "Unknown resource type: $url")
            return 0
        }
        val fileNoExtPosition = filename.indexOf('.', 0, false)
        var fileNoExt = filename.substring(0, fileNoExtPosition)
        fileNoExt = fileNoExt.lowercase(Locale.ROOT)
        fileNoExt = fileNoExt.replace("-", "")
        // getIdentifier returns 0 when no such resource exists, which matches the other failure
        // returns.
        return context.resources.getIdentifier(fileNoExt, resourceType, context.packageName)
    }

    @JvmStatic
    fun isInBundle(context: Context, url: String?): Boolean {
        return url?.contains(getBundleFilename(context)) ?: false
    }

    @JvmStatic
    fun getResourceType(url: String): String {
        return when {
            isImageFile(url) -> { "drawable" }
            isAudioFile(url) -> { "raw" }
            else -> { "unknown" }
        }
    }

    @JvmStatic
    fun getDrawable(context:Context, url: String, callback: (drawable: Drawable?) -> Unit) {
        return if (isInBundle(context, url)) {
            // Bundled images reach the callback synchronously. All others arrive later through the
            // data source.
            callback(context.resources.getDrawable(getResourceId(context, url)))
        } else {
            loadDrawable(context, url, callback)
        }
    }

    private class BitmapPrefetchCallback(val dataSource: com.facebook.j0.c_2<com.facebook.common.m.a<com.facebook.p0.j.c_2>>, val callback: (drawable: Drawable?) -> Unit, val context: Context): com.facebook.p0.f.b_2() {
        override fun a(bitmap: Bitmap?) {
            // When b() is false or the bitmap is null, this method never calls the callback.
            if(dataSource.b() && bitmap != null) {
                callback(BitmapDrawable(context.resources, bitmap))
                dataSource.close()
            }
        }

        override fun e(dataSource: com.facebook.j0.c_2<com.facebook.common.m.a<com.facebook.p0.j.c_2>>) {
            // e reports null so the caller always gets an answer on this path.
            callback(null)
            dataSource.close()
        }
    }

    private fun loadDrawable(context:Context, imageUrl: String, callback: (drawable: Drawable?) -> Unit)
    {
        val requestBuilder = com.facebook.p0.m.b_2.b(Uri.parse(imageUrl))
        requestBuilder.a(com.facebook.p0.d.e_2(1920, 1920))
        val request = requestBuilder.a()
        val dataSource = com.facebook.m0.b.a.c_2.a().a(request, null)
        dataSource.a(BitmapPrefetchCallback(dataSource, callback, context), com.facebook.common.g.a.a())
    }
}
