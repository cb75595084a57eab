/*
 * Keeps the app's files under internal storage and moves older folders there from the app-specific
 * external files directory. It also offers general file helpers: existence checks, create, copy,
 * delete, size, listing, byte and text I/O, and MD5 checksums. The cachesPath overloads build
 * every public path as "<filesDir>/<name>", while oldCachesPath builds the old location under
 * getExternalFilesDir(null). checkIfMovesToDataAreNeeded only reports whether any plain or
 * dot-prefixed old folder for fonts, content repository or cache exists. moveEverythingToData then
 * runs moveFolderToData once per folder, which copies each old tree into place and deletes the
 * source.
 */
package com.allalin.articlelibrary.kits

import android.content.Context
import android.text.TextUtils
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.allalin.Allalin
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

object TWXFileKit {
    /**
     * Returns the absolute path of the app-specific external files directory, or null when
     * getExternalFilesDir(null) returns null, which callers treat as "no old location".
     */
    private fun oldCachesPath(context: Context): String? {
        return if (context.applicationContext.getExternalFilesDir(null) != null) context.applicationContext.getExternalFilesDir(null)!!.absolutePath else null
    }

    /**
     * Gives "<externalFilesDir>/<subPath>", or an empty string when there is no external
     * directory.
     */
    private fun oldCachesPath(subPath: String, context: Context): String {
        val cachePath = oldCachesPath(context)
        return if (cachePath == null) {
            return ""
        } else {
            "$cachePath/$subPath"
        }
    }

    /**
     * Internal app files directory, the root for every public path below.
     */
    private fun cachesPath(context: Context): String {
        return context.filesDir.absolutePath
    }

    /**
     * Joins the root and subPath with a slash, so "AllalinCache" gives "<filesDir>/AllalinCache".
     */
    fun cachesPath(subPath: String, context: Context): String {
        return cachesPath(context) + "/" + subPath
    }

    //region File operations
    fun getExtension(path: String?): String {
        return Allalin.fileExt(path)
    }

    /**
     * A null path counts as not existing instead of throwing.
     */
    fun fileExists(path: String?): Boolean {
        return path?.let {
            File(it).exists()
        } ?: false
    }

    /**
     * Leaves an empty directory at path. deleteItem reports success for a missing path, so a
     * missing directory is simply created, and if deletion of a file fails nothing is created.
     */
    fun recreateDirectory(path: String?) {
        if (!deleteItem(path)) {
            return
        }
        createDirectory(path)
    }

    /**
     * A null or already existing path returns true. The Boolean from mkdirs is not checked, so
     * only a thrown exception yields false.
     */
    fun createDirectory(path: String?): Boolean {
        var successful = true
        if (path != null && !fileExists(path)) {
            try {
                File(path).mkdirs()
            } catch (ex: Exception) {
                successful = false
            }
        }
        return successful
    }

    /**
     * Streams src into dst in 1 KB chunks, replacing any existing dst content, and the use blocks
     * close both streams even on failure.
     */
    @Throws(IOException::class)
    fun copy(src: File, dst: File) {
        FileInputStream(src).use { instr ->
            FileOutputStream(dst).use { outstr ->
                val buff = ByteArray(1024)
                var len: Int
                while (instr.read(buff).also { len = it } > 0) {
                    outstr.write(buff, 0, len)
                }
            }
        }
    }

    /**
     * Does nothing if either path is null, and the result of renameTo is not reported to the
     * caller.
     */
    fun moveItemFromPath(fromPath: String?, toPath: String?) {
        if (fromPath != null && toPath != null) {
            val from = File(fromPath)
            val to = File(toPath)
            from.renameTo(to)
        }
    }

    fun deleteRecursive(path: String?) {
        if (path != null) {
            deleteRecursive(File(path))
        }
    }

    /**
     * Children are deleted before their directory because File.delete only removes empty
     * directories. Exceptions are logged rather than thrown, and a false result from delete goes
     * unnoticed.
     */
    fun deleteRecursive(fileOrDirectory: File) {
        try {
            if (fileOrDirectory.isDirectory) fileOrDirectory.listFiles()?.let { for (child in it) deleteRecursive(child) }
            fileOrDirectory.delete()
        } catch (ex: Exception) {
            TWXLogger.error(ex)
        }
    }

