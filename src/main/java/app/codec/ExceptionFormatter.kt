package app.codec

import java.io.PrintWriter
import java.io.StringWriter

/**
 * Utility to convert thrown throwables into printable stack traces.
 */
object ExceptionFormatter {
    @JvmStatic
    fun stackTraceToString(e: Throwable): String {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        e.printStackTrace(pw)
        return sw.toString()
    }
}
