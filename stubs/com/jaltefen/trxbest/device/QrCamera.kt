// Stand-in for the device camera's QR reader (a device, not rebuilt here): the texts that the
// start's action file "scans" are handed to whoever is reading at that moment.
package com.jaltefen.trxbest.device

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

object QrCamera {
    private val frames = Channel<String>(Channel.UNLIMITED)

    /** Decoded QR texts, one per scan, in the order they were seen. */
    val scans: Flow<String> = frames.receiveAsFlow()

    fun scan(text: String) {
        frames.trySend(text)
    }
}
