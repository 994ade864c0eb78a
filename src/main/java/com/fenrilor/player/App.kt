/*
 * Builds the Compose UI of a channel player. App keeps the channel list, current screen, selected
 * group, error text, busy flag and program guide as shared MutableState, and AppScreens switches
 * on that state between the channel grid, the watch screen and the add-playlist screen. A playlist
 * can arrive by URL, by a picked file or by a relay message; loadUrl and applyRaw parse it, save
 * it and replace the list. Each change of the list or the network epoch restarts three effects:
 * guide loading, relay sync over a socket, and stream health checks that fill streamHealth.
 * WatchScreen drives one ExoPlayer, and giveUp moves it through a channel's same-named sources.
 */
package com.fenrilor.player

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Base of the remote relay, for the pairing poll, the state push and the socket alike. */
var relayBase = "https://relay.example"

/**
 * Shared palette used here and in GroupChip; BG stays private to this file and backs the theme,
 * the screens and the side list.
 */
val ACCENT = Color(0xFF4FC3F7)
val CARD = Color(0xFF1B232C)
val TEXT = Color(0xFFECEFF3)
val MUTED = Color(0xFF9EA9B4)
private val BG = Color(0xFF0E1318)

/** The chip that shows every group. */
const val ALL_GROUPS = "Все"

/** The answer of [checkStream] per channel URL; no entry while it is unknown. */
val streamHealth = mutableStateMapOf<String, Boolean>()

/**
 * One client serves relay calls, playlist probes, logo downloads and sniffing; the 8 s connect and
 * read timeouts bound how long a dead stream or logo can hold an IO worker.
 */
private val http = OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS).build()

/**
 * Uses a dark Material scheme whose primary is ACCENT and whose background and surface are both
 * BG, so default-coloured components match the full-screen Surface.
 */
@Composable
fun MnogoApp() {
    MaterialTheme(colorScheme = darkColorScheme(primary = ACCENT, background = BG, surface = BG)) {
        Surface(Modifier.fillMaxSize(), color = BG) { ComposableSingletons.app() }
    }
}

/**
 * Owns all app state as remembered MutableState and hands the same instances down, so a write from
 * a callback, a relay message or a picked file is seen by every screen; the first screen depends
 * on whether PlaylistStore already holds a playlist.
 */
@Composable
fun App() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val channels = remember { mutableStateOf(PlaylistStore.channels(ctx)) }
    val screen = remember { mutableStateOf<Screen>(if (PlaylistStore.hasPlaylist(ctx)) Screen.List else Screen.Add) }
    val selectedGroup = remember { mutableStateOf(ALL_GROUPS) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val showRemote = remember { mutableStateOf(false) }
    val guide = remember { mutableStateOf<Epg.Guide?>(null) }
    // Incremented by NetworkEpochCallback on each available network; it keys all three
    // LaunchedEffects below, so regaining a connection restarts guide loading, relay sync and
    // health checks.
    val netEpoch = remember { mutableStateOf(0) }
    // Fixed for this composition; shown in RemoteDialog and used in every relay push and in the
    // socket URL.
    val remoteCode = remember { newCode() }
    // A null uri means the picker was cancelled and nothing happens; otherwise ReadPickedFile runs
    // in the composition scope with the same state the URL path updates.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch(block = ReadPickedFile(uri, busy, ctx, error, channels, selectedGroup, screen))
    }
    // A change of either key cancels the running load first. Guide URLs are read before the guide
    // is loaded, and because LoadGuide turns any exception into null, a failure leaves guide null.
    LaunchedEffect(channels.value, netEpoch.value) {
        val urls = withContext(Dispatchers.IO, block = ReadGuideUrls(ctx))
        guide.value = withContext(Dispatchers.IO, block = LoadGuide(ctx, urls, channels))
    }
    // Keyed on ctx, so the callback is registered once per context; NetworkCallbackDisposable
    // unregisters it when the composition leaves.
    DisposableEffect(ctx) {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cb = NetworkEpochCallback(netEpoch)
        // registerDefaultNetworkCallback exists from API 24 on; on older devices netEpoch stays 0,
        // and the effects rerun only when the list changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) cm.registerDefaultNetworkCallback(cb)
        NetworkCallbackDisposable(cm, cb)
    }
    // Pushes the channel names once, then keeps a socket to the relay room. Each pass waits for
    // the deferred handed to RelaySocketListener, cancels the socket in finally (which also runs
    // when a new list or epoch cancels the effect) and retries after 3 s.
    LaunchedEffect(channels.value, netEpoch.value) {
        // Runs as a child of the effect, so it is cancelled with it. It uses IO because
        // pushRemoteState blocks in execute().
        launch(Dispatchers.IO, block = PushChannels(remoteCode, channels))
        while (true) {
            val closed = CompletableDeferred<Unit>()
            val ws = http.newWebSocket(Request.Builder().url("$relayBase/ws?room=$remoteCode").build(),
                RelaySocketListener(channels, screen, scope, busy, error, ctx, selectedGroup, closed))
            try { closed.await() } finally { ws.cancel() }
            delay(3000)
        }
    }
    LaunchedEffect(channels.value, netEpoch.value) {
        // At most four checks run at once: with 40 channels, 40 coroutines start but only four
        // hold a permit. This effect does not clear streamHealth, so a URL keeps its previous
        // answer until its new check ends.
        val sem = Semaphore(4)
        for (ch in channels.value) launch(Dispatchers.IO, block = CheckHealth(sem, ch))
    }
    // A new AppScreens is built on every recomposition and invoked at once to draw the current
    // screen.
    AppScreens(ctx, remoteCode, screen, guide, scope, channels, selectedGroup, error, showRemote, busy, filePicker)()
}

