/*
 * Sorts resource URLs into images and audio by their file ending, and either maps them to
 * resources packaged with the app or fetches them from the network. A URL counts as packaged when
 * it contains the bundle filename string; prefetch and getDrawable both check this before anything
 * else. prefetch sends audio to a background download into the path from getCachePath, and sends
 * images to a Fresco disk-cache prefetch that blocks the calling thread. getDrawable turns a
 * packaged URL into a drawable through getResourceId. Any other URL goes to loadDrawable, which
 * decodes the image with Fresco and passes the result to the callback.
 */
package com.selrodor.live.utils.content

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.selrodor.live.R
import com.selrodor.live.analytics.Analytics
import com.selrodor.live.utils.MediaDownloader
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.datasource.DataSubscriber
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import java.io.File
import java.util.Locale
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ResourceUtils {
    /**
     * Every Log call here is guarded by this flag, so logging stays off unless it is changed to
     * true.
     */
    private val DEBUG = false

    private fun getBundleFilename(context: Context): String {
        return context.getString(R.string.cue_bundle_filename)
    }

    //region Detect File Type

    private fun isImageFile(filename: String?): Boolean {
        // A null name is never an image; "Photo.JPG" matches because its last four characters
        // lower-case to ".jpg".
        return if (filename == null) false else filename endsWithAny arrayOf("gif", "png", "jpg", "jpeg")
    }

    private fun isAudioFile(filename: String?): Boolean {
        return if (filename == null) false else filename endsWithAny arrayOf("wav", "mp3")
    }

    // Only the last four characters, lower-cased, are compared with the extensions
    private infix fun String.endsWithAny(elements: Array<String>): Boolean {
        // Names of three or fewer characters never match, so "png" on its own is not an image
        // file.
        if (this.length > 3) {
            val ending = this.substring(this.length - 4).lowercase(Locale.ROOT)
            for (extension in elements) {
                if (ending.endsWith(extension)) {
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
        val requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
        // These resize options match the ones in loadDrawable.
        requestBuilder.setResizeOptions(ResizeOptions(1920, 1920))
        val request = requestBuilder.build()
        // The latch has a single count, which any one terminal callback of the subscriber
        // releases.
        val latch = CountDownLatch(1)
        val imagePipeline = Fresco.getImagePipeline()

        // This blocks the calling thread until onCancellation, onFailure or onNewResult on the subscriber counts the latch down.
        // Both branches return true, even when the fetch ends in onCancellation or onFailure; an
        // interrupt returns false.
        return if (imagePipeline.isInDiskCacheSync(request)) {
            if (DEBUG) Log.i("CUEResourcesUtils", "Image cache already exists: $imageUrl")
            true
        } else {
            val dataSource = imagePipeline.prefetchToDiskCache(request, null)
            // CallerThreadExecutor runs the subscriber on the thread that delivers the result, so
            // the callbacks do not need the thread blocked below.
            dataSource.subscribe(ImagePrefetchSubscriber(imageUrl, latch), CallerThreadExecutor.getInstance())
            try {
                // An interrupt ends the wait; its status is kept for the caller.
                latch.await()
            } catch (ex: InterruptedException) {
                Thread.currentThread().interrupt()
                return false
            }
            true
        }
    }

    /**
     * Each terminal callback closes the data source before counting down, so the waiting thread
     * resumes only after the close.
     */
    private class ImagePrefetchSubscriber internal constructor(private val url: String, private val latch: CountDownLatch) :
        DataSubscriber<Void> {

        /**
         * Only onCancellation, onFailure and onNewResult release the latch, so onProgressUpdate must not count down.
         */
        override fun onProgressUpdate(dataSource: DataSource<Void>) {}
        override fun onCancellation(dataSource: DataSource<Void>) {
            if (DEBUG) Log.w("CUEResourcesUtils", "Image cache canceled: $url")
            dataSource.close()
            latch.countDown()
        }
        override fun onFailure(dataSource: DataSource<Void>) {
            if (DEBUG) Log.w("CUEResourcesUtils", "Image cache failed: $url")
            dataSource.close()
            latch.countDown()
        }
        override fun onNewResult(dataSource: DataSource<Void>) {
            if (DEBUG) Log.i("CUEResourcesUtils", "Image cache success: $url")
            dataSource.close()
            latch.countDown()
        }
    }

    /**
     * Returns true at once, before the download has run, and the outcome of
     * MediaDownloader.download is never checked. Each call starts a new scope on the IO dispatcher
     * that no lifecycle owns.
     */
    private fun prefetchMedia(context: Context, url: String): Boolean {
        CoroutineScope(Dispatchers.IO).launch {
            // The target comes from getCachePath, so callers can find the file later from the same
            // URL.
            val cachedFile = File(getCachePath(context, url))
            @Suppress("BlockingMethodInNonBlockingContext")
            MediaDownloader.download(url, cachedFile)
        }
        return true
    }

    @JvmStatic
    fun prefetch(context: Context, url: String): Boolean
    {
        // Stays false for an empty URL, a packaged URL or an unknown type; only the two fetch
        // paths can set it.
        var success = false

        if (url.isEmpty()) return success
        if (isInBundle(context, url)) return success

        if (DEBUG) Log.d("CUEResourcesUtils", "Pre-fetch.. $url")

        if (isAudioFile(url)) {
            success = prefetchMedia(context, url)
        } else if (isImageFile(url)) {
            success = prefetchImage(url)
        } else {
            val errorMessage = "Unknown resource type: $url"
            if (DEBUG) Log.w("CUEResourcesUtils", errorMessage)
            // An unknown type is reported to Analytics whether or not DEBUG is set.
            Analytics.reportError(context, errorMessage)
        }

        return success
    }

    //endregion Prefetch

    /**
     * Where prefetchMedia keeps the file of url: under the app's cache folder, named by the url.
     */
    @JvmStatic
    fun getCachePath(context: Context, url: String): String {
        return File(File(context.cacheDir, "cue-media"), Uri.encode(url)).path
    }

    @JvmStatic
    fun getResourceId(context: Context, url: String) : Int {
        if (TextUtils.isEmpty(url)) return 0
        val filenamePrefix = getBundleFilename(context)
        if (!url.contains(filenamePrefix)) return 0
        // The contains check above ensures indexOf finds a match here, so the index is never -1.
        val filenameIndexStart = url.indexOf(filenamePrefix, 0, false) + filenamePrefix.length
        val filename = url.substring(filenameIndexStart)
        if (filename.isEmpty()) return 0
        val resourceType: String
        // The type is judged from the whole URL, not from the extracted filename.
        if (isImageFile(url)) {
            resourceType = "drawable"
        } else if (isAudioFile(url)) {
            resourceType = "raw"
        } else {
            Analytics.reportError(context, "Unknown resource type: $url")
            return 0
        }
        // Text with no '.' makes indexOf return -1, and substring(0, -1) then throws. "a.b.png" is
        // cut to "a".
        val fileNoExtPosition = filename.indexOf('.', 0, false)
        var fileNoExt = filename.substring(0, fileNoExtPosition)
        fileNoExt = fileNoExt.lowercase(Locale.ROOT)
        fileNoExt = fileNoExt.replace("-", "")
        // getIdentifier returns 0 when no resource of that name and type exists.
        return context.resources.getIdentifier(fileNoExt, resourceType, context.packageName)
    }

    @JvmStatic
    fun isInBundle(context: Context, url: String?): Boolean {
        // A null URL is never treated as packaged.
        return url?.contains(getBundleFilename(context)) ?: false
    }

    @JvmStatic
    fun getResourceType(url: String): String {
        // Uses the same resource type names that getResourceId passes to getIdentifier.
        return when {
            isImageFile(url) -> { "drawable" }
            isAudioFile(url) -> { "raw" }
            else -> { "unknown" }
        }
    }

    @JvmStatic
    fun getDrawable(context:Context, url: String, callback: (drawable: Drawable?) -> Unit) {
        return if (isInBundle(context, url)) {
            // Bundled images reach the callback synchronously, null when no such resource exists.
            // All others arrive later through the data source.
            callback(getResourceId(context, url).takeIf { it != 0 }?.let { context.resources.getDrawable(it) })
        } else {
            loadDrawable(context, url, callback)
        }
    }

    /**
     * Keeps the data source it is subscribed to, so onNewResultImpl can check isFinished and close
     * it.
     */
    private class BitmapPrefetchCallback(val dataSource: DataSource<CloseableReference<CloseableImage>>, val callback: (drawable: Drawable?) -> Unit, val context: Context): BaseBitmapDataSubscriber() {
        override fun onNewResultImpl(bitmap: Bitmap?) {
            // Only the final result reaches the callback, null when it has no bitmap.
            if(dataSource.isFinished()) {
                callback(bitmap?.let { BitmapDrawable(context.resources, it) })
                dataSource.close()
            }
        }

        override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
            // onFailureImpl reports null so the caller always gets an answer on this path.
            callback(null)
            dataSource.close()
        }
    }

    private fun loadDrawable(context:Context, imageUrl: String, callback: (drawable: Drawable?) -> Unit)
    {
        val requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
        requestBuilder.setResizeOptions(ResizeOptions(1920, 1920))
        val request = requestBuilder.build()
        // fetchDecodedImage gives decoded bitmaps, unlike the disk-only prefetch in prefetchImage.
        // Nothing waits here, so the call returns before the callback runs.
        val dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, null)
        dataSource.subscribe(BitmapPrefetchCallback(dataSource, callback, context), CallerThreadExecutor.getInstance())
    }
}
