/*
 * Carries APDUs for a Seos session over one TCP socket. open connects to the URI's host and port,
 * read turns each received chunk into an ApduCommand, write sends a result's bytes back, and close
 * ends the socket. The socket's read timeout is the packet timeout, so a read that waits longer
 * fails. open must come before read or write. read and write obtain the socket's streams through
 * reflection, and each reflective call unwraps InvocationTargetException to the underlying cause.
 */
package app.codec

import android.net.Uri
import com.assaabloy.mobilekeys.api.SeosResource
import com.assaabloy.mobilekeys.api.SeosResourceException
import com.assaabloy.mobilekeys.api.network.NetworkParameters
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.InvocationTargetException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * Implementation of SeosResource which reads APDU commands from and writes APDU responses to
 * a TCP/IP socket specified by URI and NetworkParameters.
 */
class SocketSeosResource(
    private val parameters: NetworkParameters,
    private val uri: Uri,
    bufferSize: Int = 1024 * 1024
) : SeosResource {

    /**
     * The packet timeout becomes the socket's read timeout, so a blocked read past it raises
     * SocketTimeoutException.
     */
    private val socket = Socket()
        .apply { soTimeout = parameters.packetTimeout() }

    /**
     * Shared by every read. One read takes at most bufferSize bytes, 1 MiB by default, and only
     * those bytes are parsed.
     */
    private val buffer = ByteArray(bufferSize)

    @Suppress(
        "TooGenericExceptionCaught",
        "kotlin:S1874"
    )
    override fun open() {
        try {
            // A URI without a host fails at uri.host!! with NullPointerException, which is
            // rethrown as it is because it is not an IOException.
            socket.connect(
                InetSocketAddress(uri.host!!, uri.port),
                parameters.connectionTimeout()
            )
        } catch (e: Exception) {
            // SocketTimeoutException is a subclass of IOException, so the first test alone already
            // covers both.
            if (e is IOException || e is SocketTimeoutException) {
                throw SeosResourceException(oooomm.bДД0414ДД04140414("", '\u001d', '\u0005'), e)
            }
            throw e
        }
    }

    @Suppress(
        "TooGenericExceptionCaught",
        "kotlin:S1452",
        "kotlin:S3011",
        "kotlin:S1874",
        "kotlin:S1130"
    )
    override fun read(): ApduCommand? {
        try {
            val method = Class.forName(fvvvvv.bБББББ0411Б("", 'q', '\u0002'))
                .getMethod(fvvvvv.bБББББ0411Б("", '\u00d9', '\u0002'))
            val stream = try {
                method.invoke(socket) as InputStream
            } catch (e: InvocationTargetException) {
                // Rethrows the exception raised inside the invoked method, so an IOException from
                // the stream reaches the handler below.
                throw e.cause!!
            }
            // Blocks until data arrives, the timeout expires or the peer closes. A return of -1
            // means end of stream and yields null.
            val bytes = stream.read(buffer)
            return if (bytes == -1) null else {
                // Only the bytes from this read are parsed; for example, 5 bytes read gives
                // buffer[0..4].
                ApduCommand.parse(buffer.copyOfRange(0, bytes))
            }
        } catch (e: Exception) {
            if (e is IOException || e is SocketTimeoutException) {
                throw SeosResourceException(oooomm.bДД0414ДД04140414("", '\u008c', '\u0005'), e)
            }
            throw e
        }
    }

    @Suppress(
        "TooGenericExceptionCaught",
        "kotlin:S1452",
        "kotlin:S3011",
        "kotlin:S1874",
        "kotlin:S1130"
    )
    override fun write(result: ApduResult) {
        try {
            val method = Class.forName(fvvvvv.bБББББ0411Б("", 'g', '\u0002'))
                .getMethod(fvvvvv.bБ0411БББ0411Б("", 'V', '\u00c6', '\u0001'))
            val stream = try {
                method.invoke(socket) as OutputStream
            } catch (e: InvocationTargetException) {
                throw e.cause!!
            }
            // The whole encoded result is written in one call, with nothing added around it.
            stream.write(result.toBytes())
        } catch (e: IOException) {
            throw SeosResourceException(oooomm.bД0414ДДД04140414("", '[', '>', '\u0003'), e)
        }
    }

    @Suppress(
        "TooGenericExceptionCaught",
        "kotlin:S1452",
        "kotlin:S3011",
        "kotlin:S1874",
        "kotlin:S1130"
    )
    override fun close() {
        try {
            val method = Class.forName(fvvvvv.bБББББ0411Б("", '0', '\u0003'))
                .getMethod(fvvvvv.bБББББ0411Б("", '\u00f5', '\u0002'))
            try {
                // Errors from the invoked method are unwrapped, so an IOException becomes
                // SeosResourceException below.
                method.invoke(socket)
            } catch (e: InvocationTargetException) {
                throw e.cause!!
            }
        } catch (e: IOException) {
            throw SeosResourceException(oooomm.bД0414ДДД04140414("", '\u00f2', 'a', '\u0002'), e)
        }
    }
}