    /**
     * Recursively copies a file or directory to the target location.
     *
     * @param sourceLocation Source file location.
     * @param targetLocation Destination file location.
     * @throws IOException If any IO error occurs.
     */
    @Throws(IOException::class)
    private fun copyDirectory(sourceLocation: File, targetLocation: File) {
        // Mirrors the source tree into the target: existing directories are reused and existing
        // files are overwritten.
        if (sourceLocation.isDirectory) {
            if (!targetLocation.exists() && !targetLocation.mkdirs()) {
                throw IOException("Cannot create dir " + targetLocation.absolutePath)
            }
            val children = sourceLocation.list()
            if (children != null) {
                for (i in children.indices) {
                    copyDirectory(
                        File(sourceLocation, children[i]),
                        File(targetLocation, children[i])
                    )
                }
            }
        } else {
            // make sure the parent directory of the target exists
            val directory = targetLocation.parentFile
            if (directory != null && !directory.exists() && !directory.mkdirs()) {
                throw IOException("Cannot create dir " + directory.absolutePath)
            }
            // Both streams are closed even when the copy fails
            FileInputStream(sourceLocation).use { `in`: InputStream ->
                FileOutputStream(targetLocation).use { out: OutputStream ->
                    // Copy the bits from input stream to output stream
                    val buf = ByteArray(1024)
                    var len: Int
                    while (`in`.read(buf).also { len = it } > 0) {
                        out.write(buf, 0, len)
                    }
                }
            }
        }
    }

    /**
     * A missing path counts as deleted. Directories always report true whether or not every entry
     * went, while a file returns File.delete's own result.
     */
    fun deleteItem(path: String?): Boolean {
        val file = File(path!!)
        if (!file.exists()) {
            return true
        }
        return if (file.isDirectory) {
            deleteRecursive(file)
            true
        } else {
            file.delete()
        }
    }

    /**
     * True for an existing file or a directory with at least one entry. Any exception, including
     * from a null path, yields false.
     */
    fun hasFiles(path: String?): Boolean {
        try {
            val file = File(path!!)
            if (!file.exists()) {
                return false
            }
            return if (file.isFile) {
                true
            } else {
                file.listFiles()?.isNotEmpty() ?: false
            }
        } catch (e: Exception) {
            return false
        }
    }

    fun isDirectory(path: String?): Boolean {
        return File(path!!).isDirectory
    }

    /**
     * Length for a file, summed length of all nested files for a directory, and 0 when nothing
     * exists at path.
     */
    fun fileSize(path: String?): Long {
        val file = File(path!!)
        if (file.isFile) {
            return file.length()
        } else if (file.isDirectory) {
            return getFolderSize(file)
        }
        return 0
    }

    /**
     * Falls back to an empty string, with a log entry, when formatting throws.
     */
    fun formattedFileSize(byteCount: Long): String {
        return try {
            Allalin.formatFileSize(byteCount)!!
        } catch (e: Exception) {
            TWXLogger.error("Failed to formattedFileSize", e)
            ""
        }
    }

    /**
     * Only file lengths are summed; directories add nothing of their own, and an unlistable
     * directory contributes 0.
     */
    private fun getFolderSize(f: File?): Long {
        var size: Long = 0
        if (f != null) {
            if (f.isDirectory) {
                f.listFiles()?.forEach {
                    size += getFolderSize(it)
                }
            } else {
                size = f.length()
            }
        }
        return size
    }

    fun listContentsOfPath(path: String?): ArrayList<String> {
        return listContentsOfPath(path, null)
    }

    /**
     * A null or empty suffix lists every entry. Only bare names are returned, not full paths, and
     * a missing directory gives an empty list.
     */
    fun listContentsOfPath(path: String?, suffix: String?): ArrayList<String> {
        val contentList = ArrayList<String>()
        File(path!!).listFiles()?.forEach {
            if (!TextUtils.isEmpty(suffix)) {
                if (it.name.endsWith(suffix!!)) {
                    contentList.add(it.name)
                }
            } else {
                contentList.add(it.name)
            }
        }
        return contentList
    }

