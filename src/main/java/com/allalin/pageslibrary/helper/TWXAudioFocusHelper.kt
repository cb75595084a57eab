/*
 * Keeps at most one audio focus listener in the singleton's shared fields, and each new request
 * replaces the previous one.
 */
package com.allalin.pageslibrary.helper

import android.content.Context
import android.media.AudioManager

/**
 * Holds audio focus for a sound that keeps playing in the background and tells it when focus is lost
 * or comes back.
 */
object TWXAudioFocusHelper {

    interface TWXAudioFocusCallback {
        fun onPauseAudio()
        fun onResumeAudio()
    }

    private var audioManager: AudioManager? = null
    private var focusListener: AudioManager.OnAudioFocusChangeListener? = null

    @Suppress("DEPRECATION")
    fun setAudioFocus(context: Context, callback: TWXAudioFocusCallback) {
        // Any earlier listener is dropped first, so a new request replaces the old focus instead
        // of stacking requests.
        abandonAudioFocus()
        val listener = AudioManager.OnAudioFocusChangeListener { change ->
            when (change) {
                // Transient and permanent loss both pause, and a later AUDIOFOCUS_GAIN resumes. A
                // loss that may duck is not handled, so playback continues.
                AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> callback.onPauseAudio()
                AudioManager.AUDIOFOCUS_GAIN -> callback.onResumeAudio()
            }
        }
        val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        manager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        audioManager = manager
        focusListener = listener
    }

    @Suppress("DEPRECATION")
    fun abandonAudioFocus() {
        // Only the listener is cleared and audioManager is kept, so a second call does nothing.
        focusListener?.let { audioManager?.abandonAudioFocus(it) }
        focusListener = null
    }
}
