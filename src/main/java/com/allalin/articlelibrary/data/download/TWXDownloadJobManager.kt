/*
 * Each job is a FutureTask on a cached thread pool, entered in jobs under its key by start, which
 * skips a key already taken; the task removes its own entry when its work ends. Stops remove the
 * entry and cancel with interrupt, and fetch throws InterruptedIOException when it sees the
 * interrupt between buffer reads, which downloadItem reports as stage 5 unless pauseArticle marked
 * the item first. A broken item archive stays on disk, and the next attempt asks only for its
 * remainder with a Range header.
 */
package com.allalin.articlelibrary.data.download

import android.content.Context
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import com.allalin.articlelibrary.data.download.models.TWXOfflineInfo
import com.allalin.articlelibrary.data.retrofit.TWXDistributionPlatformApi
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXFileKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import okhttp3.ResponseBody
import retrofit2.Call
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.zip.ZipInputStream

/**
 * Runs the downloads: an item's archive, unpacked where the item's localPath points; the items and
 * cover images of collections kept offline; a project's search database. Progress goes to
 * TWXDownloadSubscribe. Jobs are keyed by item id, "offline_<tag>" or "search_<project id>".
 */
class TWXDownloadJobManager internal constructor(internal val context: Context) {

    /**
     * task is lateinit because its lambda captures this Job for jobs.remove(key, job); projectId
     * lets jobs be found per project.
     */
    private class Job(val projectId: String) {
        lateinit var task: FutureTask<Unit>
    }

    /** An error answer of the server, its message the server's error text. */
    private class ServerException(message: String?) : IOException(message)

    private val executor = Executors.newCachedThreadPool()
    /**
     * A key stays from start until its work ends or a stop removes it.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    /**
     * Item ids inside downloadItem, including items of an offline job, which is keyed otherwise.
     */
    private val downloadingItems = ConcurrentHashMap.newKeySet<String>()
    /**
     * Ids marked by pauseArticle; downloadItem takes its id out when interrupted and then sends no
     * stage 5.
     */
    private val pausedItems = ConcurrentHashMap.newKeySet<String>()

    fun isDownloadingProject(projectId: String): Boolean = jobs.values.any { it.projectId == projectId }

    /**
     * Also finds an item fetched inside an offline job, through downloadingItems.
     */
    fun isDownloadingArticle(tag: String): Boolean = jobs.containsKey(tag) || downloadingItems.contains(tag)

    /** Downloads one item (its id is the tag of its updates); a paused download resumes where it stopped. */
    fun addArticleJob(project: TWXProject, item: TWXContentItem) {
        start(item.id, project.id) { downloadItem(project, item, item.id) }
    }

    /** Stops an item's download and keeps what came so far for the next start. */
    fun pauseArticle(tag: String) {
        // Marked before the cancel, so the interrupted thread finds the mark; the next
        // addArticleJob resumes the kept archive part.
        pausedItems.add(tag)
        jobs.remove(tag)?.task?.cancel(true)
    }

    fun stopArticles(project: TWXProject) {
        // filterValues copies the matching entries, so jobs can change during the loop; nothing is
        // marked paused, so running items report stage 5.
        jobs.filterValues { it.projectId == project.id }.keys.forEach { jobs.remove(it)?.task?.cancel(true) }
    }

    /**
     * Renames the .part only after the whole body arrived, so a broken download leaves the stored
     * database as it was; errors and cancels give false.
     */
    fun addSearchDatabaseJob(projectId: String, listener: TWXCallbackWithResult<Boolean?>) {
        start("search_$projectId", projectId) {
            val stored = try {
                val file = TWXDatabaseHelper.getSearchDBPath(context, projectId)
                val part = File(file.path + ".part")
                file.parentFile!!.mkdirs()
                fetch(api(projectId).searchDatabase(projectId), part, null)
                part.renameTo(file)
            } catch (exception: IOException) {
                TWXLogger.error("Search database of $projectId", exception)
                false
            }
            // Called on the pool thread.
            listener.callback(stored)
        }
    }

    /** Works out the sizes (on a background thread) and returns the tag the download will have. */
    fun canOfflineDownload(project: TWXProject, collections: Array<TWXCollection>, callback: TWXCallbackWithResult<TWXOfflineInfo?>): String? {
        // Any exception becomes an all-zero info carrying it; the callback runs on the pool
        // thread.
        executor.execute {
            callback.callback(
                try {
                    offlineInfo(project, collections)
                } catch (exception: Exception) {
                    TWXOfflineInfo(0, 0, 0, emptyMap(), emptyMap(), 0, exception)
                }
            )
        }
        // E.g. collection ids a, b give a_b, but b, a give b_a.
        return tagOf(collections)
    }

