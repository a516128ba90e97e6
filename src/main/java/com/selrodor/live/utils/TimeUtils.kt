package com.selrodor.live.utils

import java.util.Calendar
import java.util.Date

object TimeUtils {
    /**
     * The CUE server's clock less this device's, as of the server's last answer.
     */
    @Volatile
    private var serverOffset = 0L

    /**
     * "HH:mm" as a time of today, e.g. "12:30" gives today at 12:30:00.000.
     */
    fun parseTimeOfDay(time: String): Calendar {
        val (hours, minutes) = time.split(":").map { it.trim().toInt() }
        return Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hours)
            set(Calendar.MINUTE, minutes)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
    }

    /**
     * Called with the Date header of each answer of the CUE server.
     */
    fun updateServerTime(serverDate: Date) {
        serverOffset = serverDate.time - System.currentTimeMillis()
    }

    fun currentServerTimeMillis(): Long = System.currentTimeMillis() + serverOffset
}
