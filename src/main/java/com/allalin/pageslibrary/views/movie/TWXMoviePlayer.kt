/*
 * Wraps a media3 PlayerView so a page can load a video by URL, start, pause and seek it, and react
 * to taps. loadUrl registers this view as the player's listener and starts preparation. pause and
 * resume flip playWhenReady and report to the OnPlayListener, and playback errors go to the
 * ExceptionListener. Touches pass through a GestureDetector so a single tap reaches the custom
 * click listener. A press either restarts a stopped video after a fade-in or, in sound mode,
 * toggles play and pause. Control icons found by id in init drive setResizeMode and topBarMode.
 */
package com.allalin.pageslibrary.views.movie

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.allalin.pageslibrary.R
import com.allalin.pageslibrary.models.interfaces.TWXCallbackAnalyticEvent

class TWXMoviePlayer : PlayerView, Player.Listener, View.OnClickListener {
    private var viewFit: View? = null
    private var viewClose: View? = null
    var url: String? = null
        private set
    var videoId: String? = null
        private set
    private var imageFit: ImageView? = null
    private var imageClose: ImageView? = null
    private var imageFill: ImageView? = null
    private var eventType: String? = null
    private var analyticName: String? = null
    private var onViewMovieAnalyticEvent: TWXCallbackAnalyticEvent? = null
    private var isAutoPlay = false
    var isTWXSound = false
    /**
     * Turns a completed single tap into a call on the custom onClickListener with this view. The
     * listener is read at tap time, so one set later still takes effect.
     */
    private var detector: GestureDetector? = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            onClickListener?.onClick(this@TWXMoviePlayer)
            return true
        }
    })
    private var onClickListener: OnClickListener? = null
    private var fullScreenListener: FullScreenListener? = null


    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init()
    }

    fun setOnViewAnalyticEvent(onViewMovieAnalyticEventListener: TWXCallbackAnalyticEvent) {
        onViewMovieAnalyticEvent = onViewMovieAnalyticEventListener
    }

    /**
     * The listener is kept here and called by the gesture detector, not passed to the base view.
     * Setting clickable keeps the view receiving full touch streams.
     */
    override fun setOnClickListener(onClickListener: OnClickListener?) {
        isClickable = true
        this.onClickListener = onClickListener
    }

    fun setFullScreenListener(fullScreenListener: FullScreenListener?) {
        this.fullScreenListener = fullScreenListener
    }

    fun setAnalyticParameters(eventType: String, analyticName: String, autoPlay: Boolean) {
        this.eventType = eventType
        this.analyticName = analyticName
        isAutoPlay = autoPlay
    }

    /**
     * Reports the requested play state, not actual output. It is true while playWhenReady is set,
     * even during buffering, and false when no player is attached.
     */
    val isPlaying: Boolean
        get() = if (player != null) player!!.playWhenReady else false

    fun setVideoId(videoId: String) {
        this.videoId = videoId
        // The transition name comes from the id: id "42" gives "video_player_42", so
        // shared-element transitions can match this view across screens.
        transitionName = "video_player_$videoId"
    }

    override fun onClick(v: View) {
        // One handler serves every control icon, choosing by view id. The close branch casts the
        // context to Activity.
        if (v.id == R.id.exo_fullscreen_mode) {
            if (fullScreenListener != null) fullScreenListener!!.onFullscreenClicked(this)
        } else if (v.id == R.id.img_fill_size) {
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        } else if (v.id == R.id.img_fit_size) {
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        } else if (v.id == R.id.img_close) {
            (context as Activity).finish()
        }
    }

    /**
     * Applies the mode to the video, then tints the matching icon gray. Any mode other than fit or
     * zoom clears both tints. Both icons must have been found by init, or the !! throws.
     */
    override fun setResizeMode(resizeMode: Int) {
        super.setResizeMode(resizeMode)
        when (resizeMode) {
            AspectRatioFrameLayout.RESIZE_MODE_FIT -> {
                imageFill!!.backgroundTintList = null
                imageFit!!.backgroundTintList = ColorStateList.valueOf(Color.GRAY)
            }

            AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> {
                imageFill!!.backgroundTintList = ColorStateList.valueOf(Color.GRAY)
                imageFit!!.backgroundTintList = null
            }

            else -> {
                imageFill!!.backgroundTintList = null
                imageFit!!.backgroundTintList = null
            }
        }
    }

    fun setFullScreenVisibility(visibility: Int) {
        // Requires the fullscreen control to exist in the inflated layout.
        val fullScreenMode = findViewById<View>(R.id.exo_fullscreen_mode)
        fullScreenMode!!.visibility = visibility
    }

    /**
     * Looks up controls inflated by PlayerView and binds clicks to onClick. A missing id is
     * tolerated here, but later code that uses these fields with !! needs them. It runs from every
     * constructor and again from setPlayerControlViews.
     */
    private fun init() {
        val btnFullScreen = findViewById<View>(R.id.exo_fullscreen_mode)
        if (btnFullScreen != null) {
            btnFullScreen.setOnClickListener(this)
        }
        imageFill = findViewById(R.id.img_fill_size)
        imageFit = findViewById(R.id.img_fit_size)
        imageClose = findViewById(R.id.img_close)
        viewFit = findViewById(R.id.view_fit)
        viewClose = findViewById(R.id.view_close)
        if (imageFit != null) {
            imageFit!!.setOnClickListener(this)
        }
        if (imageClose != null) {
            imageClose!!.setOnClickListener(this)
        }
        if (imageFill != null) {
            imageFill!!.setOnClickListener(this)
        }
    }

    /**
     * Only the url is stored when no player is attached. A null url throws when the media item is
     * built.
     */
    fun loadUrl(url: String?, autoPlay: Boolean, repeatMode: Int, isTWXSound: Boolean) {
        this.url = url
        if (player != null) {
            player!!.addListener(this)
            player!!.repeatMode = repeatMode
            player!!.playWhenReady = autoPlay
            // Outside sound mode, the view is hidden while the player prepares and shown again
            // 1500 ms later on the main thread.
            if (!isTWXSound) {
                visibility = INVISIBLE
            }
            player!!.setMediaItem(MediaItem.fromUri(url!!))
            player!!.prepare()
            // Autoplay is reported as a play event at once, before preparation has finished.
            if (autoPlay) {
                if (onPlayListener != null) {
                    onPlayListener!!.onPlay(this)
                }
            }
            if (!isTWXSound) {
                Handler(Looper.getMainLooper()).postDelayed({ visibility = VISIBLE }, 1500)
            }
        }
    }

    /**
     * Reports onPause even if playback was already paused.
     */
    fun pause() {
        if (player != null) {
            player!!.playWhenReady = false
            player!!.playbackState
            if (onPlayListener != null) {
                onPlayListener!!.onPause(this)
            }
        }
    }

    fun resume() {
        if (player != null) {
            // This guard makes repeated resume calls report only one onPlay.
            if (!(player!!.playWhenReady)) {
                player!!.playWhenReady = true
                player!!.playbackState
                if (onPlayListener != null) {
                    onPlayListener!!.onPlay(this)
                }
            }
        }
    }

    fun setFullScreenIcon(icon: Int) {
        val fullScreenMode = findViewById<ImageView>(R.id.exo_fullscreen_mode)
        fullScreenMode!!.setImageResource(icon)
    }

    /**
     * The position is in milliseconds within the current item, as Player.seekTo defines it.
     */
    fun goTo(position: Long) {
        if (player != null) {
            player!!.seekTo(position)
        }
    }

    /**
     * Feeds every event to the detector, including events that children later consume, so a tap
     * over the video surface still reaches the click listener. Interception itself is left to the
     * base class.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (detector != null) {
            detector!!.onTouchEvent(ev)
        }
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * On a press when not playing and not in sound mode, alpha fades to 1 over 500 ms, then the
     * video seeks to 0 and resumes. Cancel takes the same path, so the restart still happens. In
     * sound mode a press toggles play and pause.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            if (!isPlaying && !isTWXSound) {
                animate().alpha(1f).setDuration(500)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            goTo(0)
                            resume()
                        }

                        override fun onAnimationCancel(animation: Animator) {
                            this.onAnimationEnd(animation)
                        }
                    }).start()
            } else if (isTWXSound) {
                if (!isPlaying) resume()
                else pause()
            }
            // This flag lives in the companion object, so any instance sets it for all. It is not
            // reset anywhere in this class.
            isOnTouchEventLaunched = true
        }
        // With a click listener set, the detector sees the event a second time and its result
        // decides consumption. Only when it returns false does the base view handle the event.
        return if (onClickListener != null) {
            (detector != null && detector!!.onTouchEvent(ev) || super.onTouchEvent(ev))
        } else super.onTouchEvent(ev)
    }

    /**
     * Errors are only forwarded. The player is neither stopped nor retried here.
     */
    override fun onPlayerError(error: PlaybackException) {
        if (exceptionListener != null) exceptionListener!!.onVideoException(error)
    }

    private var onPlayListener: OnPlayListener? = null

    fun setOnPlayListener(onPlayListener: OnPlayListener?) {
        this.onPlayListener = onPlayListener
    }

    private var exceptionListener: ExceptionListener? = null

    fun setExceptionListener(exceptionListener: ExceptionListener?) {
        this.exceptionListener = exceptionListener
    }
    /**
     * Rebinds the control views and their click handling, for use after the controller layout has
     * changed.
     */
    fun setPlayerControlViews(){
        init()
    }

    interface OnPlayListener {
        fun onPlay(twxMoviePlayer: TWXMoviePlayer?)
        fun onPause(twxMoviePlayer: TWXMoviePlayer?)
    }

    interface ExceptionListener {
        fun onVideoException(e: PlaybackException?)
    }

    interface FullScreenListener {
        fun onFullscreenClicked(player: TWXMoviePlayer?)
    }

    /**
     * These listener callbacks are deliberately empty. Among player events, only onPlayerError
     * acts.
     */
    override fun onTimelineChanged(timeline: Timeline, reason: Int) {}
    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
    override fun onRepeatModeChanged(repeatMode: Int) {}
    override fun onTracksChanged(tracks: Tracks) {}
    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}

    /**
     * These modes are the values topBarMode reacts to.
     */
    companion object {
        /**Show all bars*/
        const val TOP_BAR_MODE_SHOW = 0

        /**Hide all bars*/
        const val TOP_BAR_MODE_HIDE = 1

        /**Hide close button*/
        const val TOP_BAR_MODE_WITHOUT_CLOSE = 2
        var isOnTouchEventLaunched = false
    }

    /**
     * Setting the mode changes control visibility at once. Values other than the three constants
     * are stored without touching any view. All five control views must exist, so set this only
     * after init has found them. Show mode puts the left drawable on the close icon, while
     * without-close mode moves it onto the fit icon.
     */
    var topBarMode = TOP_BAR_MODE_SHOW
        set(value) {
            field = value
            when (value) {
                TOP_BAR_MODE_SHOW -> {
                    imageFit!!.visibility = VISIBLE
                    imageClose!!.visibility = VISIBLE
                    imageFill!!.visibility = VISIBLE
                    viewClose!!.visibility = VISIBLE
                    viewFit!!.visibility = VISIBLE
                    imageFit!!.setBackgroundResource(R.color.video_control_color)
                    imageClose!!.setBackgroundResource(R.drawable.left_drawable)
                }

                TOP_BAR_MODE_HIDE -> {
                    imageFit!!.visibility = GONE
                    imageClose!!.visibility = GONE
                    imageFill!!.visibility = GONE
                    viewClose!!.visibility = GONE
                    viewFit!!.visibility = GONE
                }

                TOP_BAR_MODE_WITHOUT_CLOSE -> {
                    imageFit!!.visibility = VISIBLE
                    imageFill!!.visibility = VISIBLE
                    viewFit!!.visibility = VISIBLE
                    imageFit!!.setBackgroundResource(R.drawable.left_drawable)
                    imageClose!!.visibility = GONE
                    viewClose!!.visibility = GONE
                }
            }
        }
}
