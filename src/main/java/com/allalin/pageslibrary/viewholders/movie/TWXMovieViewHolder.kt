/*
 * Hosts one TWXMoviePlayer view that plays a movie, a web viewer or a sound element of an article
 * page. onBind takes a Player from the adapter's listener, sets up the view for the element type,
 * loads its URL and, for movies and sounds, leaves the view at alpha 0. onBackgroundIsLoaded then
 * starts playback through onClick: after the element's delay for movies, at once for sounds.
 * onPause and onReset pause, rewind, hide and cancel any pending delay timer, though onPause can
 * instead keep a sound playing by taking audio focus. Play, pause, fullscreen and error events are
 * passed back to the adapter's listener.
 */
package com.allalin.pageslibrary.viewholders.movie

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.ui.AspectRatioFrameLayout
import com.allalin.pageslibrary.R
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.helper.TWXAudioFocusHelper
import com.allalin.pageslibrary.models.TWXMovie
import com.allalin.pageslibrary.models.TWXSound
import com.allalin.pageslibrary.models.TWXTwixlElement
import com.allalin.pageslibrary.models.TWXWebviewer
import com.allalin.pageslibrary.models.interfaces.IVideoViewHolder
import com.allalin.pageslibrary.models.interfaces.TWXCallbackAnalyticEvent
import com.allalin.pageslibrary.viewholders.base.TWXBaseArticleViewHolder
import com.allalin.pageslibrary.views.movie.TWXMoviePlayer
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The base view comes from defineTWXMovie; audioPlaysInBackground is read only by onPause, to
 * decide whether a sound keeps playing.
 */
