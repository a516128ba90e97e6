/*
 * Sends a game score to a server, then polls a leaderboard endpoint until a rank arrives or a time
 * budget runs out, and publishes the outcome through one shared LiveData. Score submission and
 * leaderboard polling both run on a single HandlerThread that startWorker creates and stopWorker
 * tears down, so startWorker must run before submitScore does anything. The submit step makes at
 * most two POSTs and then schedules the leaderboard task, which reschedules itself on the same
 * handler at a fixed interval. User form details go out separately on the disk executor. Every
 * request passes through postJson, which blocks and is only called from those background threads.
 */
package com.selrodor.live.repository

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.annotation.Keep
import androidx.lifecycle.LiveData
import com.selrodor.live.R
import com.selrodor.live.analytics.Analytics
import com.selrodor.live.analytics.AnalyticsEvent
import com.selrodor.live.utils.AppExecutors
import com.selrodor.live.utils.content.HttpConfig
import com.selrodor.live.viewmodel.livedata.ResultLiveData
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.Random

class ScoreRepository(context: Context) {

    companion object {
        /**
         * When true, response bodies are logged; calling body.string() consumes the body, so it
         * happens before close.
         */
        private val DEBUG = false
        private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
    }

    private val appContext = context.applicationContext

    private val submitUrl = context.getString(R.string.cue_trivia_submit_score_url)
    private val leaderboardUrl = context.getString(R.string.cue_trivia_leaderboard_url)
    private val userDetailsUrl = context.getString(R.string.cue_trivia_user_details_url)

    private val gson = Gson()
    /**
     * Adds random jitter to the delay before the first leaderboard request.
     */
    private val random = Random(System.currentTimeMillis())

    /**
     * Stays null until startWorker runs. After stopWorker, retries posted through submitHandler?.
     * are silently dropped and no result is posted.
     */
    private var submitHandler: Handler? = null

    /**
     * Shared by every submission, so observers see the latest result of any call. A null value
     * means the submission failed.
     */
    private val resultLiveData = ResultLiveData<Results>()
    private val formResult = ResultLiveData<Boolean>()

    fun startWorker() {
        // Quitting the previous looper first means a second startWorker call replaces the old
        // thread instead of leaving it running.
        submitHandler?.looper?.quit()
        val thread = HandlerThread("ScoreRepository")
        thread.start()
        submitHandler = Handler(thread.looper)
    }

    fun stopWorker() {
        // Clears pending leaderboard retries before the looper quits.
        submitHandler?.removeCallbacksAndMessages(null)
        submitHandler?.looper?.quit()
        submitHandler = null
    }

    fun submitScore(bundle: SubmitBundle): LiveData<Results> {
        // Without a worker, the LiveData is returned unchanged and nothing is sent.
        val handler = submitHandler ?: return resultLiveData
        handler.post {
            val submitStart = System.currentTimeMillis()
            try {
                val data = bundle.mScoreData
                val config = bundle.mConfig

                val jsonData = gson.toJson(data)
                // Two attempts. If the first POST fails with a status other than 417, attempt
                // drops to 1 and the loop retries. If the second also fails, attempt reaches 0 and
                // null is posted.
                var attempt = 2
                while (attempt > 0) {
                    val response = postJson(submitUrl, jsonData)
                    if (DEBUG) response.body?.let { body ->
                        Log.d("ScoreRepository", "Submit response: " + body.string())
                    }
                    // Only the status is read from here on.
                    response.close()
                    if (response.isSuccessful) break
                    // A 417 status ends the submission at once with the timeout rank and no
                    // winner, without retrying.
                    if (response.code == 417) {
                        resultLiveData.postValue(Results(Rank.timeoutRank(), false))
                        return@post
                    }
                    attempt --
                    if (attempt == 0) {
                        resultLiveData.postValue(null)
                        return@post
                    }
                }

                val spent = System.currentTimeMillis() - submitStart
                // mMaxDelay must be at least 1, since Random.nextInt rejects a bound of zero or
                // less. Example: mRankDelay 5000, spent 1200, jitter 700 gives 4500 ms. A negative
                // result makes Handler run the task at once.
                val delay = config.mRankDelay - spent + random.nextInt(config.mMaxDelay.toInt())
                // The submit start time is passed on, so the timeout budget also covers the time
                // spent on submit attempts.
                handler.postDelayed(createLeaderboardTask(data, config, submitStart), delay)
            } catch (e: IOException) {
                Log.w("ScoreRepository", "Failed to send score", e)
                resultLiveData.postValue(null)
            }
        }
        return resultLiveData
    }

