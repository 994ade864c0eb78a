package com.fenrilor.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the app's screens
internal object ComposableSingletons {

	var app: @Composable () -> Unit = {
		App()
	}

	// Placeholder shown in the playlist URL field
	var urlPlaceholder: @Composable () -> Unit = {
		Text(text = "https://...m3u", color = MUTED.copy(alpha = 0.6f))
	}

	var openFileLabel: @Composable RowScope.() -> Unit = {
		Text(text = "Открыть файл .m3u", color = MUTED)
	}

	var cancelLabel: @Composable RowScope.() -> Unit = {
		Text(text = "Отмена", color = MUTED.copy(alpha = 0.7f))
	}

	var tvCodeLabel: @Composable () -> Unit = {
		Text(text = "Код с ТВ", color = MUTED)
	}

}