class TWXMovieViewHolder(
    context: Context,
    private val audioPlaysInBackground: Boolean,
    onAnalyticEventListener: TWXCallbackAnalyticEvent,
) :
    TWXBaseArticleViewHolder<TWXMoviePlayer, TWXTwixlElement>(
        context,
        defineTWXMovie(context, onAnalyticEventListener),
    ),
    TWXMoviePlayer.ExceptionListener,
    Player.Listener,
    TWXMoviePlayer.FullScreenListener,
    IVideoViewHolder,
    View.OnClickListener,
    TWXMoviePlayer.OnPlayListener {

    /**
     * Null until the first onBind; every type check below reads this field, and id throws while it
     * is null.
     */
    private var element: TWXTwixlElement? = null
    /**
     * Set when a fade-in starts. onReset clears it, so a reset during the fade stops the animation
     * end from resuming playback.
     */
    private var shouldMovieResume: Boolean = false
    /**
     * Set by the audio-focus loss callback so that its nested onPause call takes the pausing
     * branch instead of asking for focus again.
     */
    private var forcePause = false

    /**
     * The host supplies URLs and the Player for each element here, and receives fullscreen, play
     * and pause events.
     */
    interface MovieViewHolderListener {
        fun getVideoUrlPlayer(element: TWXMovie): String
        fun getSoundUrlPlayer(element: TWXSound): String
        fun onFullscreenClicked(player: TWXMoviePlayer?, element: TWXTwixlElement?)
        fun unbindMovieHolderPlayer(element: TWXTwixlElement): Boolean
        fun getMovieHolderPlayer(element: TWXTwixlElement?): Player?

        fun onPlay(player: Player?, element: TWXTwixlElement?)
        fun onPause(player: Player?, element: TWXTwixlElement?)
    }

    /**
     * The transparent shutter and background keep anything from showing while the view sits at
     * alpha 0; the holder is marked as not recyclable.
     */
    init {
        baseView?.setExceptionListener(this)
        baseView?.setOnPlayListener(this)
        baseView?.setShutterBackgroundColor(Color.TRANSPARENT)
        baseView?.setBackgroundColor(Color.TRANSPARENT)
        setIsRecyclable(false)
    }

    override fun onDestroy() {
        // The player is handed back to the listener before this holder's listeners are detached
        // from it.
        if (adapter != null && element != null) adapter!!.listener.unbindMovieHolderPlayer(element!!)
        baseView?.setOnPlayListener(null)
        baseView?.player?.removeListener(this)
        baseView?.player = null
    }

    /**
     * Same as resume, so playback continues from the current position.
     */
    override fun play() {
        baseView?.resume()
    }

        override val isPlaying: Boolean
            get() = baseView!!.isPlaying

    override fun resume() {
        baseView?.resume()
    }

    override fun pause() {
        baseView?.pause()
    }

    /**
     * Rewinds to the start after pausing, so a later resume begins at zero.
     */
    override fun stop() {
        baseView?.pause()
        baseView?.goTo(0)
    }

    private var adapter: TWXArticleRecyclerPageAdapter? = null

    override val id: String
        get() = element!!.id

    override fun onBind(element: TWXTwixlElement?, adapter: TWXArticleRecyclerPageAdapter?, showDebugInfo: Boolean) {
        // Any previously attached player is detached first, so this holder's Player.Listener is
        // not left on a player it no longer shows.
        super.onBind(element, adapter, showDebugInfo)

        this.adapter = adapter
        if (baseView?.player != null) {
            baseView.player?.removeListener(this)
            baseView.player = null
        }
        // A null adapter throws here.
        baseView?.player = adapter!!.listener.getMovieHolderPlayer(element)
        baseView?.setFullScreenListener(this)
        baseView?.setVideoId(element!!.id)
        baseView?.contentDescription = element!!.id
        this.element = element
        if (element is TWXMovie) {
            baseView!!.setAnalyticParameters("view-movie", element.analyticsName.toString(), element.isAutoplay)
            val movieUrl = adapter!!.listener.getVideoUrlPlayer(element)
            baseView.isTWXSound = false
            baseView.tag = "movie_${element.id}"
            baseView.setControllerAutoShow(false)
            baseView.useController = element.isShowControls
            baseView.topBarMode = TWXMoviePlayer.TOP_BAR_MODE_HIDE

            // Looping maps to repeating the single item; otherwise playback stops at the end.
            val repeatMode = if (element.isLoop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
            // onPlaybackStateChanged only acts for return-to-poster-frame movies, so the listener
            // is attached just in that case.
            if (element.isReturnToPosterFrame) {
                baseView.player?.addListener(this)
            } else {
                baseView.player?.removeListener(this)
            }
            // Kept invisible until onClick fades it in.
            baseView.alpha = 0f
            baseView.setOnClickListener(this)
            baseView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM)
            baseView.loadUrl(movieUrl, false, repeatMode, false)
        } else if (element is TWXWebviewer) {
            val webviewUrl = adapter!!.listener.getWebviewUrl(element)
            baseView?.topBarMode = TWXMoviePlayer.TOP_BAR_MODE_WITHOUT_CLOSE
            baseView?.isTWXSound = false
            baseView?.loadUrl(webviewUrl, false, Player.REPEAT_MODE_OFF, false)
            baseView?.showController()
            baseView?.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)
            baseView?.useController = true
            baseView?.visibility = View.VISIBLE
        } else if (element is TWXSound) {
            baseView!!.setAnalyticParameters("view-sound", element.analyticsName.toString(), element.isAuto)
            val soundUrl = adapter!!.listener.getSoundUrlPlayer(element)
            baseView.isTWXSound = true
            baseView.tag = "sound_${element.id}"
            baseView.topBarMode = TWXMoviePlayer.TOP_BAR_MODE_HIDE

            val repeatMode = if (element.isLoop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
            // Sounds pass true as the last argument where movies pass false.
            baseView.loadUrl(soundUrl, false, repeatMode, true)
            baseView.setOnClickListener(this)
            baseView.setBackgroundColor(Color.TRANSPARENT)
            baseView.alpha = 0f
            baseView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)
            baseView.useController = false
        }
    }

    /**
     * Holds the pending autoplay delay; onPause and onReset cancel it.
     */
    private var timer: Timer? = null
    /**
     * Records that playback was started, so a later background load resumes it instead of
     * scheduling autoplay again.
     */
    private var wasPlaying = false

    /**
     * Runs when the page background has loaded. It acts only if playback was running before, or
     * the element autoplays (isAutoplay for movies, isAuto for sounds).
     */
    override fun onBackgroundIsLoaded() {
        if (
            wasPlaying ||
            (element is TWXMovie && (element as TWXMovie).isAutoplay) ||
            (element is TWXSound && (element as TWXSound).isAuto)
        ) {
            if (element is TWXMovie && !wasPlaying) {
                // Start the movie once its configured delay (in seconds) has passed
                timer = Timer()
                // The delay is in seconds: a delay of 3 schedules onClick after 3000 ms.
                timer?.schedule(
                    object : TimerTask() {
                        override fun run() {
                            // TimerTask runs on the timer's own thread, and onClick changes views,
                            // so the call is moved to the main thread.
                            CoroutineScope(Dispatchers.Main).launch {
                                onClick(null)
                            }
                        }
                    },
                    (element as TWXMovie).delay.toLong() * 1000,
                )

                // Set when scheduling, not when playback starts, so a second load before the delay
                // ends does not add another timer.
                wasPlaying = true
            } else if (element is TWXSound && !wasPlaying) {
                onClick(null)
            } else if (baseView!!.alpha > 0 && element !is TWXSound) {
                baseView.visibility = View.VISIBLE
            }
        }
    }

    override fun onUnBind() {
        pause()
        baseView?.player = null
    }

    override fun onPause() {
        // With background audio allowed, a sound keeps playing and audio focus is requested. If
        // focus is lost, the callback sets forcePause and runs onPause again to really pause.
        if (element is TWXSound && audioPlaysInBackground && !forcePause) {
            TWXAudioFocusHelper.setAudioFocus(
                context,
                object : TWXAudioFocusHelper.TWXAudioFocusCallback {
                    override fun onPauseAudio() {
                        forcePause = true
                        onPause()
                    }

                    override fun onResumeAudio() {}
                },
            )
        } else {
            forcePause = false
            TWXAudioFocusHelper.abandonAudioFocus()
            // Read before pausing, so the next onBackgroundIsLoaded knows to restart.
            wasPlaying = isPlaying
            pause()
            baseView?.alpha = 0F
            // Non-looping autoplay items are rewound so they start from the beginning when shown
            // again.
            if (element is TWXMovie && (element as TWXMovie).isAutoplay &&
                !(element as TWXMovie).isLoop
            ) {
                baseView?.goTo(0)
            }
            else if (element is TWXSound && (element as TWXSound).isAuto &&
                !(element as TWXSound).isLoop
            ) {
                baseView?.goTo(0)
            }
            try {
                if (timer != null) {
                    timer!!.cancel()
                    timer = null
                }
            } catch (e: Exception) {
            }
        }
    }

    override fun onResume() {
        // Only drops audio focus; playback restarts through onBackgroundIsLoaded.
        TWXAudioFocusHelper.abandonAudioFocus()
    }

    override fun onReset(animated: Boolean, sender: Any?) {
        // Clearing both flags makes the next background load treat the element as fresh, so
        // autoplay and its delay apply again.
        wasPlaying = false
        shouldMovieResume = false
        pause()
        baseView?.goTo(0)
        if (element is TWXMovie) {
            // Re-arms the tap handler that onClick removed during its fade-in.
            baseView?.setOnClickListener(this)
            baseView?.alpha = 0F
        }

        try {
            if (timer != null) {
                timer!!.cancel()
                timer = null
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Playback is paused for the rescale and allowed again when it ends.
     */
    override fun onStartRescale() {
        onPause()
    }

    override fun onEndRescale() {
        onResume()
    }

    override fun onVideoException(e: PlaybackException?) {
        // A null adapter throws here.
        adapter!!.listener.onArticlePageException(e)
    }

    /**
     * Only reached when this holder is a listener, which onBind arranges just for
     * return-to-poster-frame movies.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        super.onPlaybackStateChanged(playbackState)

        if (playbackState == Player.STATE_ENDED) {
            if (element is TWXMovie) {
                val twxMovie = element as TWXMovie?
                val loops = twxMovie!!.isLoop

                // At the end of a non-looping movie, the movie fades out only if fully visible,
                // then is rewound, paused and made tappable again.
                if (twxMovie.isReturnToPosterFrame && !loops) {
                    if (baseView!!.alpha == 1F) {
                        baseView.alpha = 1f
                        baseView.animate()
                            .alpha(0f)
                            .setDuration(POSTER_FRAME_ANIMATION_DURATION.toLong())
                            .setListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    baseView.alpha = 0f
                                    baseView.setOnClickListener(this@TWXMovieViewHolder)
                                    baseView.goTo(0)
                                    pause()
                                }

                                // A cancelled fade is finished as if it had ended, so the view
                                // never stays half visible or without its tap handler.
                                override fun onAnimationCancel(animation: Animator) {
                                    onAnimationEnd(animation)
                                }
                            })
                            .start()
                    }
                }
            }
        }
    }

    override fun onFullscreenClicked(player: TWXMoviePlayer?) {
        adapter?.listener?.onFullscreenClicked(player, element)
    }

    companion object {
        /**
         * Fade length in milliseconds, used for both fade-in and fade-out.
         */
        const val POSTER_FRAME_ANIMATION_DURATION = 500
    }

    /**
     * The remaining Player.Listener callbacks do nothing here.
     */
    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
    }

    override fun onPlayerError(error: PlaybackException) {
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
    }

    override fun onTracksChanged(tracks: Tracks) {
    }

    /**
     * Also called with null by the autoplay paths.
     */
    override fun onClick(v: View?) {
        if (element is TWXMovie) {
            // A movie that is not fully visible is faded in over 500 ms. Its tap handler is
            // removed during the fade so repeated taps do not restart the animation.
            if (!(baseView!!.alpha == 1f)) {
                baseView.alpha = 0f
                baseView.setOnClickListener(null)
                shouldMovieResume = true
                baseView.animate()
                    .alpha(1f)
                    .setDuration(POSTER_FRAME_ANIMATION_DURATION.toLong())
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            baseView.alpha = 1f

                            // Resumes only if onReset did not clear the flag during the fade; the
                            // rewind after it makes the movie start at zero.
                            if (shouldMovieResume) {
                                resume()
                                shouldMovieResume = false
                            }
                            baseView.goTo(0)
                        }

                        override fun onAnimationCancel(animation: Animator) {
                            onAnimationEnd(animation)
                        }
                    })
                    .start()
            }
        } else if (element is TWXSound) {
            // A sound toggles between pausing and restarting from the beginning.
            if (isPlaying) {
                pause()
            } else {
                resume()
                baseView?.goTo(0)
                wasPlaying = true
            }
        } else {
            // The web viewer restarts from the beginning.
            resume()
            baseView?.goTo(0)
        }
    }

    override fun onPlay(player: TWXMoviePlayer?) {
        // A null player throws here.
        if (adapter?.listener != null) adapter!!.listener.onPlay(player!!.player, element)
    }

    override fun onPause(player: TWXMoviePlayer?) {
        if (adapter?.listener != null) adapter!!.listener.onPause(player!!.player, element)
    }
}

/**
 * Inflates the player layout without a parent and attaches the analytics listener; the cast fails
 * unless the layout's root is a TWXMoviePlayer.
 */
fun defineTWXMovie(context: Context, onAnalyticEventListener: TWXCallbackAnalyticEvent): TWXMoviePlayer {
    return (LayoutInflater.from(context).inflate(R.layout.simple_exo_player, null) as TWXMoviePlayer)
        .apply { setOnViewAnalyticEvent(onAnalyticEventListener) }
}