/**
 * Six digits from 100000 to 999999, so there is never a leading zero. It serves both the remote
 * room and the pairing room.
 */
internal fun newCode() = (100000..999999).random().toString()

internal fun loadUrl(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, ctx: Context,
    channels: MutableState<List<Channel>>, selectedGroup: MutableState<String>, screen: MutableState<Screen>, url: String,
) {
    val trimmed = url.trim()
    // Blank input only sets the error; nothing is launched.
    if (trimmed.isEmpty()) { error.value = "Введите адрес плейлиста."; return }
    scope.launch {
        busy.value = true
        val raw = withContext(Dispatchers.IO, block = FetchPlaylist(trimmed))
        // busy is cleared before the result is checked, so a failed download also re-enables the
        // buttons on the add screen.
        busy.value = false
        if (raw == null) error.value = "Не удалось загрузить плейлист."
        else applyRaw(ctx, error, channels, selectedGroup, screen, trimmed, trimmed.substringAfterLast('/'), raw)
    }
}

/**
 * Commits a downloaded or picked playlist. An empty parse keeps the old list and screen and only
 * sets the error. The playlist is saved before any state changes. The group filter is reset
 * because the old group may not exist in the new list. Setting channels restarts App's guide,
 * relay and health effects.
 */
internal fun applyRaw(
    ctx: Context, error: MutableState<String?>, channels: MutableState<List<Channel>>, selectedGroup: MutableState<String>,
    screen: MutableState<Screen>, source: String, title: String, raw: String,
) {
    val list = M3uParser.parse(raw).channels
    if (list.isEmpty()) { error.value = "В плейлисте нет каналов."; return }
    PlaylistStore.saveRaw(ctx, source, title, raw)
    channels.value = list
    selectedGroup.value = ALL_GROUPS
    error.value = null
    screen.value = Screen.List
}

/** A relay message: {"open": index in the channel list} or {"url": playlist URL}; anything else is ignored. */
internal fun handle(
    channels: MutableState<List<Channel>>, screen: MutableState<Screen>, scope: CoroutineScope, busy: MutableState<Boolean>,
    error: MutableState<String?>, ctx: Context, selectedGroup: MutableState<String>, text: String,
) {
    // Malformed JSON is dropped silently. The state is then read and written in scope, on the
    // composition's dispatcher rather than the caller's thread.
    val msg = try { JSONObject(text) } catch (e: JSONException) { return }
    scope.launch {
        val list = channels.value
        // The index wins over url: {"open":2,"url":"x"} opens channel 2 if the list has at least
        // three entries. It falls back to url only when the index is missing or out of range, and
        // optInt's default of -1 is never in indices.
        val i = msg.optInt("open", -1)
        if (i in list.indices) screen.value = Screen.Watch(list, i)
        else if (msg.has("url")) loadUrl(scope, busy, error, ctx, channels, selectedGroup, screen, msg.optString("url"))
    }
}

