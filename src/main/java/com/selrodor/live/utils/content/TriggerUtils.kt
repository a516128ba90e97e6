package com.selrodor.live.utils.content

import android.content.Context
import android.provider.Settings
import com.selrodor.live.model.CUETone
import com.selrodor.live.model.CUETriggerable

object TriggerUtils {

    /**
     * A tone belongs to the service with its id and type.
     */
    fun matchesTone(triggerable: CUETriggerable, tone: CUETone): Boolean {
        return tone.id == triggerable.service.id && tone.type == triggerable.type
    }

    /**
     * How far into the show the tone was heard: the offset of its trigger symbol in the service
     * (0 for a symbol the service lacks) plus the detection latency, in ms.
     */
    @JvmStatic
    fun getTriggerOffset(triggerable: CUETriggerable, trigger: String?, latency: Long): Long {
        val offset = triggerable.service.triggers?.firstOrNull { it.symbol == trigger }?.offset ?: 0L
        return offset + latency
    }

    /**
     * True when the show the tone belongs to has already ended: its start, as heard, plus its
     * length is in the past. A service with no finite length is never late.
     */
    fun isToneLate(triggerable: CUETriggerable, tone: CUETone): Boolean {
        if (!hasFiniteLength(triggerable)) return false
        val showStart = tone.timestamp - getTriggerOffset(triggerable, tone.trigger, tone.detectionLatency)
        return showStart + triggerable.length < System.currentTimeMillis()
    }

    fun hasFiniteLength(triggerable: CUETriggerable): Boolean = triggerable.length != Long.MAX_VALUE

    /**
     * This device's id, or "" when it has none.
     */
    @JvmStatic
    fun getAndroidId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }
}
