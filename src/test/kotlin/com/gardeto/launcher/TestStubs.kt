package com.gardeto.launcher

import stubs.StubServer

/** One stand-in server for the test run; the endpoint setting points every request at it. */
object TestStubs {
    val server: StubServer by lazy {
        StubServer(chunkDelayMillis = 20).start().also { System.setProperty("gardeto.launcher.endpoint", it.origin) }
    }
}
