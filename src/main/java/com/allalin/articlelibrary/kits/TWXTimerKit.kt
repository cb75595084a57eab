package com.allalin.articlelibrary.kits

import android.os.SystemClock
import com.allalin.articlelibrary.kits.core.TWXLogger

/**
 * Stopwatch for start-up timings in the log: startTimer marks the start, printElapsed logs the time
 * since then.
 */
object TWXTimerKit {
    /**
     * Stays 0 until startTimer runs, so printElapsed before that measures from boot.
     */
    private var startTime = 0L

    fun startTimer() {
        // elapsedRealtime is monotonic, so wall-clock changes do not skew the timing.
        startTime = SystemClock.elapsedRealtime()
    }

    fun printElapsed(label: String) {
        TWXLogger.info("$label: ${SystemClock.elapsedRealtime() - startTime} ms")
    }
}
