// Stand-in for the remote relay (https://relay.example in the app), a server that can't be had here:
// a small working relay on okhttp's MockWebServer, on 127.0.0.1. The app's relayBase points at it.
// send() keeps a phone's message as the room's next event {"id": n, ...} and relays it to the room's sockets.
//   GET  /poll?room=R&after=N   the room's last event with an id above N ("null": any), or an empty body
//   POST /state?room=R  the app's state (channel names, watched index), merged into the room's state
//   GET  /ws?room=R     the room's WebSocket
package stubs

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import java.net.ServerSocket

class Relay : Dispatcher() {
    private var server = MockWebServer()
    private val events = HashMap<String, MutableList<JSONObject>>()
    private val states = HashMap<String, JSONObject>()
    private val sockets = HashMap<String, MutableList<WebSocket>>()
    private var lastId = 0L
    /** How many sockets have connected in all. */
    @Volatile var socketsOpened = 0

    /** Starts the relay and gives its base URL; a port of its own lets it listen there again after a restart. */
    fun start(port: Int = ServerSocket(0).use { it.localPort }): String {
        server.dispatcher = this
        server.start(port)
        return server.url("/").toString().trimEnd('/')
    }

    fun stop() = server.shutdown()

    @Synchronized fun send(room: String, message: String) {
        events.getOrPut(room) { ArrayList() } += JSONObject(message).put("id", ++lastId)
        sockets[room].orEmpty().forEach { it.send(message) }
    }

    @Synchronized fun state(room: String): JSONObject? = states[room]

    @Synchronized fun rooms(path: String): Set<String> = when (path) {
        "/state" -> states.keys.toSet()
        "/ws" -> sockets.filterValues { it.isNotEmpty() }.keys
        else -> events.keys.toSet()
    }

    /** Drops every connection and listens again on the same port, as a relay that restarts does. */
    fun restart() {
        val port = server.port
        server.shutdown()
        server = MockWebServer()
        start(port)
    }

    @Synchronized override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val room = url.queryParameter("room") ?: return MockResponse().setResponseCode(400)
        return when (url.encodedPath) {
            "/poll" -> {
                events.getOrPut(room) { ArrayList() }
                val after = url.queryParameter("after")?.toLongOrNull() ?: 0L
                MockResponse().setBody(events[room]!!.lastOrNull { it.getLong("id") > after }?.toString() ?: "")
            }
            "/state" -> {
                val update = JSONObject(request.body.readUtf8())
                val state = states.getOrPut(room) { JSONObject() }
                update.keys().forEach { state.put(it, update.get(it)) }
                MockResponse()
            }
            "/ws" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    synchronized(this@Relay) { sockets.getOrPut(room) { ArrayList() } += webSocket; socketsOpened++ }
                }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)
                private fun drop(webSocket: WebSocket) = synchronized(this@Relay) { sockets[room]?.remove(webSocket); Unit }
            })
            else -> MockResponse().setResponseCode(404)
        }
    }
}
