/*
 * Parses the bundled sample-article publication.xml with TWXPublicationXmlHandler, then lays out
 * one page at a time in a TWXPageCollectionView. The view's adapter talks to a proxy listener,
 * which answers with fixed file URLs and the shared ExoPlayer and records every call it gets. Each
 * test then checks either a view holder looked up by its layer id or the calls the adapter made.
 * Timed behaviour is driven by advancing Robolectric's main looper, and touch behaviour by feeding
 * MotionEvents straight to the view.
 */
package com.allalin.pageslibrary

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityOptionsCompat
import androidx.media3.exoplayer.ExoPlayer
import com.allalin.articlelibrary.ui.detail.article.model.TWXPublication
import com.allalin.articlelibrary.ui.detail.handler.TWXPublicationXmlHandler
import com.allalin.articlelibrary.ui.detail.tasks.TWXArticleXmlProcessTask
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.models.TWXAction
import com.allalin.pageslibrary.models.TWXArticle
import com.allalin.pageslibrary.models.TWXPage
import com.allalin.pageslibrary.models.interfaces.TWXCallbackAnalyticEvent
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener
import com.allalin.pageslibrary.viewholders.background.TWXBackgroundViewHolder
import com.allalin.pageslibrary.views.movie.TWXMoviePlayer
import com.allalin.pageslibrary.views.recyclerview.TWXPageCollectionView
import com.squareup.picasso.Picasso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import javax.xml.parsers.SAXParserFactory

/**
 * Pages of the sample article drawn by TWXPageCollectionView and TWXArticleRecyclerPageAdapter; the
 * adapter's listener (the detail page's controller) answers with fixed files and records the calls.
 */
@RunWith(RobolectricTestRunner::class)
class TWXArticlePageViewTest {

    private lateinit var activity: Activity
    /**
     * Built for each test and handed out by getMovieHolderPlayer, so the movie test can check that
     * the layer got this very instance.
     */
    private lateinit var player: ExoPlayer
    /**
     * Every listener call in order, as the method name and its arguments (empty when there are
     * none); tests filter this list by name.
     */
    private val calls = mutableListOf<Pair<String, List<Any?>>>()

