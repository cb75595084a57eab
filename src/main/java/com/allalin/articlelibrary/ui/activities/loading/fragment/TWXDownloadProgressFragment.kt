/*
 * Shows a loading screen for a collection download: a shimmer first, then a percent bar with the
 * cover image and the colors taken from a bundle. The host calls onArticleDownloadedUpdateProgress
 * with stage codes. Each item's percent, kept in offlineProgressZipFiles, becomes a byte share:
 * the old share is taken out of sizeDownloaded and the new one added. calculateOfflineProgress
 * then turns sizeDownloaded over sizeToDownloadTotal into the shown percent. Percent updates only
 * take effect after setDefaultOfflineFileSizeProgress has seeded the item ids and a nonzero total
 * has come from the bundle or setTotalToDownload. A background timer posts a check to the main
 * thread every 10 seconds to see whether the percent has moved.
 */
package com.allalin.articlelibrary.ui.activities.loading.fragment

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.Fragment
import com.squareup.picasso.Picasso
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.databinding.LayoutLoadingCollectionBinding
import com.allalin.articlelibrary.kits.TWXColorKit
import java.io.Serializable
import java.util.Timer
import java.util.TimerTask

/**
 * Fields are read and written on the main thread only; the timer's background task reaches them
 * only by posting through handler.
 */
class TWXDownloadProgressFragment : Fragment() {


    /**
     * Counts stall checks in a row with no change in the percent and no download error, wrapping
     * back to 0 after passing maxRetryCount.
     */
    private var retryCount: Int = 0
    private lateinit var layoutLoadingCollectionBinding: LayoutLoadingCollectionBinding
    /**
     * Created in startTimer and cancelled by stopTimer; a Timer owns its own background thread
     * until cancelled.
     */
    private var timer: Timer? = null
    private var timerTask: TimerTask? = null
    /**
     * Percent seen at the previous stall check, compared against valueProgressBar at the next one.
     */
    private var retryProgressValue: Int = 0
    /**
     * Shown percent from 0 to 100, computed with whole-number division so it rounds down.
     */
    var valueProgressBar: Int = 0
        private set
    private var progressSizeFiles: Long = 0L
    /**
     * Bytes counted as downloaded, built from each item's share in calculateSizeDownloaded; a
     * nonzero "sizedownloaded" bundle value can preset it.
     */
    private var sizeDownloaded: Long = 0
    private var fragmentView: View? = null
    /**
     * Set once the number of distinct finished image tags equals the number of entries in the
     * image size map.
     */
    private var areAllImagesDownloaded: Boolean = false
    /**
     * Set once the number of distinct finished article tags equals the number of entries in the
     * file size map.
     */
    private var areAllZipsDownloaded: Boolean = false
    private var style: TWXCollectionStyle? = null
    /**
     * At one check every 10 seconds, 60 checks span 600 seconds, or ten minutes.
     */
    private val maxRetryCount: Int = 60
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Maps item id to its last known percent, from 0 to 100. Updates use replace, so only ids
     * already present, seeded or restored, are ever changed.
     */
    var offlineProgressZipFiles: MutableMap<String, Int>? = mutableMapOf()
        private set
    /**
     * Maps image tag to the stage code as text; only its size is used, so repeating a tag adds
     * nothing.
     */
    private var offlineProgressImages: MutableMap<String, String>? = mutableMapOf()
    private var offlineProgressArticles: MutableMap<String, String>? = mutableMapOf()

    /**
     * Denominator for the percent; while it is 0 the bar does not move.
     */
    private var sizeToDownloadTotal: Long = 0
    /**
     * Kept apart from handler so setNoSpaceLeftError can cancel the delayed reveal without
     * touching the stall check posts.
     */
    private val handlerOnCreate = Handler(Looper.getMainLooper())
    /**
     * Raised by increaseDownloadError and never lowered here; any positive value stops the stall
     * counting.
     */
    private var downloadErrorCount: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The binding is lateinit, so every public method here that touches views must only be
        // called after this has run.
        layoutLoadingCollectionBinding = LayoutLoadingCollectionBinding.inflate(layoutInflater, container, false)
        fragmentView = layoutLoadingCollectionBinding.root

