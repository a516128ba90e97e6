/*
 * A lightshow flash entry read from JSON by Gson. Raw fields that need converting stay private,
 * and computed properties expose them in usable form: seconds become milliseconds, the three
 * probabilities are packed into one array, a single section becomes a set, and color strings are
 * parsed to ints once and cached.
 */
package com.selrodor.live.model.lightshow

import android.graphics.Color
import com.google.gson.annotations.SerializedName

data class Flash(
        @SerializedName("type") val type: Short = -1,
        @SerializedName("time") val startTime: Long = 0L,
        @SerializedName("duration") private val durationSec: Float = 0f,
        @SerializedName("url") val url: String? = null,
        @SerializedName("extension") val extension: Int? = null,
        @SerializedName("percentage") val percentage: Float? = 0f,
        @SerializedName("primaryProb") private val primaryProb: Float = 0f,
        @SerializedName("secondaryProb") private val secondaryProb: Float = 0f,
        @SerializedName("tertiaryProb") private val tertiaryProb: Float = 0f,
        @SerializedName("intensity") val intensity: Float = 0f,
        @SerializedName("volume") val volume: Float = 0f,
        @SerializedName("section") val section: String? = null,
        @SerializedName("sectionList") private val sectionsSrc: Set<String>? = null,
        @SerializedName("colors") private val colorsString: Array<String>? = null
) {
    /**
     * Filled by the colors getter on first use. It is declared in the body, so equals, hashCode
     * and copy ignore it.
     */
    private var parsedColors: IntArray? = null

    /**
     * Truncates toward zero. For example, 1.25 s gives 1250 ms and 0.0004 s gives 0.
     */
    val duration: Long
        get() = (durationSec * 1000).toLong()

    val probabilities: FloatArray
        get() = floatArrayOf(primaryProb, secondaryProb, tertiaryProb)

    /**
     * sectionList wins whenever it is present, even if empty. Otherwise a non-null section gives a
     * one-element set, and neither gives an empty set.
     */
    val sections: Set<String>
        get() = if (sectionsSrc != null) sectionsSrc else section?.let { setOf(it) } ?: setOf()

    val colors: IntArray?
        get() {
            colorsString ?: return null
            // Parses once. Later calls return the same array instance. If Color.parseColor throws,
            // the cache stays null, so the next call parses again.
            if (parsedColors == null) {
                parsedColors = IntArray(colorsString.size).apply {
                    for (i in colorsString.indices) {
                        set(i, Color.parseColor(colorsString[i]))
                    }
                }
            }
            return parsedColors
        }
}
