package com.fenrilor.player

import org.junit.Test

class StartTest : AppTest() {
    @Test fun withoutPlaylistTheAddScreenOpens() {
        start()
        waitText("Открыть файл .m3u")
        waitText("Код с ТВ")
    }
}