        // Without arguments, no cover or style is known, so the bar only spins. A copy is read, so
        // a recreated fragment finds its arguments again.
        arguments?.let {
            getBundleData(Bundle(it))
        } ?: layoutLoadingCollectionBinding.progressBar.setIndeterminate(true)


        // Applies the style found in the arguments, or black on white when there was none.
        setColors()

        // With a maximum of 100 the percent can be written straight into progress.
        layoutLoadingCollectionBinding.progressBar.max = 100

        // The stall check starts when the view is created and keeps running until
        // autoDestroyFragment or onDestroyView stops it.
        startTimer()

        // Kept on while downloading; cleared by setCompleteProgressBar or by the no-space stage.
        requireActivity().window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // These run after getBundleData, so they hide the bar that it made visible until the
        // delayed reveal below.
        layoutLoadingCollectionBinding.progressBar.visibility = View.GONE
        layoutLoadingCollectionBinding.textViewError.visibility = View.GONE
        layoutLoadingCollectionBinding.textView.visibility = View.GONE

        // Show the progress only after the shimmer has run for a while
        handlerOnCreate.postDelayed({
            // Runs 4000 ms after creation unless setNoSpaceLeftError removed it first.
            layoutLoadingCollectionBinding.shimmerView.stopShimmer()
            layoutLoadingCollectionBinding.progressBar.visibility = View.VISIBLE
            layoutLoadingCollectionBinding.textView.visibility = View.VISIBLE
        }, 4000L)

