/*
 * Supplies fixed network parameters and opens a network reader by building a socket resource and a
 * connection event source and handing both to ReaderRunner. openNetworkReader does the same work
 * on AsyncExecutor, so its Boolean result is not returned.
 */
package app.codec

import android.net.Uri
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.network.NetworkParameters
import com.assaabloy.mobilekeys.api.network.NetworkReaderController

/**
 * Reader controller for network readers. Packet operations go through [SocketSeosResource];
 * [openNetworkReader] runs [openNetworkReaderSynchronous] asynchronously.
 */
class SeosNetworkController(
    private val parameters: NetworkParameters,
    private val eventBus: EventBus
) : NetworkReaderController {

    override fun networkConfiguration(): NetworkParameters = parameters

    override fun openNetworkReader(uri: Uri) {
        AsyncExecutor.execute { openNetworkReaderSynchronous(uri) }
    }

    @Suppress("TooGenericExceptionCaught")
    override fun openNetworkReaderSynchronous(uri: Uri): Boolean {
        val mobileKeys = MobileKeysApi.getInstance().mobileKeys
        // The label joins host, path and port. For example, host h, path /p and port 5 give
        // "h/p:5". A URI without a port gives -1.
        val callback = ConnectionEventSource(
            uri.host + uri.path + ':' + uri.port,
            eventBus
        )
        // A new resource, and so a new socket, is made on each call.
        val resource = SocketSeosResource(parameters, uri)
        return ReaderRunner.runReader(mobileKeys, callback, resource)
    }
}
