/*
 * Declares the per-platform logger and byte saver; export results arrive as a path or a failure
 * message, and a shared helper renders a throwable's stack trace as text.
 */
package dtv.mobile.util

import java.io.PrintWriter
import java.io.StringWriter

internal expect object AppLog {
    fun i(component: String, message: String)
    fun w(component: String, message: String)
    fun w(component: String, message: String, throwable: Throwable)
    fun e(component: String, message: String, throwable: Throwable)
    suspend fun exportToFile(): AppLogExportResult
}

internal sealed interface AppLogExportResult {
    data class Success(val absolutePath: String) : AppLogExportResult
    data class Failure(val message: String) : AppLogExportResult
}

internal expect fun saveBytesToDownloads(
    fileName: String,
    bytes: ByteArray,
    onSaved: (String) -> Unit,
    onFailure: (String) -> Unit,
)

internal fun Throwable.stackTraceStringCompat(): String {
    val writer = StringWriter()
    // use closes the PrintWriter, which flushes it into the StringWriter before toString reads the
    // text.
    PrintWriter(writer).use { printStackTrace(it) }
    return writer.toString()
}
