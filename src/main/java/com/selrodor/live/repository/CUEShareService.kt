/*
 * Uploads one photo described by a job's extras. onStartJob moves the work to the network
 * executor. sendPhoto validates the extras and calls uploadPhoto, which encodes the data, wraps it
 * in a JSON body and POSTs it synchronously. sendPhoto then ends the job or calls scheduleRetry,
 * which queues a copy of the extras with a bumped try counter. With a starting counter of 0, at
 * most three attempts run. onCreate initialises AppExecutors before onStartJob uses it.
 */
package com.selrodor.live.repository

import android.os.Bundle
import android.util.Log
import com.selrodor.live.utils.AppExecutors
import com.selrodor.live.utils.PhotoEncoder
import com.selrodor.live.utils.content.HttpConfig
import com.selrodor.live.utils.content.ShareJobScheduler
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.util.UUID
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class CUEShareService : JobService() {
    companion object {
        private const val LOGGING_ENABLED = false
        private const val TAG = "CUEShareService"

        private fun sendPhoto(job: JobParameters, service: CUEShareService) {
            // Missing extras or any missing string argument ends the job with no retry. Only the
            // try count has a default, 0.
            val bundle = job.extras ?: return service.jobFinished(job, false)
            val tryCount = bundle.getInt("arg:try", 0)
            val serviceId = bundle.getString("arg:serviceId") ?: return service.jobFinished(job, false)
            val url = bundle.getString("arg:url") ?: return service.jobFinished(job, false)
            val data = bundle.getString("arg:data") ?: return service.jobFinished(job, false)
            val photoType = bundle.getString("arg:mime") ?: return service.jobFinished(job, false)

            try {
                if (LOGGING_ENABLED) Log.i(TAG, "Attempt to send a photo #$tryCount")

                val response = service.uploadPhoto(serviceId, url, photoType, data)
                // A null response means PhotoEncoder.encode returned null. This is treated as
                // final and is not retried.
                if (response == null) {
                    service.jobFinished(job, false)
                    return
                }
                // Only the status is read, so the body is released at once.
                response.close()

                // Only status 200 counts as success. A 204 passes isSuccessful but still falls
                // through to the retry path.
                if (response.isSuccessful && response.code == 200) {
                    if (LOGGING_ENABLED) Log.i(TAG, "Photo has been successfully sent to video board")
                    service.jobFinished(job, false)
                    return
                }

                // tryCount 0 or 1 retries. tryCount 2 gives up, ending the third attempt.
                if (tryCount + 1 < 3) {
                    if (LOGGING_ENABLED) Log.i(TAG, "Sending photo failed. Retry $tryCount: ${response.message}")
                    service.scheduleRetry(job, tryCount)
                    return
                }

                if (LOGGING_ENABLED) Log.i(TAG, "Sending photo failed. Skip: ${response.message}")
                service.jobFinished(job, false)
            } catch (e: Exception) {
                if (LOGGING_ENABLED) Log.i(TAG, "Sending photo failed. Retry $tryCount", e)

                // Any exception, including network errors and encoding failures, goes to
                // scheduleRetry. That method applies the same three-attempt limit and always
                // finishes this job.
                service.scheduleRetry(job, tryCount)
            }
        }
    }

    private val gson = Gson()

    override fun onCreate() {
        super.onCreate()
        AppExecutors.init()
    }

    override fun onStartJob(job: JobParameters): Boolean {
        // The upload runs on the network executor, off the thread that calls onStartJob. True keeps
        // the job open until sendPhoto calls jobFinished.
        AppExecutors.getInstance().networkIO().execute { sendPhoto(job, this) }
        return true
    }

    /**
     * False means a stopped job is not rescheduled. An upload already running on the executor
     * keeps going.
     */
    override fun onStopJob(job: JobParameters): Boolean {
        return false
    }

    /**
     * Schedules a new job under the same tag, with a copy of the extras and the incremented
     * counter, and ends this one.
     */
    private fun scheduleRetry(job: JobParameters, tryCount: Int) {
        val retry = tryCount + 1
        if (retry < 3) {
            // The copy carries every argument, so the new job resends the same photo.
            val bundle = Bundle(job.extras)
            bundle.putInt("arg:try", retry)
            ShareJobScheduler.scheduleJob(this, job.tag, bundle, 5)
        }
        jobFinished(job, false)
    }

    private fun uploadPhoto(serviceId: String, url: String, photoType: String, photoData: String): Response? {
        val bytesData = PhotoEncoder.encode(photoData) ?: return null
        // Takes the first 15 of the 32 hex characters. A new value is made on each attempt, so
        // retries send different device ids.
        val deviceId = UUID.randomUUID().toString().replace("-", "", false).substring(0, 15)
        val body = PhotoBody(serviceId, deviceId, bytesData, photoType)

        val request = Request.Builder()
                .post(RequestBody.create(HttpConfig.getJsonMediaType(), gson.toJson(body)))
                .url(url)
                .build()

        val client = HttpConfig.createHttpClient(2 * 60 * 1000L)
        // execute() blocks until the response arrives, which is why sendPhoto runs on networkIO.
        return client.newCall(request).execute()
    }

    /**
     * The hyphenated JSON keys come from SerializedName. photo holds the string returned by
     * PhotoEncoder.encode.
     */
    private data class PhotoBody(
            @SerializedName("service-id") val serviceId: String,
            @SerializedName("device-id") val deviceId: String,
            @SerializedName("photo-bytes") val photo: String,
            @SerializedName("photo-type") val photoType: String
    )
}