    @Throws(IOException::class)
    fun writeBytesToFile(path: String?, bytes: ByteArray?) {
        // The parent directory is everything before the last slash, so "/a/b/c.bin" gives "/a/b";
        // the path must therefore contain a slash.
        val directory = path!!.substring(0, path.lastIndexOf("/"))
        val directoryFile = File(directory)
        if (!directoryFile.exists()) {
            directoryFile.mkdirs()
        }
        // Any existing file at path is replaced by the new bytes.
        FileOutputStream(File(path)).use { fos ->
            fos.write(bytes)
            fos.flush()
        }
    }

    @Throws(IOException::class)
    fun readTextFile(path: String?): String {
        val br = BufferedReader(FileReader(path))
        val sb = StringBuilder()
        var line: String?
        while (br.readLine().also { line = it } != null) {
            sb.append(line).append("\n")
        }
        br.close()
        return sb.toString()
    }

    @Throws(IOException::class, JSONException::class)
    fun readJsonObjectFromFile(path: String?): JSONObject {
        return JSONObject(readTextFile(path))
    }

    fun checksum(path: String?): String? {
        return checksum(File(path!!))
    }

    /**
     * Streams the file through MD5 in 8 KB chunks. Returns null when the algorithm or the file
     * can't be opened, and turns a read IOException into a RuntimeException; the stream is closed
     * in finally either way.
     */
    private fun checksum(file: File): String? {
        val digest: MessageDigest
        try {
            digest = MessageDigest.getInstance("MD5")
        } catch (ex: NoSuchAlgorithmException) {
            TWXLogger.error("Exception while getting Digest", ex)
            return null
        }
        val fis: InputStream
        try {
            fis = FileInputStream(file)
        } catch (ex: FileNotFoundException) {
            TWXLogger.error("Exception while getting FileInputStream", ex)
            return null
        }
        val buffer = ByteArray(8192)
        var read: Int
        try {
            while (fis.read(buffer).also { read = it } > 0) {
                digest.update(buffer, 0, read)
            }
            val md5sum = digest.digest()
            // Signum 1 keeps the 16 digest bytes non-negative, but toString(16) drops leading
            // zeros, so the hex is left-padded to 32 chars; a digest starting with byte 0x0a
            // yields 31 digits "a..." that become "0a...".
            val bigInt = BigInteger(1, md5sum)
            val output: String = bigInt.toString(16)
            return String.format(Locale.ENGLISH, "%32s", output).replace(' ', '0')
        } catch (e: IOException) {
            throw RuntimeException("Unable to process file for MD5", e)
        } finally {
            try {
                fis.close()
            } catch (ex: IOException) {
                TWXLogger.error("Exception on closing MD5 input stream", ex)
            }
        }
    }
    //endregion

    //region Relevant public paths
    const val TWIXL_MEDIA_CUSTOM_FONTS = "AllalinCustomFonts"
    private const val TWIXL_MEDIA_BACKGROUND_IMAGES = "AllalinBackgroundImages"
    const val TWIXL_MEDIA_CONTENT_REPOSITORY = "AllalinContentRepository"
    const val TWIXL_MEDIA_CACHE = "AllalinCache"
    private const val TWIXL_MEDIA_TEMPLATES = "AllalinTemplates"

    fun fontsPath(context: Context): String {
        return cachesPath(TWIXL_MEDIA_CUSTOM_FONTS, context)
    }

    fun backgroundImagesPath(context: Context): String {
        return cachesPath(TWIXL_MEDIA_BACKGROUND_IMAGES, context)
    }

    fun localPath(context: Context): String {
        return cachesPath(TWIXL_MEDIA_CONTENT_REPOSITORY, context)
    }

    fun templatesPath(context: Context): String {
        return cachesPath(TWIXL_MEDIA_TEMPLATES, context)
    }

    fun cachePath(context: Context): String {
        // The cache folder is dot-prefixed under internal files, e.g. files/.AllalinCache.
        return cachesPath(".$TWIXL_MEDIA_CACHE", context)
    }

