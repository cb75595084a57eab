/*
 * Writes log messages to Android logcat and, for info, warn and error, also appends them with a
 * timestamp to one text file in the app's files directory. performStartupTasks must run first,
 * because it sets the file path and the package prefix removed from tags; until then logPath is
 * null and file logging is skipped. The file writer is opened on the first write, reused across
 * calls, flushed after every line, and dropped after any write failure so that the next call
 * reopens it. Every other error overload formats its input and ends in error(String), and
 * getLogText flushes the same writer before reading the file back.
 */
package com.allalin.articlelibrary.kits.core

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXCrashKit
import com.allalin.articlelibrary.kits.TWXDebugKit
import com.allalin.articlelibrary.kits.TWXFileKit
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UnknownFormatConversionException

object TWXLogger {

    /**
     * Shared by every call; null means the next logToFile opens a new writer.
     */
    private var writer: BufferedWriter? = null
    private var logPath: String? = null
    private var logFile: File? = null
    private var appIdentifier: String? = null

    fun performStartupTasks(context: Context) {
        logPath = context.filesDir.toString() + "/twixl-reader.log"
        appIdentifier = TWXReaderSettings.appIdentifier(context)
    }

    private fun getTag(): String {
        // The first frame outside this logger is the class that called the logging method
        val callerClassName = Throwable().stackTrace.first { it.className != TWXLogger::class.java.name }.className
        // For example, with appIdentifier "com.example.app" a caller "com.example.app.ui.Reader"
        // gets the tag "ui.Reader".
        return callerClassName.replace("$appIdentifier.", "")
    }

    fun debug(message: String?) {
        if (TWXDebugKit.isDebugMode()) {
            // Debug messages go only to logcat, and only in debug mode; they never reach the file.
            Log.d(getTag(), message!!)
        }
    }

    fun debug(message: String?, vararg params: Any) {
        // Locale.ENGLISH keeps the output the same on every device, so "%.2f" with 1.5 gives
        // "1.50" and never "1,50".
        debug(String.format(Locale.ENGLISH, message!!, *params))
    }

    fun info(message: String) {
        Log.i(getTag(), message)
        // "INFO " is padded to five characters so it lines up with "ERROR" in the file's level
        // column.
        logToFile("INFO ", message)
    }

    fun info(message: String?, vararg params: Any) {
        info(String.format(Locale.ENGLISH, message!!, *params))
    }

    fun warn(message: String) {
        Log.w(getTag(), message)
        logToFile("WARN ", message)
    }

    fun error(message: String) {
        Log.e(getTag(), message)
        // A crash report id, when one is set, is put on its own line before the message in the
        // file only; logcat gets the bare message.
        if (TWXCrashKit.msAppCenterErrorReportId != null) {
            logToFile("ERROR", "MS App Center Report ID: ${TWXCrashKit.msAppCenterErrorReportId}\n$message")
        } else {
            logToFile("ERROR", message)
        }
    }

    fun error(message: String?, vararg params: Any?) {
        message?.let {
            var temp: String = it
            // If the pattern has an unknown conversion, the raw message is logged unformatted;
            // other format errors are not caught here. A null message logs nothing.
            try {
                temp = String.format(Locale.ENGLISH, temp, *params)
            } catch (ignored: UnknownFormatConversionException) {
            }
            error(temp)
        }

    }

    fun error(message: String, ex: Throwable?) {
        // The message and the stack trace become two separate file entries, each with its own
        // timestamp.
        error(message)
        error(formatThrowable(ex))
    }

    fun error(ex: Exception?) {
        error(formatException(ex))
    }

    fun error(message: String, ex: Exception?) {
        error(message)
        error(formatException(ex))
    }