/** Posts the channel names and/or the watched index to the relay room; a failure is ignored. */
internal fun pushRemoteState(remoteCode: String, channels: List<Channel>?, index: Int?) {
    // A null part is left out, so both null posts "{}". Channels [A, B] with a null index post
    // {"channels":["A","B"]}.
    val body = JSONObject()
    if (channels != null) body.put("channels", JSONArray(channels.map { it.name }))
    if (index != null) body.put("index", index)
    val request = Request.Builder().url("$relayBase/state?room=$remoteCode")
        .post(body.toString().toRequestBody("application/json".toMediaType())).build()
    // execute() blocks, so callers run this off the main thread. The response is closed unread.
    try { http.newCall(request).execute().close() } catch (e: IOException) { }
}

/** "url|User-Agent=..|Referer=.." as the URL and its request headers. */
internal fun splitUrl(url: String): Pair<String, Map<String, String>> {
    // Only pieces with a non-empty name before '=' become headers, and the value is everything
    // after the first '='. "u|User-Agent=X|Referer=a=b|junk" gives ("u", {User-Agent=X,
    // Referer=a=b}). A repeated name keeps its last value, and a URL without '|' gives itself with
    // an empty map.
    val parts = url.split('|')
    return parts[0] to parts.drop(1).filter { it.indexOf('=') > 0 }
        .associate { it.substringBefore('=') to it.substringAfter('=') }
}

/**
 * A stream counts as working only when a plain GET with its headers gets a 2xx reply. Any
 * exception counts as down, whether from a bad URL, a timeout or a header toHeaders rejects. use
 * closes the response without reading the body.
 */
internal fun checkStream(ch: Channel): Boolean {
    val (url, headers) = splitUrl(ch.url)
    return try {
        http.newCall(Request.Builder().url(url).headers(headers.toHeaders()).build()).execute().use { it.isSuccessful }
    } catch (e: Exception) {
        false
    }
}

/** The stream's type from its Content-Type or its first bytes, or null when neither tells. */
internal fun sniffStreamMime(url: String, ua: String, extra: Map<String, String>): String? = try {
    // The given ua always wins over a User-Agent in extra, because the right side of + replaces an
    // existing key.
    http.newCall(Request.Builder().url(url).headers((extra + ("User-Agent" to ua)).toHeaders()).build()).execute().use { r ->
        val type = r.header("Content-Type").orEmpty().lowercase()
        val source = r.body!!.source()
        // After request(512) the buffer may hold more or fewer bytes than 512, for example when
        // the stream is short, so exactly min(512, size) bytes are read.
        source.request(512)
        // ISO-8859-1 maps each byte to one char, so head[i] is byte i.
        val head = source.buffer.readByteArray(minOf(512L, source.buffer.size)).toString(Charsets.ISO_8859_1)
        // Checks run in order, and in each the Content-Type is tried before the bytes. MPEG-TS is
        // recognised by the 'G' sync byte at offsets 0 and 188 (one 188-byte packet apart), which
        // needs more than 188 bytes read. A leading byte-order mark is stripped before the #EXTM3U
        // test.
        when {
            "mpegurl" in type || head.trimStart('\uFEFF').startsWith("#EXTM3U") -> MimeTypes.APPLICATION_M3U8
            "dash+xml" in type || "<MPD" in head -> MimeTypes.APPLICATION_MPD
            "mp2t" in type || head.length > 188 && head[0] == 'G' && head[188] == 'G' -> MimeTypes.VIDEO_MP2T
            else -> null
        }
    }
} catch (e: Exception) {
    null
}