        return fragmentView
    }

    /**
     * Ends the timer thread with the view so no more checks get posted.
     */
    override fun onDestroyView() {
        stopTimer()
        super.onDestroyView()
    }


    /**
     * Stage 2 carries a percent for one item, stages 4 and 5 mark an item finished, 6 marks an
     * image finished, and 112 closes the screen when there is no free space. Any other code does
     * nothing. offlineFileSizes gives bytes per item id; offlineImageSize is used only for its
     * count. When the fragment has no context the call is ignored.
     */
    fun onArticleDownloadedUpdateProgress(
        stage: Int,
        itemId: String,
        itemTag: String,
        progressValue: Int,
        offlineFileSizes: Map<String, Long>,
        offlineImageSize: Map<String, Int>
    ) {

        context?.let {
            // Read on every call, though only stage 112 uses it.
            val maxFreeSpace = TWXReaderSettings.maxFreeSpace(it)
            when (stage) {

                2 -> {
                    // Accepts a percent only for a known id and only if it is higher than the
                    // stored one, so repeated or late lower values are dropped.
                    if (offlineProgressZipFiles?.isNotEmpty() == true && offlineProgressZipFiles?.get(
                            itemId
                        ) != null && progressValue
                        > offlineProgressZipFiles!![itemId]!!
                    ) {
                        // Take out the old share, store the new percent, then add the new share.
                        // For example, a 1000-byte item going from 30 to 70 % subtracts 300 and
                        // adds 700.
                        calculateSizeDownloaded(offlineFileSizes, false, itemId)
                        offlineProgressZipFiles?.replace(itemId, progressValue)
                        calculateSizeDownloaded(offlineFileSizes, true, itemId)
                        calculateOfflineProgress(offlineFileSizes)
                    }
                }

                // A finished item counts at its full size whatever its last percent was, because
                // its percent is set to 100 between the subtract and the add.
                4 -> {
                    calculateSizeDownloaded(offlineFileSizes, false, itemId)
                    // replace does nothing for an id not in the map, and then both size calls also
                    // skip it, so the bytes stay unchanged.
                    offlineProgressZipFiles!!.replace(itemId, 100)
                    offlineProgressArticles!!.put(itemTag, stage.toString())
                    calculateSizeDownloaded(offlineFileSizes, true, itemId)

                    // The count is of distinct tags, so a tag finishing twice does not count
                    // toward completion.
                    if (offlineProgressArticles!!.size == offlineFileSizes.size) {
                        areAllZipsDownloaded = true
                    }
                    calculateOfflineProgress(offlineFileSizes)
                }
                // Same handling as stage 4.
                5 -> {
                    calculateSizeDownloaded(offlineFileSizes, false, itemId)
                    offlineProgressZipFiles!!.replace(itemId, 100)
                    offlineProgressArticles!!.put(itemTag, stage.toString())
                    calculateSizeDownloaded(offlineFileSizes, true, itemId)

                    if (offlineProgressArticles!!.size == offlineFileSizes.size) {
                        areAllZipsDownloaded = true
                    }
                    calculateOfflineProgress(offlineFileSizes)
                }

                // Images add no bytes; the percent is only recomputed.
                6 -> {
                    offlineProgressImages!!.put(itemTag, stage.toString())
                    if (offlineProgressImages!!.size == offlineImageSize.size) {
                        areAllImagesDownloaded = true
                    }
                    calculateOfflineProgress(offlineFileSizes)

                }

                100 -> {}
                101 -> {}
                110 -> {}
                112 -> {
                    // Only when no free space is left: the screen flag is released first, while
                    // the activity is still reachable, then the fragment is removed and the
                    // activity finished.
                    if (maxFreeSpace <= 0L) {
                        requireActivity().window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        autoDestroyFragment()
                        requireActivity().finish()
                    }
                }

                111 -> {}

            }
        }
    }

    /**
     * Forces 100 % whatever the byte counts say; calculateOfflineProgress never shows 100 by
     * itself.
     */
    fun setCompleteProgressBar() {

        // requireActivity throws when the fragment is detached; catching it still lets the bar be
        // set below.
        try {
            requireActivity().window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (e: Exception) {
            null
        }

        valueProgressBar = 100

        layoutLoadingCollectionBinding.progressBar.progress = valueProgressBar
        layoutLoadingCollectionBinding.textView.text = "$valueProgressBar %"

    }

    /**
     * With isSum false it subtracts the item's current share from sizeDownloaded; with isSum true
     * it adds it. It does nothing unless both maps hold the id, or once sizeDownloaded has gone
     * negative.
     */
    private fun calculateSizeDownloaded(
        offlineFileSizes: Map<String, Long>?,
        isSum: Boolean,
        id: String?
    ) {

        if (id != null && sizeDownloaded >= 0 && offlineFileSizes != null && offlineFileSizes[id] != null &&
            offlineProgressZipFiles != null && offlineProgressZipFiles?.get(id) != null
        ) {
            sizeDownloaded = if (!isSum) {
                // The share is (size / 100) * percent in whole numbers. For example, a 250-byte
                // file at 40 % gives 2 * 40 = 80. At 100 % it is the full size, as the add below
                // counts it.
                sizeDownloaded - if (offlineProgressZipFiles!![id] == 100) offlineFileSizes[id]!! else ((offlineFileSizes[id]!!) / 100) * offlineProgressZipFiles!![id]!!
            } else {
                // Whole-number division means an item under 100 bytes counts 0 until it reaches
                // 100 %. For example, 99 bytes at 50 % gives 0 * 50 = 0.
                val sizeToAdd = if (offlineProgressZipFiles!![id] != null && offlineProgressZipFiles!![id] == 100) {
                    offlineFileSizes[id]!!
                } else {
                    (offlineFileSizes[id]!! / 100) * offlineProgressZipFiles!![id]!!
                }

                sizeDownloaded + sizeToAdd
            }
        }
    }

    /**
     * Percent is 100 * sizeDownloaded / total, rounded down; for example, 350 of 1000 bytes gives
     * 35. Nothing changes when the total is 0 or the size has reached the total, so the bar stays
     * at its last value below 100.
     */
    private fun calculateOfflineProgress(offlineZipFiles: Map<String, Long>) {

        var sizeToCheck = sizeDownloaded

        if (sizeToDownloadTotal != 0L && sizeToCheck < sizeToDownloadTotal) {
            valueProgressBar = ((100 * sizeToCheck) / sizeToDownloadTotal).toInt()
            layoutLoadingCollectionBinding.progressBar.progress = valueProgressBar
            layoutLoadingCollectionBinding.textView.text = "$valueProgressBar %"

            if (areAllZipsDownloaded && !areAllImagesDownloaded && valueProgressBar != 100) {

                sizeToCheck = (offlineZipFiles.size + offlineProgressImages!!.size).toLong()
            }

            progressSizeFiles = sizeToCheck

        }

    }

    /**
     * cancel ends the timer thread and purge drops cancelled tasks; cancelling again is harmless,
     * so this may run more than once.
     */
    private fun stopTimer() {
        timer?.let {
            it.cancel()
            it.purge()
        }

    }

    /**
     * Each call makes a new Timer thread; onCreateView calls it once. The task runs on that
     * thread, so it posts the check to the main thread before reading any fields.
     */
    private fun startTimer() {

        timer = Timer()
        timerTask = object : TimerTask() {
            override fun run() {
                handler.post {
                    checkIfProgressHasChanged()
                }
            }
        }
        // Checks every 10 seconds whether the progress has moved
        timer?.schedule(timerTask, 10 * 1000L, 10 * 1000L)

    }




    /**
     * Counting goes 0 to 61, and the next unchanged check resets it to 0. A change in the percent
     * or any recorded error skips the count.
     */
    private fun checkIfProgressHasChanged() {

        if (retryProgressValue == valueProgressBar && downloadErrorCount <= 0) {
            if (retryCount <= maxRetryCount) retryCount++ else retryCount = 0
        }

        // Stored every tick so the next check compares against the latest value.
        retryProgressValue = valueProgressBar
    }


    /**
     * The timer stops first so no check runs on a removed fragment. commit throws
     * IllegalStateException once the activity's state is saved; catching it lets the caller go on
     * to finish the activity.
     */
    private fun autoDestroyFragment() {

        stopTimer()

        try {
            requireActivity().supportFragmentManager.beginTransaction().remove(this).commit()
        }catch (e: IllegalStateException){
            null
        }
    }

    /**
     * Seeds every item at 0 %, overwriting any stored percents, and switches the bar to a fixed
     * scale at 0. sizeDownloaded is left as it is.
     */
    fun setDefaultOfflineFileSizeProgress(offlineZipFiles: Map<String, Long>) {
        for ((key, _) in offlineZipFiles) {
            offlineProgressZipFiles!!.put(key, 0)
        }

        layoutLoadingCollectionBinding.progressBar.setIndeterminate(false)
        layoutLoadingCollectionBinding.progressBar.setProgress(0)

    }


    /**
     * Uses the style's text color for the bar, track and texts and its background color for the
     * view; without a style it falls back to black on white. fragmentView is asserted non-null, so
     * this needs onCreateView to have run.
     */
    private fun setColors() {
        if (style != null) {

            layoutLoadingCollectionBinding.progressBar.setIndicatorColor(
                TWXColorKit.parseColor(
                    style!!.textColor
                )
            )
            layoutLoadingCollectionBinding.progressBar.backgroundTintList =
                ColorStateList.valueOf(TWXColorKit.parseColor(style!!.backgroundColor))
            layoutLoadingCollectionBinding.progressBar.progressTintList =
                ColorStateList.valueOf(TWXColorKit.parseColor(style!!.textColor))
            layoutLoadingCollectionBinding.progressBar.trackColor =
                TWXColorKit.parseColor(style!!.textColor!!, .1)
            layoutLoadingCollectionBinding.textView.setTextColor(TWXColorKit.parseColor(style!!.textColor))
            layoutLoadingCollectionBinding.textViewError.setTextColor(
                TWXColorKit.parseColor(style!!.textColor)
            )
            fragmentView!!.setBackgroundColor(
                TWXColorKit.parseColor(style!!.backgroundColor)
            )
        } else {
            layoutLoadingCollectionBinding.progressBar.setIndicatorColor(Color.BLACK)
            layoutLoadingCollectionBinding.progressBar.backgroundTintList =
                ColorStateList.valueOf(Color.WHITE)
            layoutLoadingCollectionBinding.progressBar.progressTintList =
                TWXColorKit.setButtonColorTint(Color.BLACK, Color.BLACK, Color.BLACK)
            layoutLoadingCollectionBinding.progressBar.trackColor =
                TWXColorKit.parseColor(Color.BLACK, .1)
            layoutLoadingCollectionBinding.textView.setTextColor(Color.BLACK)
            layoutLoadingCollectionBinding.textViewError.setTextColor(
                Color.BLACK
            )
            fragmentView!!.setBackgroundColor(Color.WHITE)
        }


    }


    /**
     * Reloads cover, style and progress after creation. getBundleData empties the given bundle, so
     * the caller's bundle is cleared. A null bundle only makes the bar spin.
     */
    fun setData(bundle: Bundle?) {

        bundle?.let {

            getBundleData(it)

            setColors()
        } ?: layoutLoadingCollectionBinding.progressBar.setIndeterminate(true)
    }

    /**
     * Zero or missing values keep the current ones. The bar is not redrawn here; the next progress
     * update uses the new values.
     */
    fun setTotalToDownload(bundle: Bundle?) {
        bundle?.let {
            if (it.getLong("totalSizeToDownload", 0L) != 0L) {
                sizeToDownloadTotal = it.getLong("totalSizeToDownload")
            }
            if (it.getLong("sizedownloaded", 0L) != 0L) {
                sizeDownloaded = it.getLong("sizedownloaded")
            }
        }
    }

    /**
     * API 33 and later use the typed getters; older versions use the deprecated untyped ones.
     */
    @Suppress("DEPRECATION")
    private fun getBundleData(bundle: Bundle) {
        val item: TWXContentItem?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            item = bundle.getParcelable(
                FIRST_CONTENT_ITEM,
                TWXContentItem::class.java
            )
        } else {
            item = bundle.getParcelable(FIRST_CONTENT_ITEM)
        }

        // The view may not be measured yet, so this URL only decides whether there is a cover at
        // all.
        val imageUrl = item?.getCoverImageUrl(
            false,
            layoutLoadingCollectionBinding.imageView.width,
            layoutLoadingCollectionBinding.imageView.height
        )

        imageUrl?.let {
            layoutLoadingCollectionBinding.imageView.visibility = View.VISIBLE

            // Load the cover once the image view has been measured
            layoutLoadingCollectionBinding.imageView.post(Runnable {
                // If the view still has no size after the post, no image is loaded.
                if (layoutLoadingCollectionBinding.imageView.width > 0 && layoutLoadingCollectionBinding.imageView.height > 0) {
                    val url = item!!.getCoverImageUrl(
                        false,
                        layoutLoadingCollectionBinding.imageView.width,
                        layoutLoadingCollectionBinding.imageView.height
                    )
                    Picasso.get().load(url).into(layoutLoadingCollectionBinding.imageView)
                }
            })
        }


        if (bundle.getLong("sizedownloaded", 0L) != 0L) {
            sizeDownloaded = bundle.getLong("sizedownloaded")
        }

        val bundleStyle: TWXCollectionStyle?

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The style is read as a Parcelable and cast; when it is missing, the previous style
            // and colors stay.
            if (bundle.getParcelable(
                    STYLE,
                    Parcelable::class.java
                ) != null
            ) {
                bundleStyle = bundle.getParcelable(
                    STYLE,
                    Parcelable::class.java
                ) as TWXCollectionStyle?
                style = bundleStyle
                setColors()
            }
        } else {
            if (bundle.getParcelable<Parcelable>(STYLE) != null) {
                bundleStyle = bundle.getParcelable(STYLE)
                style = bundleStyle
                setColors()
            }
        }


        // Each map is replaced only when its key is present. The cast checks only that the value
        // is a map; its key and value types are not checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            if (bundle.getSerializable(
                    "offlineProgressImages",
                    Serializable::class.java
                ) != null
            ) {

                offlineProgressImages =
                    bundle.getSerializable(
                        "offlineProgressImages",
                        Serializable::class.java
                    ) as? MutableMap<String, String>
            }
            if (bundle.getSerializable(
                    "offlineProgressZipFiles",
                    Serializable::class.java
                ) != null
            ) {

                offlineProgressZipFiles =
                    bundle.getSerializable(
                        "offlineProgressZipFiles",
                        Serializable::class.java
                    ) as? MutableMap<String, Int>
            }

            if (bundle.getSerializable(
                    "offlineProgressArticles",
                    Serializable::class.java
                ) != null
            ) {

                offlineProgressArticles =
                    bundle.getSerializable(
                        "offlineProgressArticles",
                        Serializable::class.java
                    ) as? MutableMap<String, String>
            }

        } else {
            if (bundle.getSerializable("offlineProgressImages") != null) {

                offlineProgressImages =
                    bundle.getSerializable("offlineProgressImages") as? MutableMap<String, String>
            }
            if (bundle.getSerializable("offlineProgressZipFiles") != null) {

                offlineProgressZipFiles =
                    bundle.getSerializable("offlineProgressZipFiles") as? MutableMap<String, Int>
            }

            if (bundle.getSerializable("offlineProgressArticles") != null) {

                offlineProgressArticles =
                    bundle.getSerializable("offlineProgressArticles") as? MutableMap<String, String>
            }
        }


        // Read before the recompute below so the percent uses the restored total.
        if (bundle.getLong("totalSizeToDownload", 0L) != 0L) {
            sizeToDownloadTotal = bundle.getLong("totalSizeToDownload")
        }

        // The bar is recomputed only when both size maps are present; the image map only gates
        // this and is not used otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            if (bundle.getSerializable(
                    "offlineZipFilesSize",
                    Serializable::class.java
                ) != null && bundle.getSerializable(
                    "offlineImagesSize",
                    Serializable::class.java
                ) != null
            ) {

                val offlineZipFilesSize = bundle.getSerializable(
                    "offlineZipFilesSize",
                    Serializable::class.java
                ) as? Map<String, Long>

                val offlineImagesSize = bundle.getSerializable(
                    "offlineImagesSize",
                    Serializable::class.java
                ) as? Map<String, Int>

                if (offlineZipFilesSize != null && offlineImagesSize != null) {
                    calculateOfflineProgress(offlineZipFilesSize)
                }
            }

        } else {
            if (bundle.getSerializable("offlineZipFilesSize") != null && bundle.getSerializable("offlineImagesSize") != null) {

                val offlineZipFilesSize =
                    bundle.getSerializable("offlineZipFilesSize") as? Map<String, Long>
                val offlineImagesSize =
                    bundle.getSerializable("offlineImagesSize") as? Map<String, Int>

                if (offlineZipFilesSize != null && offlineImagesSize != null) {
                    calculateOfflineProgress(offlineZipFilesSize)
                }

            }
        }

        // On the onCreateView path this is hidden again right after, until the delayed reveal.
        layoutLoadingCollectionBinding.progressBar.visibility = View.VISIBLE
        layoutLoadingCollectionBinding.progressBar.setIndeterminate(false)

        // The bundle is emptied after reading; onCreateView passes a copy, so the fragment's own
        // arguments stay for a recreation.
        bundle.clear()
    }

    

    private fun makeMessageAndButtonDisappearAndReappear() {

        val handler = Handler(Looper.getMainLooper())

        layoutLoadingCollectionBinding.progressBar.visibility = View.GONE
        val timerTaskLocal: TimerTask
        var timerLocal: Timer? = Timer()

        timerTaskLocal = object : TimerTask() {
            override fun run() {
                handler.post(Runnable {
                })
            }
        }
        timerLocal?.schedule(timerTaskLocal, 500, 500)


    }

    fun setNoSpaceLeftError(message: String) {
        // Removes the pending reveal so it cannot show the bar over the error message.
        handlerOnCreate.removeCallbacksAndMessages(null)
        layoutLoadingCollectionBinding.shimmerView.stopShimmer()
        layoutLoadingCollectionBinding.progressBar.visibility = View.GONE
        layoutLoadingCollectionBinding.textView.visibility = View.GONE
        layoutLoadingCollectionBinding.textViewError.visibility = View.VISIBLE
        layoutLoadingCollectionBinding.textViewError.text = message
    }

    /**
     * Bundle keys; callers must put values under these exact strings.
     */
    companion object {
        const val TITLE = "title"
        const val FIRST_CONTENT_ITEM = "fisrtContentItem"
        const val STYLE = "style"
    }

    /**
     * There is no reset here, so one error stops stall counting for the rest of the fragment's
     * life.
     */
    fun increaseDownloadError() {
        downloadErrorCount++
    }


}