    private fun getDateTimeStamp(): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        return dateFormat.format(Calendar.getInstance().time)
    }

    @Suppress("TooGenericExceptionCaught")
    private fun logToFile(logLevel: String, logMessage: String) {
        try {
            // Empty messages are dropped, so an empty stack trace from a null exception never
            // reaches the file.
            if (TextUtils.isEmpty(logMessage)) {
                return
            }

            // The File is built once from logPath; it stays null until performStartupTasks has
            // run.
            if (logFile == null && logPath != null) {
                logFile = File(logPath!!)
            }
            logFile?.let {
                // Past 1,000,000 bytes the whole log is deleted, not rotated. The old writer is
                // closed first.
                if (it.exists() && it.length() > 1000000) { // ~1 MB cutoff
                    writer?.close()
                    it.delete()
                    writer = null
                }

                // This also covers a file deleted elsewhere. Clearing the writer forces a new one
                // that is bound to the new file.
                if (!it.exists()) {
                    it.createNewFile()
                    writer = null
                }

                if (writer == null) {
                    // Opened in append mode, so lines from earlier runs are kept until the size
                    // cutoff.
                    writer = BufferedWriter(FileWriter(it, true))
                }

                // Each entry is one line, timestamp | level | message, ending in CRLF.
                writer?.let { w ->
                    val msg = String.format(
                        Locale.ENGLISH, "%1s | %2s | %3s\r\n",
                        getDateTimeStamp(),
                        logLevel,
                        logMessage
                    )
                    w.write(msg)
                    // Flushing after each line keeps the file current if the process dies, and
                    // lets getLogText see every entry.
                    flush()
                }
            }
        } catch (e: IOException) {
            // Closing a writer that has already failed can throw too, so the close is wrapped.
            runCatching { writer?.close() }
            writer = null // attempt to create a new writer next time.
            Log.e("TWXLogger", "Unable to flush the logfile.", e)
        } catch (e: Exception) {
            runCatching { writer?.close() }
            writer = null
            Log.e("TWXLogger", Log.getStackTraceString(e))
        }
    }

    /**
     * Called directly, an IOException here is rethrown as a RuntimeException in debug mode;
     * otherwise it is only logged. Either way the writer is cleared so that the next write reopens
     * it.
     */
    fun flush() {
        writer?.let {
            try {
                it.flush()
            } catch (e: IOException) {
                writer = null  // attempt to create a new writer next time.
                if (TWXDebugKit.isDebugMode()) {
                    //debug loggers should fail loud and hard.
                    throw RuntimeException(e)
                } else {
                    Log.e("TWXLogger", "Unable to flush the logfile.", e)
                }
            }
        }
    }

    fun getLogText(): String {
        var debugText = ""
        try {
            flush()
            // Returns "" when logFile has not been set or the read fails, because the exception is
            // caught below.
            debugText = TWXFileKit.readTextFile(logFile!!.absolutePath)
        } catch (e: Exception) {
            Log.e("TWXLogger", "Failed to get log text.", e)
        }
        return debugText
    }

    /**
     * Returns the full printStackTrace text, including causes, or "" for null.
     */
    private fun formatThrowable(e: Throwable?): String {
        var output = ""
        try {
            e?.let {
                val trace = StringWriter()
                e.printStackTrace(PrintWriter(trace))
                output = trace.toString()
            }
        } catch (ignored: Exception) {
        }
        return output
    }

    private fun formatException(e: Exception?): String {
        var output = ""
        try {
            e?.let {
                val trace = StringWriter()
                e.printStackTrace(PrintWriter(trace))
                output = trace.toString()
            }
        } catch (ignored: Exception) {
        }
        return output
    }

    /**
     * Play Billing response codes get a readable label. OK and ITEM_ALREADY_OWNED are logged as
     * info; all other codes, including unknown ones, are logged as errors.
     */
    fun paywallLog(message: String, code: Int) {
        when (code) {
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                error("$message (code: $code) FEATURE NOT SUPPORTED")
                error("$message (code: $code)")
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> error("$message (code: $code) SERVICE DISCONNECTED")
            BillingClient.BillingResponseCode.OK -> info("$message (code: $code) SUCCESS")
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                error("$message (code: $code) USER CANCELED")
            }
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> error("$message (code: $code) SERVICE UNAVAILABLE")
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> error("$message (code: $code) BILLING UNAVAILABLE")
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> error("$message (code: $code) ITEM UNAVAILABLE")
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> error("$message (code: $code) DEVELOPER ERROR")
            BillingClient.BillingResponseCode.ERROR -> error("$message (code: $code) ERROR")
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> info("$message (code: $code) ITEM ALREADY OWNED")
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> error("$message (code: $code) ITEM NOT OWNED")
            else -> error("$message (code: $code)")
        }
    }
}
