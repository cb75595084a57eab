package com.allalin.pageslibrary.models.interfaces

/**
 * A page holder that plays media, driven by button actions.
 */
interface IVideoViewHolder {
    val isPlaying: Boolean
    /**
     * One method for each of the play, resume, pause and stop button options.
     */
    fun play()
    fun resume()
    fun pause()
    fun stop()
}