    private val listener by lazy {
        // A dynamic proxy stands in for the adapter's listener, so only the methods named below
        // give real answers.
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TWXArticleRecyclerPageAdapter.AdapterListener::class.java)) { _, method, args ->
            calls += method.name to (args?.toList() ?: emptyList())
            when (method.name) {
                "getWebviewUrl" -> "file:///article/publication/text.html"
                "getVideoUrlPlayer" -> "file:///article/publication/movie.mp4"
                "getBackgroundUrl", "getButtonNormalUrl", "getButtonClickUrl" -> ""
                "getMovieHolderPlayer" -> player
                "getImageSequenceUrl" -> File("/article/publication/seq_00${args!![1]}.png")
                "isPageVisible" -> true
                "hashCode" -> 0
                else -> if (method.returnType == Boolean::class.javaPrimitiveType) false else null
            }
        } as TWXArticleRecyclerPageAdapter.AdapterListener
    }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        player = ExoPlayer.Builder(activity).build()
        try {
            Picasso.setSingletonInstance(Picasso.Builder(activity).build())
        } catch (_: IllegalStateException) {
            // already set by an earlier test of this run
        }
    }

    private fun samplePages(): List<TWXPage> {
        val handler = TWXPublicationXmlHandler(arrayOf("publication"), object : TWXArticleXmlProcessTask.TWXArticleXmlProcessTaskListener {
            override fun onArticleAndPublicationLoaded(article: TWXArticle?, publication: TWXPublication?, articleFile: File?) {}
            override fun onArticleAndPublicationError(e: Exception?) {}
            override fun setDimensions(xmlWidth: Int, xmlHeight: Int) {}
        })
        // The handler is fed directly by a SAX parser, so neither the task nor its files are
        // involved; the listener given here ignores every callback.
        SAXParserFactory.newInstance().newSAXParser().parse(javaClass.getResourceAsStream("/sample-article/publication.xml"), handler)
        // Pages come from the first article's portrait list. The tests use page 0 for background,
        // text and button, and page 1 for movie and image sequence.
        return handler.article!![0].getPortraitPages()!!
    }

    /** The page at half its size, laid out in the activity [width] pixels wide; [pager] hears the outer pager's state. */
    private fun show(page: TWXPage, width: Int = 384, pager: (Boolean) -> Unit = {}): TWXPageCollectionView {
        // The same listener goes to both the view and the adapter, so pager hears the outer pager
        // state from either of them.
        val vp2Listener = com.allalin.pageslibrary.views.viewpager.TWXViewPager.OnViewPager2Listener { pager(it) }
        val pageView = TWXPageCollectionView(activity, null, vp2Listener)
        pageView.setScale(0.5)
        pageView.setAdapter(
            TWXArticleRecyclerPageAdapter(
                activity, launcher, page, listener,
                object : TWXCallbackAnalyticEvent {
                    override fun callback(eventName: String?, value: String?) {}
                },
                object : TWXWebViewListener {
                    override fun onGetCustomVars(url: String, view: WebView, context: android.content.Context) {}
                    override fun onSetCustomVars(url: String, context: android.content.Context) {}
                },
                vp2Listener, "AllalinContentRepository", "AllalinCustomFonts", false
            )
        )
        activity.setContentView(pageView)
        // Measuring and laying out by hand, at the given width and 512 pixels high, places the
        // items at once. Holders can then be looked up without a frame being drawn.
        pageView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(512, View.MeasureSpec.EXACTLY))
        pageView.layout(0, 0, width, 512)
        return pageView
    }

    /**
     * Its launches do nothing, so anything a layer opens leaves the test's state unchanged.
     */
    private val launcher = object : ActivityResultLauncher<Intent>() {
        override fun launch(input: Intent, options: ActivityOptionsCompat?) {}
        override fun unregister() {}
        override fun getContract() = ActivityResultContracts.StartActivityForResult()
    }

    @Test
    fun firstPageShowsItsBackgroundAndText() {
        val page = samplePages()[0]
        val pageView = show(page)

        assertTrue(pageView.getItemViewHolder("bg_${page.id}_0_0") is TWXBackgroundViewHolder)
        assertTrue(calls.any { it.first == "getBackgroundUrl" })
        // The holder for layer 11 is a WebView; Robolectric's shadow records the URL it was told
        // to load without rendering it.
        val text = pageView.getItemViewHolder("11").baseView as WebView
        assertEquals("file:///article/publication/text.html", shadowOf(text).lastLoadedUrl)
    }

    @Test
    fun buttonActionGoesToThePageItNames() {
        val pageView = show(samplePages()[0])

        pageView.getItemViewHolder("12").baseView.performClick()

        // single fails unless the click caused exactly one onButtonClicked; the action is that
        // call's first argument.
        val action = calls.single { it.first == "onButtonClicked" }.second[0] as TWXAction
        assertEquals("pagelink", action.actionWidget)
        assertEquals("sample-article", action.article)
        assertEquals(2, action.page)
    }

    @Test
    fun movieLayerGetsAPlayerForItsFile() {
        val pageView = show(samplePages()[1])

        val movie = pageView.getItemViewHolder("21").baseView as TWXMoviePlayer
        assertSame(player, movie.player)
        assertEquals("file:///article/publication/movie.mp4", movie.url)
    }

    @Test
    fun imageSequencePlaysOnceAndAgainWhenItsPageComesBack() {
        val pageView = show(samplePages()[1])
        fun frames() = calls.filter { it.first == "getImageSequenceUrl" }.map { it.second[1] }
        // Advancing the fake clock by 10 seconds runs every frame the sequence posts. The sequence
        // asks for frames 0, 1 and 2 once, then stops rather than looping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(listOf(0, 1, 2), frames())

        // Pausing and resuming the view restarts the sequence from frame 0, so its second run
        // appends 0, 1 and 2 again.
        pageView.onPause()
        pageView.onResume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(listOf(0, 1, 2, 0, 1, 2), frames())
    }

    @Test
    fun aHorizontalDragHoldsTheOuterPagerOnlyUntilItsFingerLifts() {
        val pager = mutableListOf<Boolean>()
        val pageView = show(samplePages()[0], width = 200) { pager += it }
        pageView.setScrollDirection(1) // horizontal, across a page wider than the view
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state; only x and
        // the action vary here, and y stays at 300.
        fun touch(action: Int, x: Float) = pageView.onTouchEvent(MotionEvent.obtain(0, 0, action, x, 300f, 0))
        touch(MotionEvent.ACTION_DOWN, 150f)
        // A 100-pixel drag to the left, from x 150 to x 50.
        touch(MotionEvent.ACTION_MOVE, 50f)
        touch(MotionEvent.ACTION_UP, 50f)
        // After the drag and its lift, the last state the view reported to the pager listener is
        // true.
        assertEquals(true, pager.last())

        touch(MotionEvent.ACTION_DOWN, 150f)
        touch(MotionEvent.ACTION_UP, 150f)
        // A tap with no movement ends with false reported to the pager listener.
        assertEquals(false, pager.last())
    }
}