    /**
     * Downloads the missing items of the collections, then their cover images; updates are tagged
     * "offline_<tag>_<item id or image address>" and a complete download marks the collections
     * offline and ends with onDownloadOfflineComplete(tag).
     */
    fun startDownloadingCollections(project: TWXProject, collections: Array<TWXCollection>): String? {
        val tag = tagOf(collections)
        val key = "offline_$tag"
        start(key, project.id) {
            val items = itemsOf(project, collections)
            var complete = true
            for (item in items) {
                // Stops quietly once a stop removed the key.
                if (!jobs.containsKey(key)) return@start
                if (!item.isDownloaded(context)) {
                    // downloadItem comes first in the && so it still runs after an earlier
                    // failure.
                    complete = downloadItem(project, item, "${key}_${item.id}") && complete
                }
            }
            for ((item, url) in imagesOf(items)) {
                if (!jobs.containsKey(key)) return@start
                try {
                    val file = File(TWXDownloadManager.imagePath(context, url))
                    if (!file.exists()) {
                        file.parentFile!!.mkdirs()
                        // Renamed only when whole, so an interrupted image never passes the exists
                        // check.
                        val part = File(file.path + ".part")
                        fetch(api(project.id).file(url), part, null)
                        part.renameTo(file)
                    }
                    TWXDownloadSubscribe.update(TWXArticleUpdate("${key}_$url", 6, item, 100))
                } catch (exception: IOException) {
                    // Any IOException, including the one fetch throws on a cancel, counts as this
                    // image's failure.
                    complete = false
                    failed(TWXArticleUpdate("${key}_$url", 5, item, 0, exception))
                }
            }
            if (complete) {
                val collectionsDao = TWXDatabaseHelper.getDatabase(context)!!.collectionsDao()
                // Reloads each collection and writes it back with isOffline set; ids no longer
                // stored are skipped.
                collections.forEach { collection -> collectionsDao.getById(collection.id)?.let { it.isOffline = true; collectionsDao.insert(it) } }
                TWXDownloadSubscribe.offlineComplete(tag)
            }
        }
        return tag
    }

    fun stopDownloadingCollections(project: TWXProject, collections: Array<TWXCollection>) {
        // The collections must be in the order used to start, as tagOf keeps their order.
        jobs.remove("offline_" + tagOf(collections))?.task?.cancel(true)
    }

    fun stopDownloadingCollections(project: TWXProject, collection: TWXCollection) {
        stopDownloadingCollections(project, arrayOf(collection))
    }

    fun isOfflineDownloaded(project: TWXProject, collections: Array<TWXCollection>, callback: TWXCallbackWithResult<Boolean?>) {
        executor.execute {
            val items = itemsOf(project, collections)
            callback.callback(items.all { it.isDownloaded(context) } &&
                    imagesOf(items).all { File(TWXDownloadManager.imagePath(context, it.second)).exists() })
        }
    }

    private fun start(key: String, projectId: String, work: () -> Unit) {
        val job = Job(projectId)
        job.task = FutureTask {
            try {
                work()
            } finally {
                // Removes only while the entry is still this Job, so a newer job under the same
                // key stays.
                jobs.remove(key, job)
            }
        }
        // When another job holds the key, this task is dropped without running.
        if (jobs.putIfAbsent(key, job) == null) {
            executor.execute(job.task)
        }
    }

    /**
     * E.g. ids 7 and 9 give 7_9.
     */
    private fun tagOf(collections: Array<TWXCollection>): String = collections.joinToString("_") { it.id }

    private fun api(projectId: String): TWXDistributionPlatformApi = TWXRetrofitBase.getDistributionApi(context, projectId, false)!!

    private fun itemsOf(project: TWXProject, collections: Array<TWXCollection>): List<TWXContentItem> {
        val itemDao = TWXDatabaseHelper.getDatabase(context)!!.itemDao()
        return collections.flatMap { itemDao.getAllFromCollectionId(project.id, it.id) }.filter { it.hasContent }
    }

    private fun imagesOf(items: List<TWXContentItem>): List<Pair<TWXContentItem, String>> {
        return items.flatMap { item ->
            item.imageLibrary.orEmpty().values.filter { it.startsWith("http") }.map { item to it }
        }.distinctBy { it.second }
    }

    private fun offlineInfo(project: TWXProject, collections: Array<TWXCollection>): TWXOfflineInfo {
        val items = itemsOf(project, collections)
        val missing = items.filter { !it.isDownloaded(context) }
        val totalSize = items.sumOf { it.contentSize }
        val toDownload = missing.sumOf { it.contentSize }
        val throwable = if (toDownload > TWXReaderSettings.maxFreeSpace(context)) Exception("ERROR_NOT_ENOUGH_SPACE") else null
        return TWXOfflineInfo(
            totalSize, toDownload, missing.size,
            items.associate { it.id to it.contentSize },
            imagesOf(items).associate { it.second to File(TWXDownloadManager.imagePath(context, it.second)).length().toInt() },
            totalSize, throwable
        )
    }

