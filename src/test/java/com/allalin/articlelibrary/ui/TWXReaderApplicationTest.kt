/*
 * Checks two behaviours of TWXReaderApplication under Robolectric: startup counts launches and
 * leaves the logger writing, and the activity transition timer reports a move to the background
 * only when it runs out. The timer test drives the main looper's clock, so the order of start,
 * stop and idle decides the outcome.
 */
package com.allalin.articlelibrary.ui

import android.os.Looper
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TWXReaderApplicationTest {

    private val app get() = RuntimeEnvironment.getApplication() as TWXReaderApplication

    @Test
    fun startupTasksWriteTheLogAndCountLaunches() {
        // Robolectric has already created the application once before the test body runs, so one
        // launch is expected to be counted.
        assertEquals(1, TWXDeviceKit.getLaunchCount(app))
        TWXLogger.info("reader started")
        assertTrue(TWXLogger.getLogText().contains("INFO  | reader started"))

        // Running onCreate again repeats the startup tasks, which adds a second launch.
        app.onCreate()
        assertEquals(2, TWXDeviceKit.getLaunchCount(app))
    }

    @Test
    fun backgroundOnlyWhenNoActivityResumesInTime() {
        var backgrounded = 0
        val callback = object : TWXCallback {
            override fun callback() {
                backgrounded++
            }
        }
        app.startActivityTransitionTimer(callback)
        // The timer is stopped before the looper moves, so the test expects no callback even after
        // three seconds.
        app.stopActivityTransitionTimer()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(0, backgrounded)
        assertFalse(app.wasInBackground)

        // Left running this time, the timer is expected to fire exactly once within three seconds
        // and set wasInBackground.
        app.startActivityTransitionTimer(callback)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(1, backgrounded)
        assertTrue(app.wasInBackground)
    }
}