    /**
     * Unlike the other paths this one ends with a slash: "<filesDir>/db/".
     */
    fun databasePath(context: Context): String {
        return cachesPath(context) + "/" + "db" + "/"
    }
    //endregion

    //region Moving stuff
    fun checkIfMovesToDataAreNeeded(context: Context): Boolean {
        // With no external directory there is nothing to move, so the answer is false.
        val oldRootPath = oldCachesPath(context)
        if (oldRootPath != null) {
            val oldFontsPath = oldCachesPath(TWIXL_MEDIA_CUSTOM_FONTS, context)
            val oldHiddenFontsPath = oldCachesPath(".$TWIXL_MEDIA_CUSTOM_FONTS", context)
            val oldRepositoryPath = oldCachesPath(TWIXL_MEDIA_CONTENT_REPOSITORY, context)
            val oldHiddenRepositoryPath = oldCachesPath(".$TWIXL_MEDIA_CONTENT_REPOSITORY", context)
            val oldCachePath = oldCachesPath(TWIXL_MEDIA_CACHE, context)
            val oldHiddenCachePath = oldCachesPath(".$TWIXL_MEDIA_CACHE", context)
            return (fileExists(oldFontsPath) || fileExists(oldHiddenFontsPath)
                    || fileExists(oldRepositoryPath) || fileExists(oldHiddenRepositoryPath)
                    || fileExists(oldCachePath) || fileExists(oldHiddenCachePath))
        }
        return false
    }

    /**
     * Each folder is handled on its own; an error in one is logged inside moveFolderToData and the
     * next still runs.
     */
    fun moveEverythingToData(context: Context) {
        moveFolderToData(TWIXL_MEDIA_CUSTOM_FONTS, fontsPath(context), context)
        moveFolderToData(
            TWIXL_MEDIA_BACKGROUND_IMAGES,
            backgroundImagesPath(context), context
        )
        moveFolderToData(
            TWIXL_MEDIA_CONTENT_REPOSITORY,
            localPath(context), context
        )
        moveFolderToData(TWIXL_MEDIA_CACHE, cachePath(context), context)
    }

    /**
     * Handles one folder name in three steps: copies the plain old folder, then the dot-prefixed
     * old folder, into newPath; finally removes a dot-prefixed copy already under internal
     * storage.
     */
    private fun moveFolderToData(baseName: String, newPath: String, context: Context) {
        val oldPath = oldCachesPath(baseName, context)
        val oldHiddenPath = oldCachesPath(".$baseName", context)
        val newHiddenPath = cachesPath(".$baseName", context)
        if (fileExists(oldPath)) {
            try {
                TWXLogger.info("Moving: $oldPath")
                TWXLogger.info("    To: $newPath")
                // Copy errors are logged and do not stop the migration of the remaining folders.
                // The old folder is deleted only after a complete copy.
                copyDirectory(File(oldPath), File(newPath))
                // Deleting only after copyDirectory returned without throwing keeps the old data
                // when the copy stops halfway.
                if (fileExists(oldPath)) {
                    TWXLogger.info("Deleting: $oldPath")
                    deleteRecursive(oldPath)
                }
            } catch (ex: Exception) {
                TWXLogger.error(ex)
            }
        }
        if (fileExists(oldHiddenPath)) {
            // A rename is tried first. The copy below covers a rename that fails, for example
            // across storage volumes. If the rename succeeded, the copy fails and its error is
            // only logged. The old folder is deleted only after a complete copy.
            moveItemFromPath(oldHiddenPath, newPath)
            try {
                TWXLogger.info("Moving: $oldHiddenPath")
                TWXLogger.info("    To: $newPath")
                copyDirectory(File(oldHiddenPath), File(newPath))
                if (fileExists(oldHiddenPath)) {
                    TWXLogger.info("Deleting: $oldHiddenPath")
                    deleteRecursive(oldHiddenPath)
                }
            } catch (ex: Exception) {
                TWXLogger.error(ex)
            }
        }
        // The cache folder's new path is itself dot-prefixed, and is kept.
        if (newHiddenPath != newPath && fileExists(newHiddenPath)) {
            TWXLogger.info("Deleting: $newHiddenPath")
            deleteRecursive(newHiddenPath)
        }
    }
    //endregion
}
