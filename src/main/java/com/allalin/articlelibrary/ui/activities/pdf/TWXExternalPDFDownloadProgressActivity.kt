/*
 * Reads the project, collection and item from the intent and names a cache file after the last
 * path segment of the "url" extra. It streams that address into the file on an IO coroutine,
 * posting each new whole percent to the progress bar and label on the main thread. When the
 * download finishes it opens the file in the PDF screen through launcher. When an IOException is
 * thrown, the partial file is deleted and the progress views are replaced by the error text.
 */
package com.allalin.articlelibrary.ui.activities.pdf

import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.databinding.LayoutLoadingCollectionBinding
import com.allalin.articlelibrary.kits.TWXFileKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXBaseActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

/**
 * Downloads a PDF from a web address (extra "url") into the cache with its progress shown, then
 * opens it in the PDF screen; this screen closes when the PDF screen does. A failed download shows
 * its error.
 */
class TWXExternalPDFDownloadProgressActivity : TWXBaseActivity() {

    private lateinit var binding: LayoutLoadingCollectionBinding

    /**
     * Registered as a field initializer, so it exists before the activity starts, as result
     * launchers require. Any result, whether OK or cancelled, finishes this screen.
     */
    private val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { finish() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        project = intent.getParcelableExtra("project")
        collection = intent.getParcelableExtra("collection")
        contentItem = intent.getParcelableExtra("contentItem")
        val url = intent.getStringExtra("url")!!
        val file = File(TWXFileKit.cachePath(this), Uri.parse(url).lastPathSegment!!)

        binding = LayoutLoadingCollectionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        configureWithProject(project, true, file.name)
        // Matches the 0–100 percent computed in download.
        binding.progressBar.max = 100

        // The network call and the file writes run on the IO dispatcher, and every view change is
        // switched back to Main.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                download(url, file)
                withContext(Dispatchers.Main) {
                    // project!! throws if the intent carried no "project" extra.
                    TWXNavigator.navigateToPDFController(
                        file.path, project!!, collection, this@TWXExternalPDFDownloadProgressActivity, launcher,
                        contentItem, null, 0
                    )
                }
            } catch (e: IOException) {
                // A non-2xx response reaches here too, because download throws it as an
                // IOException. Other exception types are not caught here.
                TWXLogger.error("PDF download of $url failed", e)
                // Removes the partly written file so the cache does not keep a truncated PDF under
                // this name.
                file.delete()
                withContext(Dispatchers.Main) {
                    binding.shimmerView.hideShimmer()
                    binding.progressBar.visibility = View.GONE
                    binding.textView.visibility = View.GONE
                    binding.textViewError.text = getString(R.string.pdf_download_failed)
                    binding.textViewError.visibility = View.VISIBLE
                }
            }
        }
    }

    private suspend fun download(url: String, file: File) {
        // execute() blocks until the response arrives, which is why callers run download on the IO
        // dispatcher. use closes the response even when the body throws.
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code()}")
            val body = response.body()!!
            // Creates the cache directory if it does not exist yet, before the output stream
            // opens.
            file.parentFile!!.mkdirs()
            var done = 0L
            // Starts at -1 so the first chunk always posts, even when it rounds to 0%.
            var shown = -1
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var read = input.read(buffer)
                    while (read != -1) {
                        output.write(buffer, 0, read)
                        done += read
                        // Computed in Long to avoid Int overflow. For example, 500,000 of
                        // 2,000,000 bytes gives 50,000,000 / 2,000,000 = 25. An unknown length
                        // (-1) or a length of 0 keeps the bar at 0.
                        val percent = if (body.contentLength() > 0) (done * 100 / body.contentLength()).toInt() else 0
                        // The main thread is only hit when the whole percent changes, so there are
                        // at most about 101 updates however many buffers are read.
                        if (percent != shown) {
                            shown = percent
                            withContext(Dispatchers.Main) {
                                binding.progressBar.progress = percent
                                binding.textView.text = "$percent %"
                            }
                        }
                        read = input.read(buffer)
                    }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDatabaseError(e: Exception?) {
        // The message may be null when the exception or its message is null.
        TWXAlerter.showError(e?.message, this)
    }
}
