/*
 * Inflates a TWXMoviePlayer, sets it up from the "movie.*" extras, and attaches a new ExoPlayer.
 * It then loads the URI, seeks to the handed-over position and makes the player the content view.
 * The activity owns the player: it is created in onCreate and released in onDestroy.
 */
package com.allalin.articlelibrary.ui.activities.movie

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.allalin.pageslibrary.R
import com.allalin.pageslibrary.views.movie.TWXMoviePlayer

/**
 * Plays a page movie full screen, continuing from the position it had on the page. Its close
 * button finishes the screen.
 */
class TWXFullScreenMovieActivity : AppCompatActivity() {
    private var exoPlayer: ExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated without a parent, because it becomes the whole content view below.
        val moviePlayer = layoutInflater.inflate(R.layout.simple_exo_player, null) as TWXMoviePlayer
        moviePlayer.setPlayerControlViews()
        moviePlayer.transitionName = intent.getStringExtra("movie.transition")
        // Controls are shown unless the extra is explicitly false.
        moviePlayer.useController = intent.getBooleanExtra("movie.movie_controls", true)
        // The full-screen button is hidden, since this screen already is full screen.
        moviePlayer.setFullScreenVisibility(View.GONE)
        val player = ExoPlayer.Builder(this).build()
        exoPlayer = player
        moviePlayer.player = player
        moviePlayer.resizeMode = intent.getIntExtra("movie.resize", 0)
        if (intent.getBooleanExtra("movie.poster_frame", false)) {
            // Back to the first frame once the movie has played to its end
            player.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_ENDED) {
                        // Pausing first keeps the player on the first frame after the seek instead
                        // of playing it again.
                        player.pause()
                        player.seekTo(0)
                    }
                }
            })
        }
        val repeatMode = if (intent.getBooleanExtra("movie.loop", false)) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
        moviePlayer.loadUrl(intent.getStringExtra("movie.player.uri"), true, repeatMode, false)
        // The seek comes after the load. Without a position extra, playback starts at 0.
        moviePlayer.goTo(intent.getLongExtra("movie.player.position", 0))
        setContentView(moviePlayer)
    }

    override fun onDestroy() {
        // Null-safe, in case onCreate ended before the player was created.
        exoPlayer?.release()
        super.onDestroy()
    }
}