/** Prepares [url] (typed by [mime] when known) and arms the watchdog: a stream still buffering after 15 s is reopened once. */
internal fun open(
    url: String, nearLive: Ref.BooleanRef, player: ExoPlayer, msf: DefaultMediaSourceFactory, watchdog: Handler,
    reopenNearLive: Ref.ObjectRef<() -> Unit>, mime: String? = null,
) {
    // A null mime leaves the type to ExoPlayer's own inference from the URI.
    player.setMediaSource(msf.createMediaSource(MediaItem.Builder().setUri(url).setMimeType(mime).build()))
    player.prepare()
    player.playWhenReady = true
    // The closure captures this call's url and mime. Setting nearLive before reopening makes the
    // reopened attempt's watchdog do nothing, so one nearLive flag allows at most one reopen.
    reopenNearLive.element = { nearLive.element = true; open(url, nearLive, player, msf, watchdog, reopenNearLive, mime) }
    // Removes every pending callback on this handler, so only the latest open is timed.
    watchdog.removeCallbacksAndMessages(null)
    // If the first attempt is still buffering at 15 s, it is reopened once; if the reopened
    // attempt still buffers 15 s later, nothing more happens here.
    watchdog.postDelayed({
        if (player.playbackState == Player.STATE_BUFFERING && !nearLive.element) reopenNearLive.element()
    }, 15_000)
}

/** Moves to the next source of the channel in [alts], or shows the error when none is left. */
internal fun giveUp(
    alts: List<Channel>, cleanUrl: String, srcIdx: MutableState<Int>, status: MutableState<String>,
    alive: Ref.BooleanRef, reason: String,
) {
    // A false alive flag makes a late call do nothing, so it cannot move a newer source along.
    if (!alive.element) return
    // Only later entries are searched, and any whose URL without headers equals the failing one is
    // skipped. At srcIdx 0 with URLs [a, a|Referer=x, b] and cleanUrl a, index 2 is picked.
    // Setting srcIdx restarts WatchScreen's player effect on that source.
    val next = (srcIdx.value + 1 until alts.size).firstOrNull { splitUrl(alts[it].url).first != cleanUrl }
    if (next != null) srcIdx.value = next else status.value = "Канал недоступен ($reason)"
}

@Composable
fun ChannelGrid(
    channels: List<Channel>, selectedGroup: String, onGroup: (String) -> Unit,
    onWatch: (List<Channel>, Int) -> Unit, onAdd: () -> Unit, onRemote: () -> Unit,
) {
    // ALL_GROUPS comes first. Channels without a group appear only under it, and distinct keeps
    // the first of any repeated group.
    val groups = (listOf(ALL_GROUPS) + channels.mapNotNull { it.group }).distinct()
    val shown = if (selectedGroup == ALL_GROUPS) channels else channels.filter { it.group == selectedGroup }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Каналы", Modifier.weight(1f), color = TEXT, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = onRemote) { Text("Пульт", color = ACCENT) }
            TextButton(onClick = onAdd) { Text("Плейлист", color = ACCENT) }
        }
        val chip = GroupChip(groups, selectedGroup, onGroup)
        LazyRow(Modifier.padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Group names are distinct, so they serve as stable keys. The !! holds because
            // mapNotNull keeps nulls out of the list.
            items(
                groups.size,
                ItemKey({ it!! }, groups),
                ItemContentType(NoContentType, groups),
            ) { i -> chip(this, i) }
        }
        // Cells get the filtered list, so onWatch receives that list and an index into it, and the
        // watch screen's channel switching stays within the chosen group.
        val cell = ChannelGridCell(shown, onWatch)
        LazyVerticalGrid(GridCells.Adaptive(160.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            items(shown.size) { i -> cell(this, i) }
        }
    }
}

