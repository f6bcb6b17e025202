package app.codec

import android.content.Context
import android.os.PowerManager

/** Whether the device's state lets NFC answer a reader: only with the screen on, unless the parameters allow more. */
object Flags {
    @JvmStatic
    fun isNfcAllowed(context: Context): Boolean =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager?)?.isInteractive ?: false

    @JvmStatic
    fun isNfcRestricted(context: Context): Boolean = !isNfcAllowed(context)
}