    private fun createLeaderboardTask(
            data: ScoreData, config: SubmitConfig, startTime: Long): Runnable {
        // An object rather than a lambda, so that `this` is the Runnable itself and can be
        // reposted for retries.
        return object : Runnable {
            override fun run() {
                try {
                    val requestData = LeaderboardData(data.mGameId, data.mDeviceId)
                    val jsonData = gson.toJson(requestData)
                    val response = postJson(leaderboardUrl, jsonData)
                    // Only an exact 200 is parsed. Any other status, including other 2xx codes,
                    // falls through to the retry or timeout branch.
                    if (response.isSuccessful && response.code == 200) {
                        val jsonRank = response.body!!.string()
                        if (DEBUG && response.body != null) {
                            Log.d("ScoreRepository", "Leaderboard response: $jsonRank")
                        }
                        val rankResponse = gson.fromJson(jsonRank, Rank::class.java)
                        // Example: rank 3 with mWinners 10 is a winner; rank 11 is not.
                        val isWinner = rankResponse.rank <= config.mWinners
                        if (DEBUG) Log.d("ScoreRepository", "Winner: $isWinner")
                        resultLiveData.postValue(Results(rankResponse, isWinner))
                    } else {
                        response.close()
                        val spent = System.currentTimeMillis() - startTime
                        // Example: with mTimeout 30000, a failed response 31000 ms after
                        // submission posts the timeout rank. At 20000 ms it retries after
                        // mRankRetry instead.
                        if (spent > config.mTimeout) {
                            if (DEBUG)  Log.d("ScoreRepository", "Leaderboard request timeout: " + response.code)
                            // Analytics are sent only for the "trivia" type, and the demo flag
                            // picks the event key.
                            if (config.mType == "trivia") {
                                val key = if (config.mIsDemo) "trivia_timeout_demo" else "trivia_timeout"
                                val builder = AnalyticsEvent.AnalyticsEventBuilder(key)
                                builder.param("service", data.mGameId.toString())
                                Analytics.track(appContext, builder.build())
                            }
                            resultLiveData.postValue(Results(Rank.timeoutRank(), false))
                        } else {
                            if (DEBUG) Log.d("ScoreRepository", "Leaderboard request failed: " + response.code)
                            submitHandler?.postDelayed(this, config.mRankRetry)
                        }
                    }
                } catch (e: IOException) {
                    Log.w("ScoreRepository", "Failed to send score", e)
                    // An I/O error is retried within the same budget as a failed response.
                    if (System.currentTimeMillis() - startTime > config.mTimeout) {
                        resultLiveData.postValue(Results(Rank.timeoutRank(), false))
                    } else {
                        submitHandler?.postDelayed(this, config.mRankRetry)
                    }
                }
            }
        }
    }

    /**
     * Posts true or false for HTTP success and null on an I/O error. The result goes to
     * formResult, which every call shares.
     */
    fun submitFormData(formData: FormData): LiveData<Boolean> {
        AppExecutors.getInstance().diskIO().execute {
            try {
                val jsonData = gson.toJson(formData)
                val response = postJson(userDetailsUrl, jsonData)
                response.close()
                if (DEBUG)  Log.d("ScoreRepository", "Submit user info: " + response.isSuccessful)
                formResult.postValue(response.isSuccessful)
            } catch (e: IOException) {
                Log.w("ScoreRepository", "Failed to send user data", e)
                formResult.postValue(null)
            }
        }
        return formResult
    }