@Composable
fun ChannelCard(ch: Channel, onClick: () -> Unit) {
    // clip comes before background and clickable, so both the fill and the touch indication keep
    // the rounded corners.
    Column(Modifier.clip(RoundedCornerShape(12.dp)).background(CARD).clickable(onClick = onClick).padding(10.dp)) {
        ChannelImage(ch.logo, ch.tvgId, ch.name,
            Modifier.fillMaxWidth().height(90.dp).clip(RoundedCornerShape(8.dp)).background(BG), 18, 8)
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            HealthDot(ch.url)
            Text(ch.name, color = TEXT, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** The logo, or while there is none the channel's name in its place. */
@Composable
fun ChannelImage(logo: String?, tvgId: String?, name: String, modifier: Modifier, fontSize: Int, pad: Int) {
    // Keyed on logo, so a new URL restarts the download, and a null logo yields no image. Any
    // failure, or bytes BitmapFactory cannot decode, leave the value null, and the name is drawn
    // instead.
    val image by produceState<ImageBitmap?>(null, logo) {
        value = logo?.let { url ->
            withContext(Dispatchers.IO) {
                try {
                    http.newCall(Request.Builder().url(url).build()).execute()
                        .use { BitmapFactory.decodeStream(it.body!!.byteStream())?.asImageBitmap() }
                } catch (e: Exception) {
                    null
                }
            }
        }
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        val img = image
        if (img != null) Image(img, name, Modifier.fillMaxSize().padding(pad.dp), contentScale = ContentScale.Fit)
        else Text(name, Modifier.padding(pad.dp), color = TEXT, fontSize = fontSize.sp, textAlign = TextAlign.Center,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun HealthDot(url: String) {
    // streamHealth is a snapshot map, so the dot recomposes when CheckHealth writes this URL. A
    // missing entry means the check has not finished. contentDescription carries the state for
    // screen readers.
    val (color, said) = when (streamHealth[url]) {
        true -> Color(0xFF43A047) to "работает"
        false -> Color(0xFFE53935) to "не отвечает"
        null -> MUTED to "проверяется"
    }
    Box(Modifier.padding(end = 6.dp).size(8.dp).clip(CircleShape).background(color).semantics { contentDescription = said })
}

@Composable
fun ChannelSideList(channels: List<Channel>, cur: Int, guide: Epg.Guide?, onSelect: (Int) -> Unit, modifier: Modifier) {
    // The current time is taken at each recomposition and handed to SideListRow together with the
    // guide.
    val row = SideListRow(channels, cur, guide, System.currentTimeMillis(), onSelect)
    @Suppress("UNCHECKED_CAST")
    val key = IndexedItemKey({ i, _ -> i }, channels) as (Int) -> Any
    // cur is used only when the list state is first created, to scroll to the channel that opened
    // the screen; later changes of cur do not scroll the list.
    LazyColumn(modifier, rememberLazyListState(cur)) {
        items(channels.size, key, IndexedNoContentType(channels)) { i -> row(this, i) }
    }
}

@Composable
fun WatchScreen(channels: List<Channel>, initialIndex: Int, guide: Epg.Guide?, onSend: (Channel) -> Unit, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val activity = ctx as? Activity
    // remember(initialIndex) resets cur when the screen is shown again with another start index,
    // for example from a relay message.
    var cur by remember(initialIndex) { mutableIntStateOf(initialIndex) }
    val status = remember { mutableStateOf("") }
    // One player serves the screen's whole life; PlayerReleaseDisposable receives it when the
    // screen leaves.
    val player = remember { ExoPlayer.Builder(ctx).build() }
    val watchdog = remember { Handler(Looper.getMainLooper()) }
    val ch = channels[cur]
    // Alternative sources are all entries with the same name, ch included. srcIdx starts at the
    // first entry equal to ch and is recreated on each channel change.
    val alts = remember(channels, cur) { channels.filter { it.name == ch.name } }
    val srcIdx = remember(alts, ch) { mutableStateOf(alts.indexOf(ch)) }
    // Sets watchActive on the activity while this screen is shown; ActivityWatchDisposable
    // receives the context for when it leaves.
    DisposableEffect(ctx) {
        (ctx as? MainActivity)?.watchActive = true
        ActivityWatchDisposable(ctx)
    }
    DisposableEffect(activity) {
        // Forces sensor landscape and immersive full screen while watching; OrientationDisposable
        // receives the activity for when the screen leaves.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        @Suppress("DEPRECATION")
        activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        OrientationDisposable(activity)
    }
    DisposableEffect(player) { PlayerReleaseDisposable(player) }
    // Runs once per newly shown channel; in AppScreens this pushes the channel's index to the
    // relay.
    LaunchedEffect(ch) { onSend(ch) }
    // Keyed on srcIdx.value, so each source change, from giveUp or a new channel, disposes the old
    // listener and watchdog and then opens the new source. Headers other than User-Agent become
    // default request properties, and a fixed agent is used when no User-Agent header is given.
    DisposableEffect(srcIdx, srcIdx.value) {
        val (cleanUrl, headers) = splitUrl(alts[srcIdx.value].url)
        val ua = headers["User-Agent"] ?: "FenriLor-Player"
        val extra = headers - "User-Agent"
        val msf = DefaultMediaSourceFactory(DefaultHttpDataSource.Factory().setUserAgent(ua)
            .setDefaultRequestProperties(extra).setAllowCrossProtocolRedirects(true))
        val nearLive = Ref.BooleanRef()
        val reopenNearLive = Ref.ObjectRef<() -> Unit>()
        // alive starts true for this source and goes to WatchListenerDisposable with the listener
        // and the watchdog.
        val alive = Ref.BooleanRef().apply { element = true }
        val listener = WatchPlayerListener(Ref.IntRef(), nearLive, player, Ref.BooleanRef(), Ref.BooleanRef(), status,
            cleanUrl, msf, watchdog, reopenNearLive, ua, extra, alive, alts, srcIdx)
        player.addListener(listener)
        // Clears status text left by the previous source before the new one opens.
        status.value = ""
        open(cleanUrl, nearLive, player, msf, watchdog, reopenNearLive)
        WatchListenerDisposable(alive, watchdog, player, listener)
    }
    // While the activity's pipState is true, only the video surface is drawn, without the side
    // list or controls.
    val pip = (ctx as? MainActivity)?.pipState?.value == true
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The factory runs once and attaches the new SurfaceView to the shared player.
        AndroidView({ SurfaceView(it).also(player::setVideoSurfaceView) }, Modifier.fillMaxSize())
        if (!pip) {
            ChannelSideList(channels, cur, guide, { cur = it }, Modifier.width(360.dp).fillMaxHeight().background(BG.copy(alpha = 0.85f)))
            Column(Modifier.align(Alignment.TopEnd).padding(16.dp), horizontalAlignment = Alignment.End) {
                TextButton(onClick = onClose) { Text("Закрыть", color = TEXT) }
                Text(status.value, color = TEXT)
            }
        }
    }
}

@Composable
fun AddPlaylistScreen(
    busy: Boolean, error: String?, hasChannels: Boolean, currentSource: String?,
    onBack: () -> Unit, onLoadUrl: (String) -> Unit, onPick: () -> Unit,
) {
    var url by remember { mutableStateOf("") }
    // A fresh code each time this screen enters composition, separate from App's remote code.
    val pairCode = remember { newCode() }
    // Holds the id of the last handled event. It starts null, and each poll sends it so only newer
    // events come back.
    val after = remember { AtomicReference<Long?>(null) }
    // Polls every 3 s while this screen is shown, and an unparseable reply counts as no event. An
    // event's id is stored even when it has no url, and a blank url is skipped so it never sets
    // the empty-address error.
    LaunchedEffect(pairCode) {
        while (true) {
            val event = withContext(Dispatchers.IO, block = PairingPoll(pairCode, after))
                ?.let { try { JSONObject(it) } catch (e: JSONException) { null } }
            if (event != null) {
                after.set(event.optLong("id"))
                event.optString("url").takeIf { it.isNotBlank() }?.let(onLoadUrl)
            }
            delay(3000)
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Плейлист", color = TEXT, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        if (currentSource != null) Text("Сейчас: $currentSource", color = MUTED)
        OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), singleLine = true,
            placeholder = ComposableSingletons.urlPlaceholder)
        // While busy, both load buttons are disabled, so a second download cannot start.
        Button(onClick = { onLoadUrl(url) }, enabled = !busy) { Text(if (busy) "Загрузка…" else "Загрузить") }
        OutlinedButton(onClick = onPick, enabled = !busy, content = ComposableSingletons.openFileLabel)
        // Cancel is offered only when there is a list to go back to.
        if (hasChannels) TextButton(onClick = onBack, content = ComposableSingletons.cancelLabel)
        if (error != null) Text(error, color = Color(0xFFFF8A80))
        ComposableSingletons.tvCodeLabel()
        Text(pairCode, color = ACCENT, fontSize = 32.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun RemoteDialog(remoteCode: String, onDismiss: () -> Unit) {
    // An outside tap and the button both call onDismiss, which in AppScreens hides the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
        title = { Text("Код пульта") },
        text = { Text(remoteCode, fontSize = 32.sp, fontWeight = FontWeight.Bold) },
    )
}
