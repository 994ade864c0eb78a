/*
 * Hosts the player's Compose UI (MnogoApp) in one activity that keeps the screen on and installs a
 * process-wide cookie handler accepting all cookies before content is set. onStart and onStop keep
 * visibleFlag in step with visibility. When the user leaves while watchActive is true, the
 * activity requests 16:9 picture-in-picture. The resulting mode is mirrored into pipState for
 * Compose to observe.
 */
package com.fenrilor.player

import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy

class MainActivity : ComponentActivity() {

    // Флаг "пользователь смотрит видео"
    var watchActive = false
    // Флаг "приложение на экране"
    var visibleFlag = false
    // Флаг PiP
    val pipState: MutableState<Boolean> = mutableStateOf(false)

    @Suppress("DEPRECATION")
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // При уходе с экрана во время просмотра переходим в PiP

        if (watchActive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            try {
                // Any failure to enter PiP is swallowed, so the activity just goes to the
                // background in normal mode.
                enterPictureInPictureMode(android.app.PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build())
            } catch (e: Exception) { }
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Writing a MutableState recomposes its readers, letting the UI switch layout when PiP
        // starts or ends.
        pipState.value = isInPictureInPictureMode
    }

    override fun onStart() { super.onStart(); visibleFlag = true }
    override fun onStop()  { super.onStop(); visibleFlag = false }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Включаем cookies, если CookieHandler по умолчанию не установлен.
        // Если уже установлен, ничего не делаем.
        if (CookieHandler.getDefault() == null) {
            // A null store makes CookieManager use its built-in in-memory store, so cookies do not
            // outlive the process.
            CookieHandler.setDefault(CookieManager(null, CookiePolicy.ACCEPT_ALL))
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent(content = ::MnogoApp)
    }
}