    /**
     * Downloads the item's archive (resuming a kept part), unpacks it into the item's folder and
     * fetches the web template it names. Returns whether the item is stored.
     */
    private fun downloadItem(project: TWXProject, item: TWXContentItem, tag: String): Boolean {
        // Added first so isDownloadingArticle sees the item; the finally takes it out.
        downloadingItems.add(item.id)
        var progress = 0
        try {
            TWXDownloadSubscribe.update(TWXArticleUpdate(tag, 1, item, 0))
            // The archive lies beside the folder, so deleting the folder before unpacking keeps
            // it.
            val folder = File(item.localPath(context)!!)
            val archive = File(folder.path + ".zip")
            folder.parentFile!!.mkdirs()
            // E.g. 4096 bytes held send bytes=4096-.
            val range = if (archive.exists()) "bytes=${archive.length()}-" else null
            // Stage 2 goes out only when the percent rises, not for every buffer.
            fetch(api(project.id).archive(project.id, item.id, range), archive) { percent ->
                if (percent > progress) {
                    progress = percent
                    TWXDownloadSubscribe.update(TWXArticleUpdate(tag, 2, item, percent))
                }
            }
            // Clears files of an earlier version before unpacking.
            TWXFileKit.deleteRecursive(folder)
            unzip(archive, folder)
            archive.delete()
            val template = item.contentTemplate
            if (!template.isNullOrEmpty()) {
                val file = File(TWXFileKit.templatesPath(context), "$template.html")
                if (!file.exists()) {
                    file.parentFile!!.mkdirs()
                    fetch(api(project.id).template(project.id, template), file, null)
                }
            }
            TWXDownloadSubscribe.update(TWXArticleUpdate(tag, 4, item, 100))
            return true
        } catch (exception: InterruptedIOException) {
            // A pause keeps quiet; a stop tells the screens the job was cancelled
            if (!pausedItems.remove(item.id)) {
                TWXDownloadSubscribe.update(TWXArticleUpdate(tag, 5, item, progress))
            }
        } catch (exception: ServerException) {
            failed(TWXArticleUpdate(tag, 112, item, progress, exception))
        } catch (exception: IOException) {
            // The two catches above must stay before this one, as both exceptions are
            // IOExceptions; 112 is sent when no free space is left.
            failed(TWXArticleUpdate(tag, if (TWXReaderSettings.maxFreeSpace(context) <= 0) 112 else 5, item, progress, exception))
        } finally {
            downloadingItems.remove(item.id)
        }
        return false
    }

    private fun failed(update: TWXArticleUpdate) {
        TWXLogger.error("Download of ${update.tag} failed", update.throwable)
        TWXDownloadSubscribe.update(update)
        TWXDownloadSubscribe.failed(update)
    }

    /**
     * Writes the answer into target, after what it holds when the server sends the rest (206);
     * progress gets the percentage done.
     */
    private fun fetch(call: Call<ResponseBody>, target: File, progress: ((Int) -> Unit)?) {
        val response = call.execute()
        if (!response.isSuccessful) {
            throw ServerException(TWXRetrofitBase.errorOf(response).message)
        }
        // 206 only answers a Range request, so the rest is appended; any other success rewrites
        // target.
        val append = response.code() == 206
        val start = if (append) target.length() else 0L
        response.body()!!.use { body ->
            val length = body.contentLength()
            // E.g. 4096 bytes held and 12288 sent give total 16384; after one 4096 read, done is
            // 8192, which is 50 %.
            val total = start + length
            var done = start
            FileOutputStream(target, append).use { out ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        // Checked before each read, so a cancel(true) ends the loop once the
                        // current read returns; the bytes written so far stay.
                        if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        done += read
                        // Skipped when the length is unknown (-1) or 0; the Long product avoids
                        // Int overflow.
                        if (length > 0) progress?.invoke((done * 100 / total).toInt())
                    }
                }
            }
        }
    }

    /**
     * Parents are made because a file entry may come before its directory's entry; copyTo stops at
     * the end of the current entry.
     */
    private fun unzip(archive: File, folder: File) {
        ZipInputStream(archive.inputStream()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val file = File(folder, entry.name)
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    file.parentFile!!.mkdirs()
                    FileOutputStream(file).use { zip.copyTo(it) }
                }
                entry = zip.nextEntry
            }
        }
    }
}
