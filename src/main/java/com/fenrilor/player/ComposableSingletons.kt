package com.fenrilor.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Shared composable lambdas used by the screens in MainActivity.kt
internal object `ComposableSingletons$MainActivityKt` {

	var lambda_1: @Composable () -> Unit = {
		App()
	}

	// Placeholder shown in the playlist URL field
	var lambda_2: @Composable () -> Unit = {
		Text(text = "https://...m3u", color = MUTED.copy(alpha = 0.6f))
	}

	var lambda_3: @Composable RowScope.() -> Unit = {
		Text(text = "Открыть файл .m3u", color = MUTED)
	}

	var lambda_4: @Composable RowScope.() -> Unit = {
		Text(text = "Отмена", color = MUTED.copy(alpha = 0.7f))
	}

	var lambda_5: @Composable () -> Unit = {
		Text(text = "Код с ТВ", color = Color(0xFF9EA9B4))
	}

}
