package com.fenrilor.player

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

/** При уходе с экрана возвращает свободную ориентацию и сбрасывает флаги системного UI. */
class OrientationDisposable(private val activity: Activity?) : DisposableEffectResult {
    /**
     * A null activity makes this a no-op.
     */
    override fun dispose() { activity?.run {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // Zero clears every system UI flag at once, not only those set by the watch screen.
        window.decorView.systemUiVisibility = 0
    }
    }
}
