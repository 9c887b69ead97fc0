package com.gardeto.launcher.install

import com.sun.net.httpserver.HttpServer
import com.gardeto.launcher.model.SessionTokens

import java.net.InetSocketAddress
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Serves this user's session to a launched game exactly once, via a
 * throwaway localhost-only HTTP server. Localhost-only means nothing off this
 * machine can reach it; after the first GET every further request gets 410
 * and the server shuts down.
 */
class SessionHandoff private constructor(private val server: HttpServer) {

    val port: Int get() = server.address.port

    /**
     * The handler or the timeout may already have stopped the server, so an exception from
     * stopping it again is swallowed.
     */
    fun close() {
        runCatching { server.stop(0) }
    }

    companion object {
        fun start(tokens: SessionTokens): SessionHandoff {
            // Port 0 lets the OS pick a free port, which is read back through port. Backlog 0 uses
            // the system default.
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            // compareAndSet lets exactly one request win, even when two arrive at the same moment.
            val served = AtomicBoolean(false)
            // The body is a URL-encoded form built once. expiresAt goes in without encoding.
            val responseBody = listOf(
                "access_token=${tokens.accessToken.encode()}",
                "refresh_token=${tokens.refreshToken.encode()}",
                "expires_at=${tokens.expiresAt}",
            ).joinToString("&").toByteArray()

            server.createContext("/session") { exchange ->
                if (!served.compareAndSet(false, true)) {
                    // A length of -1 sends 410 with no body.
                    exchange.sendResponseHeaders(410, -1)
                    exchange.close()
                } else {
                    exchange.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
                    exchange.responseHeaders.add("Cache-Control", "no-store")
                    // The exact length is declared up front, so the body isn't sent chunked.
                    exchange.sendResponseHeaders(200, responseBody.size.toLong())
                    exchange.responseBody.use { it.write(responseBody) }
                    // Can't stop the server from inside its own handler.
                    Thread { server.stop(0) }.apply { isDaemon = true }.start()
                }
            }
            server.start()

            // In case the game never asks for it — don't keep a port open
            // forever. Shut down at once: the delayed stop still runs, then its thread ends.
            Executors.newSingleThreadScheduledExecutor { runnable ->
                Thread(runnable, "session-handoff-timeout").apply { isDaemon = true }
            }.apply {
                schedule({ runCatching { server.stop(0) } }, 60, TimeUnit.SECONDS)
                shutdown()
            }

            return SessionHandoff(server)
        }

        private fun String.encode(): String = URLEncoder.encode(this, "UTF-8")
    }
}
