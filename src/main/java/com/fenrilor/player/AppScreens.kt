/*
 * Draws the screen chosen by the shared screen state and wires each screen's callbacks back into
 * App's MutableState objects. These are read at every invoke, so each callback writes the same
 * state App owns. The Watch branch adds a back handler that returns to the list and pushes the
 * watched index on IO. The Add branch routes URLs to loadUrl and file picks to the launcher. The
 * remote dialog draws over whichever screen is active.
 */
package com.fenrilor.player

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class AppScreens(
    private val ctx: Context,
    private val remoteCode: String,
    private val screenDelegate: MutableState<Screen>,
    private val guideDelegate: MutableState<Epg.Guide?>,
    private val scope: CoroutineScope,
    private val channelsDelegate: MutableState<List<Channel>>,
    private val selectedGroupDelegate: MutableState<String>,
    private val errorDelegate: MutableState<String?>,
    private val showRemoteDelegate: MutableState<Boolean>,
    private val busyDelegate: MutableState<Boolean>,
    private val filePicker: ManagedActivityResultLauncher<String, Uri?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            when (val s = screenDelegate.value) {
                Screen.List -> ChannelGrid(
                    channels = channelsDelegate.value,
                    selectedGroup = selectedGroupDelegate.value,
                    onGroup = { selectedGroupDelegate.value = it },
                    onWatch = { list, idx -> screenDelegate.value = Screen.Watch(list, idx) },
                    onAdd = { errorDelegate.value = null; screenDelegate.value = Screen.Add },
                    onRemote = { showRemoteDelegate.value = true },
                )
                is Screen.Watch -> {
                    // Back is intercepted only while watching; on the other screens it falls
                    // through to the system.
                    BackHandler { screenDelegate.value = Screen.List }
                    WatchScreen(
                        channels = s.list,
                        initialIndex = s.start,
                        guide = guideDelegate.value,
                        onSend = { ch -> scope.launch(Dispatchers.IO, block = PushWatchedIndex(ch, remoteCode, channelsDelegate)) },
                        onClose = { screenDelegate.value = Screen.List },
                    )
                }
                Screen.Add -> AddPlaylistScreen(
                    busy = busyDelegate.value,
                    error = errorDelegate.value,
                    hasChannels = channelsDelegate.value.isNotEmpty(),
                    currentSource = PlaylistStore.source(ctx),
                    onBack = { errorDelegate.value = null; screenDelegate.value = Screen.List },
                    onLoadUrl = { url -> loadUrl(scope, busyDelegate, errorDelegate, ctx, channelsDelegate, selectedGroupDelegate, screenDelegate, url) },
                    onPick = { filePicker.launch("*/*") },
                )
            }
            if (showRemoteDelegate.value) RemoteDialog(remoteCode) { showRemoteDelegate.value = false }
        }
    }
}
