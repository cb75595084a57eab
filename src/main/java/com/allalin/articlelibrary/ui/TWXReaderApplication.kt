package com.allalin.articlelibrary.ui

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.kits.TWXCrashKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.pdflibrary.handler.TWXPicassoHandler
import com.squareup.picasso.Picasso

/**
 * Sets up the app at start, and runs the timer behind wasInBackground.
 */
class TWXReaderApplication : Application() {

    /** True once no activity resumed within the transition time after the last one paused. */
    var wasInBackground = false
        private set
    private val handler = Handler(Looper.getMainLooper())
    private var transitionTask: Runnable? = null

    override fun onCreate() {
        super.onCreate()
        // The logger is started first, because the later steps (Picasso included) log through it.
        TWXLogger.performStartupTasks(this)
        TWXCrashKit.performStartupTasks(this)
        TWXDeviceKit.includeLaunchCount(this)
        setUpPicasso()
    }

    /** The Picasso that every screen gets, with the PDF page handler, which a refused PDF licence leaves out. */
    private fun setUpPicasso() {
        val builder = Picasso.Builder(this)
        try {
            // When this throws, Picasso is still built, only without the PDF page handler.
            builder.addRequestHandler(TWXPicassoHandler.getInstance(this))
        } catch (e: RuntimeException) {
            TWXLogger.error("PDF pages are not rendered", e)
        }
        try {
            Picasso.setSingletonInstance(builder.build())
        } catch (e: IllegalStateException) {
            // Set already: the process made its Application once before (as tests do)
        }
    }

    fun startActivityTransitionTimer(callback: TWXCallback) {
        // Starting again cancels any pending run, so only the latest timer can fire.
        stopActivityTransitionTimer()
        transitionTask = Runnable {
            // The flag is set before the callback runs, so the callback already sees true.
            wasInBackground = true
            callback.callback()
        }.also { handler.postDelayed(it, MAX_ACTIVITY_TRANSITION_TIME_MS) }
    }

    fun stopActivityTransitionTimer() {
        transitionTask?.let { handler.removeCallbacks(it) }
        transitionTask = null
        // Stopping always clears the flag, even when the timer had already fired.
        wasInBackground = false
    }

    companion object {
        /**
         * Two seconds between one activity pausing and the next one resuming.
         */
        private const val MAX_ACTIVITY_TRANSITION_TIME_MS = 2000L
    }
}
