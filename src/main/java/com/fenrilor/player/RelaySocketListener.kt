/*
 * Connects an OkHttp WebSocket to the app's shared state. Each incoming text frame is passed to
 * handle together with the Compose state holders, the scope and the context. The `closed` deferred
 * completes once the socket fails or closes, so a coroutine waiting on it can go on.
 */
package com.fenrilor.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** WebSocket listener that hands incoming messages to the handler and signals when the socket ends. */
class RelaySocketListener internal constructor(
    private val channels: MutableState<List<Channel>>,
    private val screen: MutableState<Screen>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val ctx: Context,
    private val selectedGroup: MutableState<String>,
    private val closed: CompletableDeferred<Unit>,
) : WebSocketListener() {
    override fun onMessage(webSocket: WebSocket, text: String) {
        // Text frames are passed on unchanged. Any parsing and state updates happen inside handle.
        handle(
            channels,
            screen,
            scope,
            busy,
            error,
            ctx,
            selectedGroup,
            text,
        )
    }

    /**
     * CompletableDeferred.complete only returns false when the deferred is already done, so
     * getting both a failure and a close does not throw.
     */
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { closed.complete(Unit) }
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { closed.complete(Unit) }
}
