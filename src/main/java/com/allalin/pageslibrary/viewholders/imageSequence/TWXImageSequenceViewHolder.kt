/*
 * Shows an image sequence in a single ImageView whose frame changes either on a timer or as the
 * user drags sideways. Binding loads the first frame through Picasso and builds a runnable that
 * steps the frame index on a main-thread handler. Dragging feeds the gesture detector, whose
 * scroll callback turns accumulated horizontal distance into a frame index. Both paths end in
 * renderImageSequence, which decodes the chosen file into one reused bitmap. Taps, pause, resume
 * and reset start or stop the timer through runAutoPlay and stopAutoPlay, and the
 * autoplayTriggered flag keeps the runnable from being posted twice.
 */
package com.allalin.pageslibrary.viewholders.imageSequence

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import com.squareup.picasso.Picasso
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.helper.TWXViewHelper
import com.allalin.pageslibrary.models.TWXImageSequence
import com.allalin.pageslibrary.models.interfaces.TWXCallbackAnalyticEvent
import com.allalin.pageslibrary.viewholders.base.TWXBaseArticleViewHolder
import com.allalin.pageslibrary.views.viewpager.TWXViewPager

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException

class TWXImageSequenceViewHolder(
    context: Context,
    private var onAnalyticEventListener: TWXCallbackAnalyticEvent,
    private val onViewPager2Listener: TWXViewPager.OnViewPager2Listener
) :
    TWXBaseArticleViewHolder<ImageView, TWXImageSequence>(context, ImageView(context)),
    View.OnTouchListener {
    /**
     * Set by onBind; id, onResume and the gesture callbacks use it with !!, so they throw if
     * called before a bind.
     */
    private var sequence: TWXImageSequence? = null
    /**
     * The handler uses the main looper, so the autoplay runnable and its bitmap updates run on the
     * UI thread.
     */
    private val refresh: Handler = Handler(Looper.getMainLooper())
    /**
     * Created in onBind; stopAutoPlay and onDestroy dereference it with !!.
     */
    private var runnable: Runnable? = null
    private val mGestureDetector: GestureDetector
    /**
     * Lets the view-image-sequence analytics event fire once for this holder, whether it comes
     * from a drag or a tap; nothing shown resets it.
     */
    private var isAnalyticEventSent = false
    private var autoplayTriggered = false
    /**
     * Horizontal drag position in pixels, kept by onScroll within 0..count*(width/count)-1 and
     * divided by width/count to get the frame.
     */
    private var totalX = 0.0
    private var image = 0
    /**
     * The last frame drawn; renderImageSequence compares against it, so repeated moves over the
     * same frame do not decode again.
     */
    private var previousImage = 0
    private var bBitmap: Bitmap? = null
    private var adapter: TWXArticleRecyclerPageAdapter? = null
    /**
     * Decode options are kept between frames so that each decode can reuse bBitmap as inBitmap.
     */
    private var mBitmapOptions: BitmapFactory.Options? = null
    private var startScrollX = 0f
    private var startScrollY = 0f
    /**
     * True once the current gesture has settled on horizontal or vertical; it is cleared on up or
     * cancel.
     */
    private var requestDisallow = false

    init {
        mGestureDetector = GestureDetector(context, GestureListener(), null, true)
        val view = this.baseView
        if (view != null) {
            view.setOnTouchListener(this)
        }
    }

    /**
     * Renders the current image for this [TWXImageSequence].
     */
    private fun renderImageSequence() {
        if (image != previousImage) { // Skip if the image is the same as previous
            previousImage = image
            try {
                // If the listener returns null, the !! fails and the catch below reports it the
                // same way as a decode error.
                val file = adapter!!.listener.getImageSequenceUrl(sequence, image)!!
                loadImageFromSD(false, file)
                baseView?.setImageBitmap(bBitmap)
            } catch (e: Exception) {
                adapter!!.listener.onArticlePageException(e)
            }
        }
    }

    /**
     * Throws before the first onBind, because sequence is still null.
     */
    override val id: String
        get() = sequence!!.id

    override fun onBind(
        element: TWXImageSequence?,
        adapter: TWXArticleRecyclerPageAdapter?,
        showDebugInfo: Boolean
    ) {
        super.onBind(element, adapter, showDebugInfo)
        sequence = element!!
        this.adapter = adapter!!
        // A reversed sequence shows its last file first, so the static view matches the starting
        // index set below.
        val file = adapter.listener.getImageSequenceUrl(sequence, if (element.isReverse) element.count - 1 else 0)!!
        Picasso.get().load(file).into(baseView)
        if (element.isReverse) {
            // Starts the drag position at the far end, matching scrollXMax in onScroll. For
            // example, width 1000 and count 30 give 1000/30*30-1 = 989, which maps back to frame
            // 989/33 = 29.
            totalX = (element.width.toInt() / element.count * element.count - 1).toDouble()
            image = element.count - 1
            // Setting previousImage as well means nothing is re-rendered until the index moves
            // away from the last frame.
            previousImage = element.count - 1
        }
        // The runnable reposts itself every interval seconds; without loop it stops once the index
        // leaves 0..count-1, and goes back before the first frame so a later play runs it again.
        runnable = Runnable { // IMPORTANT: Minus 1 because 0 is also a number
            val last = element.count - 1
            if (element.isReverse) {
                image--
            } else {
                image++
            }
            if (element.isLoop) {
                if (image > last) {
                    image = 0
                } else if (image < 0) {
                    image = last
                }
                // With loop on, the index wraps at either end; for example, with count 5 going
                // forward, index 5 becomes 0.
                renderImageSequence()
                refresh.postDelayed(
                    runnable!!,
                    (element.interval * 1000).toLong()
                )
            } else {
                if (image in 0..last) {
                    renderImageSequence()
                    refresh.postDelayed(
                        runnable!!,
                        (element.interval * 1000).toLong()
                    )
                } else {
                    image = if (element.isReverse) element.count else -1
                    stopAutoPlay()
                }
            }
        }

        // Autoplay if autoplay is enabled or was already triggered.
        if (sequence!!.isAutoPlay || autoplayTriggered) {
            runAutoPlay()
        }
    }

    override fun onUnBind() {
        // Dropping the bitmap makes the next loadImageFromSD decode into a new bitmap, because
        // inBitmap is then null while mBitmapOptions is kept.
        bBitmap = null
    }

    override fun onDestroy() {
        // Removes pending frames so the runnable no longer touches the view after destroy.
        refresh.removeCallbacks(runnable!!)
        baseView?.setImageBitmap(null)
    }

    override fun onPause() {
        stopAutoPlay()
    }

    override fun onResume() {
        if (sequence!!.isAutoPlay || autoplayTriggered) {
            runAutoPlay()
        }
    }

    override fun onReset(animated: Boolean, sender: Any?) {
        stopAutoPlay()
    }

    override fun onStartRescale() {}
    override fun onEndRescale() {}
    override fun onBackgroundIsLoaded() {}

    /**
     * Loads the image from SD into [bBitmap].
     *
     * @param isNewDimension `true` to recreate the bitmap options for a new image size.
     * @param file           The [File] to process.
     */
    private fun loadImageFromSD(isNewDimension: Boolean, file: File) {
        try {
            if (mBitmapOptions == null || isNewDimension) { // Create new bitmap options
                mBitmapOptions = BitmapFactory.Options()
                // The first pass reads only the image size, without allocating pixels.
                mBitmapOptions!!.inJustDecodeBounds = true
                var resizeInputStream = FileInputStream(file)
                BitmapFactory.decodeStream(resizeInputStream, null, mBitmapOptions)
                resizeInputStream.close()
                // A mutable bitmap of exactly that size becomes inBitmap, so the second decode
                // writes its pixels into it instead of allocating a new one.
                bBitmap = Bitmap.createBitmap(
                    mBitmapOptions!!.outWidth, mBitmapOptions!!.outHeight,
                    Bitmap.Config.ARGB_8888
                )
                mBitmapOptions!!.inJustDecodeBounds = false
                mBitmapOptions!!.inBitmap = bBitmap
                // A sample size of 1 and no density scaling keep the decoded size equal to
                // bBitmap's, which reusing it requires.
                mBitmapOptions!!.inSampleSize = 1
                mBitmapOptions!!.inScaled = false
                resizeInputStream = FileInputStream(file)
                BitmapFactory.decodeStream(resizeInputStream, null, mBitmapOptions)
                resizeInputStream.close()
            } else {
                try {
                    // Later frames decode into the existing bitmap, and the returned bitmap is
                    // stored back into bBitmap.
                    mBitmapOptions!!.inBitmap = bBitmap
                    FileInputStream(file).use { stream ->
                        bBitmap = BitmapFactory.decodeStream(stream, null, mBitmapOptions)
                    }
                } catch (e: IllegalArgumentException) { // indicates a new image with a different size. Recreate the
                    // options.
                    loadImageFromSD(true, file)
                } catch (e: FileNotFoundException) {
                    adapter!!.listener.onArticlePageException(e)
                }
            }
        } catch (e: Exception) {
            adapter!!.listener.onArticlePageException(e)
        }
    }

    /**
     * Runs the autoplay if it's not triggered yet.
     */
    private fun runAutoPlay() {
        // The flag guard stops a second call from posting the runnable twice. The first step waits
        // delay plus interval seconds; for example, delay 1 and interval 0.5 give 1500 ms.
        if (!autoplayTriggered) {
            autoplayTriggered = true
            refresh.postDelayed(
                runnable!!,
                ((sequence!!.delay + sequence!!.interval) * 1000).toLong()
            )
        }
    }

    /**
     * Stops running the autoplay if it's triggered.
     */
    private fun stopAutoPlay() {
        autoplayTriggered = false
        // Clearing the flag lets a later runAutoPlay post again; the frame index stays where it
        // stopped.
        refresh.removeCallbacks(runnable!!)
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // The detector runs first, so onScroll can update image before the move branch below
        // renders it.
        val handled = mGestureDetector.onTouchEvent(event)
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                // Asks horizontally scrolling parents not to intercept, so the drag reaches this
                // view.
                TWXViewHelper.requestDisallowHorizontalViews(baseView!!, true)
                startScrollX = event.x
                startScrollY = event.y
            }

            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                // Re-enables the pager that a horizontal drag disabled.
                onViewPager2Listener.onViewPager2Disable(false)
                requestDisallow = false
            }

            MotionEvent.ACTION_MOVE -> {
                // A null result leaves the direction undecided, and the check repeats on the next
                // move.
                val resultScrolling =
                    TWXViewHelper.isScrollingHorizontally(adapter!!.density, startScrollY, startScrollX, event, 10)
                // The drag direction is decided once per gesture; requestDisallow is reset on up
                // or cancel.
                if (!requestDisallow && resultScrolling != null) {
                    if (resultScrolling) {
                        // For a horizontal drag, vertical parents and the ViewPager2 stop taking
                        // the gesture, so it scrubs frames instead.
                        TWXViewHelper.requestDisallowVerticalViews(baseView!!, true)
                        onViewPager2Listener.onViewPager2Disable(true)
                    } else {
                        TWXViewHelper.requestDisallowVerticalViews(baseView!!, false)
                    }
                    requestDisallow = true
                }
                // Draws the frame that onScroll chose; renderImageSequence skips it if the frame
                // has not changed.
                renderImageSequence()
            }

            else -> {}
        }
        return handled
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            // Returning true makes onTouch report the down event as handled, so this view keeps
            // receiving the rest of the gesture.
            return true
        }

        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            if (sequence!!.isAutoPlay) { // Return if autoplay and not allow swipe
                if (!sequence!!.isAllowSwiping) {
                    return super.onScroll(e1, e2, distanceX, distanceY)
                }
            }
            // distanceX is the previous x minus the current x, so a leftward drag is positive and
            // moves forward; reversed sequences flip the sign.
            var x = distanceX
            if (sequence!!.isReverse) {
                x = -distanceX
            }
            val width = sequence!!.width.toInt()
            // Pixels per frame; with width 1000 and count 30, each 33 pixels of drag is one frame.
            val scrollXBy = width / sequence!!.count
            val scrollXMax = sequence!!.count * scrollXBy - 1
            if (sequence!!.isLoop) {
                // Looping wraps past either end; for example, at totalX 980 a further 20 pixels
                // exceeds 989 and jumps back to 0.
                if (totalX + x > scrollXMax) {
                    totalX = 0.0
                } else if (totalX + x < 0) {
                    totalX = scrollXMax.toDouble()
                } else {
                    totalX += x.toDouble()
                }
            } else {
                // Without loop, the position sticks at 0 or scrollXMax, holding the first or last
                // frame.
                if (totalX + x > scrollXMax) {
                    totalX = scrollXMax.toDouble()
                } else if (totalX + x < 0) {
                    totalX = 0.0
                } else {
                    totalX += x.toDouble()
                }
            }
            // For example, totalX 100 with 33 pixels per frame gives frame 3.
            image = (totalX / scrollXBy).toInt()
            if (!isAnalyticEventSent && onAnalyticEventListener != null) {
                onAnalyticEventListener.callback(
                    "view-image-sequence",
                    sequence!!.analyticsName
                )
                isAnalyticEventSent = true
            }
            return super.onScroll(e1, e2, x, distanceY)
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            if (sequence!!.isTapPlayPause && !autoplayTriggered) { // Start playback on tap if not running.
                runAutoPlay()
                if (!isAnalyticEventSent && onAnalyticEventListener != null) {
                    onAnalyticEventListener.callback(
                        "view-image-sequence",
                        sequence!!.analyticsName
                    )
                    isAnalyticEventSent = true
                }
            } else {
                // Any other tap stops playback, including when tap play/pause is off.
                stopAutoPlay()
            }
            return super.onSingleTapConfirmed(e)
        }
    }

    interface Listener {
        /**
         * Maps a sequence and a zero-based frame index to the file to decode.
         */
        fun getImageSequenceUrl(sequence: TWXImageSequence?, number: Int): File
    }
}
