/*
 * Produces the theme color, instruction pages and FAQ entries for the cue screens by combining
 * optional remote data with defaults read from string and typed-array resources. Default lists are
 * built from parallel resource arrays, and each entry is formatted with the app name. The merge
 * methods let remote fields override defaults entry by entry, then pass the text through
 * applyAppName so placeholders in remote text get the app name too. Resources are read again on
 * every call and nothing is cached.
 */
package com.selrodor.live.utils.content

import android.content.Context
import com.selrodor.live.R
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.CUEFaq
import com.selrodor.live.model.CUEInstruction

object CueContentBuilder {
    @JvmStatic
    fun getThemeColor(context: Context, cueData: CUEData?): Int {
        // Falls back to the resource color both when no data is passed and when the data carries
        // no client color.
        return if (cueData == null) {
            context.resources.getColor(R.color.cue_primary_color)
        } else cueData.clientThemeColor
                ?: context.resources.getColor(R.color.cue_primary_color)
    }

    private fun buildDefaultInstructions(context: Context): Array<CUEInstruction> {
        val res = context.resources
        val appName = res.getString(R.string.cue_app_name)
        val titles = res.getStringArray(R.array.cue_instructions_titles)
        val subtitles = res.getStringArray(R.array.cue_instructions_subtitles)
        val instructionArray = res.obtainTypedArray(R.array.cue_instructions_images)

        // The three arrays are read by the same index, so a length mismatch throws rather than
        // pairing a title with the wrong subtitle or image.
        if (titles.size != subtitles.size || instructionArray.length() != titles.size) {
            throw IllegalStateException("Instructions titles number doesn't match subtitles number")
        }

        val instructions: MutableList<CUEInstruction> = ArrayList()

        for (i in titles.indices) {
            // Each entry is a format string that gets the app name as its only argument, so a
            // title such as "Open %s" gets the name inserted.
            val title = String.format(titles[i], appName)
            val subtitle = String.format(subtitles[i], appName)
            // An entry that is not a resource reference yields 0, which is the same value
            // mergeInstructions treats as no image.
            val instruction = CUEInstruction(
                    title, subtitle, instructionArray
                    .getResourceId(i, 0)
            )
            instructions.add(instruction)
        }
        // The TypedArray must be recycled once its ids are copied out, and it must not be read
        // after this line.
        instructionArray.recycle()
        return instructions.toTypedArray()
    }

    /**
     * The output length follows the defaults, and remoteInstructions is indexed by the same
     * positions, so it needs at least that many entries. For each entry a non-null remote title or
     * subtitle replaces the default, and a remote image of 0 keeps the default image; for example,
     * remote (null, "Tap %s", 0) over default (A, B, img) gives (A, "Tap " plus the app name,
     * img).
     */
    fun mergeInstructions(context: Context, remoteInstructions: Array<CUEInstruction>): Array<CUEInstruction> {
        val defaultInstructions = buildDefaultInstructions(context)
        val res = context.resources
        val appName = res.getString(R.string.cue_app_name)
        val templates = res.getStringArray(R.array.cue_app_name_templates)
        val instructions: MutableList<CUEInstruction> = ArrayList()
        for (i in defaultInstructions.indices) {
            val title = applyAppName(
                    remoteInstructions[i].title ?: defaultInstructions[i].title,
                    appName, templates
            )
            val subtitle = applyAppName(
                    remoteInstructions[i]
                            .subtitle ?: defaultInstructions[i].subtitle, appName, templates
            )
            val instruction =
                    CUEInstruction(
                            title,
                            subtitle,
                            remoteInstructions[i].image.takeIf { it != 0 } ?: defaultInstructions[i].image
                    )
            instructions.add(instruction)
        }
        return instructions.toTypedArray()
    }

    @JvmStatic
    fun mergeFaqs(context: Context, liveFaqs: Array<CUEFaq>?): Array<CUEFaq> {
        // Only a null list falls back to the defaults; an empty remote array yields no FAQs.
        // Default entries are already formatted and go through applyAppName a second time.
        val faqs = liveFaqs ?: buildDefaultFaqs(context)
        val merged = arrayOfNulls<CUEFaq>(faqs.size)
        val res = context.resources
        val appName = res.getString(R.string.cue_app_name)
        val templates = res.getStringArray(R.array.cue_app_name_templates)
        for (i in faqs.indices) {
            merged[i] = CUEFaq(
                    applyAppName(faqs[i].title, appName, templates), applyAppName(
                    faqs[i]
                            .body, appName, templates
            )
            )
        }
        // The loop fills every slot, so this only changes the element type and does not throw.
        return merged.requireNoNulls()
    }

    private fun buildDefaultFaqs(context: Context): Array<CUEFaq> {
        val res = context.resources
        val appName = res.getString(R.string.cue_app_name)
        val titles = res.getStringArray(R.array.cue_help_titles)
        val answers = res.getStringArray(R.array.cue_help_bodies)
        if (titles.size != answers.size) {
            throw IllegalStateException("FAQ titles number doesn't match answers number")
        }

        val faq: MutableList<CUEFaq> = ArrayList()

        for (i in titles.indices) {
            val title = String.format(titles[i], appName)
            val subtitle = String.format(answers[i], appName)
            val instruction = CUEFaq(title, subtitle)
            faq.add(instruction)
        }
        return faq.toTypedArray()
    }

    // Replaces every template with the app name, then formats the text with it.
    private fun applyAppName(text: String?, appName: String, pattern: Array<String>): String? {
        // Null titles or subtitles pass through unchanged, so a field missing from both remote and
        // default data stays null.
        if (text == null) {
            return null
        }
        var value: String = text
        for (key in pattern) {
            value = value.replace(key, appName)
        }
        // Any '%' left in the text is read as a format directive, so a literal percent sign must
        // be written as "%%".
        return String.format(value, appName)
    }

}