    /**
     * Builds a new client for each call with a 30-second timeout and executes it synchronously. It
     * throws IOException on network failure, and callers must close the returned Response.
     */
    private fun postJson(url: String, data: String): Response {

        // OkHttp Client
        val timeout = 30000L
        val httpClient = HttpConfig.createHttpClient(timeout)

        // Request Builder
        val builder = Request.Builder()
        builder.post(data.toRequestBody(JSON_TYPE))
        builder.url(url)

        // Request execution
        return httpClient.newCall(builder.build()).execute()
    }

    /**
     * Equality compares both fields, and the hash combines them with the usual multiplier of 31.
     */
    class SubmitBundle(
            val mConfig: SubmitConfig,
            val mScoreData: ScoreData
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SubmitBundle) return false

            if (mConfig != other.mConfig) return false
            if (mScoreData != other.mScoreData) return false
            return true
        }

        override fun hashCode(): Int {
            var result = mConfig.hashCode()
            result = 31 * result + mScoreData.hashCode()
            return result
        }

        override fun toString(): String {
            return "SubmitBundle(mConfig=$mConfig, mScoreData=$mScoreData)"
        }
    }

    /**
     * All durations are in milliseconds, because they are mixed with System.currentTimeMillis
     * differences and Handler delays.
     */
    @Keep
    data class SubmitConfig(
        val mIsDemo: Boolean,
        val mType: String,
        val mWinners: Int,
        val mRankDelay: Long,
        val mRankRetry: Long,
        val mMaxDelay: Long,
        val mTimeout: Long
    )

    /**
     * Serialized as-is for the submit body. Gson also writes the private fields under their
     * SerializedName keys.
     */
    @Keep
    data class ScoreData(
        @SerializedName("serviceId") val mGameId: Int,
        @SerializedName("deviceId") val mDeviceId: String,
        @SerializedName("score") private val mScore: Int,
        @SerializedName("triviaGameLastModified") private val mLastModified: Long
    )

    /**
     * Carries only the game and device IDs that the leaderboard request sends.
     */
    @Keep
    private data class LeaderboardData(
        @SerializedName("serviceId") private val mGameId: Int,
        @SerializedName("deviceId") private val mDeviceId: String
    )

    @Keep
    data class Rank(
        @SerializedName("rank") val rank: Int,
        @SerializedName("of") val of: Int
    ) {
        companion object {
            /**
             * A timeout is marked with Int.MIN_VALUE and of = 0. Results built from it always set
             * isWinner to false explicitly.
             */
            private const val TIMEOUT_RANK = Int.MIN_VALUE
            fun timeoutRank(): Rank {
                return Rank(TIMEOUT_RANK, 0)
            }
        }
    }

    /**
     * Compares by value, since Rank is a data class.
     */
    class Results(
            val rank: Rank,
            val isWinner: Boolean
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Results) return false
            if (rank != other.rank) return false
            if (isWinner != other.isWinner) return false
            return true
        }

        override fun hashCode(): Int {
            var result = rank.hashCode()
            result = 31 * result + if (isWinner) 1 else 0
            return result
        }

        override fun toString(): String {
            return "Results(rank=$rank, isWinner=$isWinner)"
        }
    }

    /**
     * Request body for the user-details endpoint. fullname is sent as "name" and gameId as
     * "serviceId".
     */
    @Keep
    class FormData(
        @SerializedName("name") val fullname: String,
        @SerializedName("email") val email: String,
        @SerializedName("phone") val phone: String,
        @SerializedName("deviceId") val deviceId: String,
        @SerializedName("serviceId") val gameId: Int
    )

}
