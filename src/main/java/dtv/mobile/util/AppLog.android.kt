/*
 * Mirrors each log call to Android's log and into an in-memory buffer of formatted lines capped at
 * 500. exportToFile writes that buffer to a new file in the public Downloads folder and reports
 * the result as AppLogExportResult.
 */
package dtv.mobile.util

import android.os.Environment
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Writes to android.util.Log under the component's tag and keeps the most recent lines for export.
 */
internal actual object AppLog {
    /**
     * Once the buffer passes this size, the oldest line is dropped for each new one.
     */
    private const val MAX_LINES = 500
    private val recent = ArrayDeque<String>()

    private fun keep(level: String, component: String, message: String) {
        // Each line reads as the time, the level letter, a slash, the component, a colon and the
        // message.
        val time = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        // The lock guards the deque for callers on different threads; exportToFile takes the same
        // lock.
        synchronized(recent) {
            recent.addLast("$time $level/$component: $message")
            if (recent.size > MAX_LINES) recent.removeFirst()
        }
    }

    actual fun i(component: String, message: String) {
        Log.i(component, message)
        keep("I", component, message)
    }

    actual fun w(component: String, message: String) {
        Log.w(component, message)
        keep("W", component, message)
    }

    actual fun w(component: String, message: String, throwable: Throwable) {
        Log.w(component, message, throwable)
        // The stack trace is appended on a new line of the same entry, so it counts as one of the
        // 500 lines.
        keep("W", component, "$message\n${throwable.stackTraceStringCompat()}")
    }

    actual fun e(component: String, message: String, throwable: Throwable) {
        Log.e(component, message, throwable)
        keep("E", component, "$message\n${throwable.stackTraceStringCompat()}")
    }

    actual suspend fun exportToFile(): AppLogExportResult {
        // Takes a snapshot under the lock, ending with a newline, so logging can continue during
        // the write.
        val text = synchronized(recent) { recent.joinToString("\n", postfix = "\n") }
        // Suspends until one of the two callbacks resumes the continuation with a success or
        // failure result.
        return suspendCoroutine { continuation ->
            saveBytesToDownloads(
                fileName = "dtv-log-${System.currentTimeMillis()}.txt",
                bytes = text.toByteArray(),
                onSaved = { continuation.resume(AppLogExportResult.Success(it)) },
                onFailure = { continuation.resume(AppLogExportResult.Failure(it)) },
            )
        }
    }
}

/**
 * Writes the bytes to a new file in the public Downloads folder and reports its path, or the reason
 * it could not be written.
 */
internal actual fun saveBytesToDownloads(
    fileName: String,
    bytes: ByteArray,
    onSaved: (String) -> Unit,
    onFailure: (String) -> Unit,
) {
    // Any exception while creating the folder or writing the file goes to onFailure, with its
    // message or, if it has none, its toString.
    runCatching {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The result of mkdirs is not checked, so a folder that already exists does not stop the
        // write.
        dir.mkdirs()
        File(dir, fileName).apply { writeBytes(bytes) }.absolutePath
    }.fold(onSaved) { onFailure(it.message ?: it.toString()) }
}
