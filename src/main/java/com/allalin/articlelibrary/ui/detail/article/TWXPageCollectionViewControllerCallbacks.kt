package com.allalin.articlelibrary.ui.detail.article

import android.app.Dialog
import android.net.Uri
import android.os.Message
import android.webkit.WebView
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.pageslibrary.models.TWXAction
import com.allalin.pageslibrary.models.interfaces.TWXCallbackAnalyticEvent
import com.allalin.pageslibrary.views.movie.TWXMoviePlayer
import com.allalin.pageslibrary.views.multistate.TWXMultistateContainer
import com.allalin.pageslibrary.views.webview.TWXWebView

/*
 * The listeners TWXPageCollectionViewController hands to the overlays it opens: the fullscreen
 * slideshow, the movie of a weboverlay button and the popup web dialog of a weboverlay button.
 */

/** Events of a slideshow shown fullscreen are logged; the page reported them when it was shown. */
fun containerAnalyticEvent(): TWXCallbackAnalyticEvent = object : TWXCallbackAnalyticEvent {
    // A null event name or value is logged as empty text.
    override fun callback(eventName: String?, value: String?) {
        TWXLogger.info("Fullscreen slideshow event %s %s", eventName ?: "", value ?: "")
    }
}

/** When the fullscreen slideshow closes, its autoplay stops. */
fun multistateDoubleTapCallback(container: TWXMultistateContainer): TWXCallback = object : TWXCallback {
    override fun callback() {
        container.multistateView.stopPlaying()
    }
}

/** When the overlay movie closes, it stops and its player goes back to the controller. */
fun buttonOverlayCallback(
    player: TWXMoviePlayer,
    controller: TWXPageCollectionViewController,
    action: TWXAction
): TWXCallback = object : TWXCallback {
    // Paused while the player is still attached, then detached, then the holder is unbound from
    // its action.
    override fun callback() {
        player.pause()
        player.player = null
        controller.unbindMovieHolderPlayer(action)
    }
}

/** Links of the popup web dialog go through the controller; the page closing itself closes the dialog. */
fun buttonWebViewCallback(dialog: Dialog, controller: TWXPageCollectionViewController): TWXWebView.TWXCallbackWebView =
    object : TWXWebView.TWXCallbackWebView {
        override fun onStartLoading() {}
        override fun onFinishedLoading() {}
        // A null error is logged as an empty message.
        override fun onError(error: String?) {
            TWXLogger.error(error ?: "")
        }

        override fun onReceivedTitle(title: String?) {}
        override fun registerWebLinkAnalyticEvent(uri: Uri) {}
        // The extern flag from the web view is not passed on. The controller is always called with
        // false and no item.
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?, extern: Boolean): Boolean =
            controller.onLoadOverrideWebviewUrl(url, null, view, false)

        // Requests for a new window are declined, so links stay in this dialog or go through the
        // controller.
        override fun onCreateWindow(view: WebView?, resultMsg: Message?): Boolean = false
        override fun onCloseWindow() {
            dialog.dismiss()
        }
    }
