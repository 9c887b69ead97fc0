// Stand-in for the hosts the launcher talks to, which this machine can't reach: the account site
// (browser sign-in and sign-up pages), its auth API (tokens, the user and its identities), the
// profile API, avatar storage, and the download host (manifests, status.json files, builds).
// One HTTP server on 127.0.0.1; everything is kept in memory and every reply is computed from the
// request and this state. Not the real services: see README.md.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class StubServer(
    /** Pause between 32 KiB chunks of a build download, so a download can be watched and cancelled. */
    private val chunkDelayMillis: Long = 40,
    /** Lifetime of an access token. */
    private val tokenTtlSeconds: Long = 3600,
    /** The folder holding the stand-in TankX app image. */
    tankxDir: File = File("stubs/tankx"),
) {
    private class Account(val id: String, val email: String, val password: String, val createdAt: Instant) {
        val identities = mutableListOf<Pair<String, String>>() // identity id to provider
        var displayName: String? = null
        var bio: String? = null
        var avatarUrl: String? = null
        var updatedAt: Instant = createdAt
        var lastRenameAt: Instant? = null
        val history = mutableListOf<Pair<String, Instant>>() // earlier name to when it changed, newest first
    }

    private class Status(var state: String, var message: String?, var expectedBackAt: String?, var since: Instant)
    private class PendingCode(val accountId: String, val challenge: String)
    private class Avatar(val bytes: ByteArray, val mime: String)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val codes = ConcurrentHashMap<String, PendingCode>()
    private val accessTokens = ConcurrentHashMap<String, Pair<String, Instant>>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val avatars = ConcurrentHashMap<String, Avatar>()
    private val statuses = ConcurrentHashMap(
        mapOf(
            "tankx" to Status("ONLINE", null, null, Instant.now()),
            "gardeto" to Status("ONLINE", null, null, Instant.now()),
        ),
    )

    /** The TankX build: the app image zipped, with filler data so the download takes a while. */
    val tankxZip: ByteArray = zipFolder(tankxDir)
    private val launcherBuild: ByteArray = Random(7).nextBytes(256 * 1024)
    private val launcherVersion = "1.1.0"
    private val json = Json { prettyPrint = false }

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        createContext("/") { exchange -> exchange.use { route(it) } }
    }

    val port: Int get() = server.address.port
    val origin: String get() = "http://127.0.0.1:$port"

    fun start(): StubServer = apply { server.start() }
    fun stop() = server.stop(0)

    /** Changes a status.json while the server runs ("tankx", or "gardeto" for the launcher's own). */
    fun setStatus(productId: String, state: String, message: String? = null, expectedBackAt: String? = null) {
        statuses[productId] = Status(state, message, expectedBackAt, Instant.now())
    }

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val method = exchange.requestMethod
        val query = parseForm(exchange.requestURI.rawQuery)
        when {
            method == "GET" && path == "/tankx/latest.json" -> manifest(exchange, "tankx", "1.0.0", "/tankx/TankX-1.0.0-linux.zip", tankxZip)
            method == "GET" && path == "/launcher/latest.json" ->
                manifest(exchange, "launcher", launcherVersion, "/launcher/tick-gaming-$launcherVersion-linux.deb", launcherBuild)
            method == "GET" && path == "/tankx/TankX-1.0.0-linux.zip" -> sendSlowly(exchange, tankxZip)
            method == "GET" && path == "/launcher/tick-gaming-$launcherVersion-linux.deb" -> send(exchange, 200, launcherBuild, "application/octet-stream")
            method == "GET" && path == "/tankx/status.json" -> status(exchange, "tankx")
            method == "GET" && path == "/status.json" -> status(exchange, "gardeto")
            method == "POST" && path == "/stub/status" -> {
                val product = query["product"] ?: "tankx"
                val state = query["state"]?.uppercase()
                if (state !in setOf("ONLINE", "DEGRADED", "MAINTENANCE", "OFFLINE") || !statuses.containsKey(product)) {
                    return sendJson(exchange, 400, error("bad_request", "product must be tankx or gardeto, state one of ONLINE, DEGRADED, MAINTENANCE, OFFLINE"))
                }
                setStatus(product, state!!, query["message"], query["expectedBackAt"])
                status(exchange, product)
            }
            path == "/launcher/login" || path == "/launcher/signup" -> signInPage(exchange, signUp = path.endsWith("signup"), query)
            method == "POST" && path == "/auth/v1/token" -> token(exchange, query["grant_type"])
            method == "GET" && path == "/auth/v1/user" -> withAccount(exchange) { sendJson(exchange, 200, userJson(it)) }
            method == "DELETE" && path.startsWith("/auth/v1/user/identities/") -> withAccount(exchange) { account ->
                val id = decode(path.substringAfterLast('/'))
                val removed = synchronized(account) { account.identities.removeIf { it.first == id } }
                if (removed) sendJson(exchange, 200, JsonObject(emptyMap()))
                else sendJson(exchange, 404, error("identity_not_found", "No such identity on this account."))
            }
            method == "GET" && path == "/v1/me" -> withAccount(exchange) { sendJson(exchange, 200, profileJson(it)) }
            method == "PATCH" && path == "/v1/me" -> withAccount(exchange) { updateProfile(exchange, it) }
            method == "GET" && path.startsWith("/v1/users/") && path.endsWith("/name-history") -> {
                val account = accounts[decode(path.removePrefix("/v1/users/").removeSuffix("/name-history"))]
                    ?: return sendJson(exchange, 404, error("user_not_found", "No such user."))
                val history = synchronized(account) { account.history.toList() }
                sendJson(exchange, 200, buildJsonObject {
                    put("history", buildJsonArray {
                        history.forEach { (name, at) -> add(buildJsonObject { put("displayName", name); put("changedAt", at.toString()) }) }
                    })
                })
            }
            path.startsWith("/storage/v1/object/") -> storage(exchange, path.removePrefix("/storage/v1/object/"))
            else -> sendJson(exchange, 404, error("not_found", "Nothing at $method $path."))
        }
    }

    // --- download host ---------------------------------------------------------------------

    private fun manifest(exchange: HttpExchange, productId: String, version: String, path: String, build: ByteArray) {
        val host = exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port"
        sendJson(exchange, 200, buildJsonObject {
            put("productId", productId)
            put("version", version)
            put("channel", "stable")
            put("publishedAt", "2026-11-20T12:00:00Z")
            put("artifacts", buildJsonObject {
                put("linux", buildJsonObject {
                    put("url", "http://$host$path")
                    put("sha256", sha256(build))
                    put("sizeBytes", build.size)
                })
            })
        })
    }

    private fun status(exchange: HttpExchange, productId: String) {
        val status = statuses.getValue(productId)
        sendJson(exchange, 200, buildJsonObject {
            put("productId", productId)
            put("state", status.state)
            put("message", status.message)
            put("since", status.since.toString())
            put("expectedBackAt", status.expectedBackAt)
            put("updatedAt", Instant.now().toString())
        })
    }

    private fun sendSlowly(exchange: HttpExchange, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", "application/zip")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        runCatching {
            exchange.responseBody.use { out ->
                bytes.asList().chunked(32 * 1024).forEach { chunk ->
                    out.write(chunk.toByteArray())
                    out.flush()
                    Thread.sleep(chunkDelayMillis)
                }
            }
        } // a client that cancels closes the connection mid-way
    }

    // --- account site and auth API ---------------------------------------------------------

    private fun signInPage(exchange: HttpExchange, signUp: Boolean, query: Map<String, String>) {
        val redirect = query["redirect_to"].orEmpty()
        if (!redirect.startsWith("http://127.0.0.1:") && !redirect.startsWith("http://localhost:")) {
            return sendHtml(exchange, 400, "<p>redirect_to must be a loopback address.</p>")
        }
        val title = if (signUp) "Sign up" else "Log in"
        if (exchange.requestMethod == "GET") {
            return sendHtml(exchange, 200, """
                <h1>$title to Tick Gaming</h1>
                <form method="post" action="${exchange.requestURI.rawPath}?${exchange.requestURI.rawQuery}">
                <label>Email <input name="email"></label> <label>Password <input name="password" type="password"></label>
                <label>Continue with <select name="provider"><option>email</option><option>discord</option><option>google</option><option>twitch</option></select></label>
                <button>$title</button></form>
            """.trimIndent())
        }
        val form = parseForm(exchange.requestBody.readBytes().decodeToString())
        val email = form["email"]?.trim()?.lowercase().orEmpty()
        val password = form["password"].orEmpty()
        val provider = form["provider"]?.takeIf { it in setOf("email", "discord", "google", "twitch") } ?: "email"
        if (email.isEmpty() || password.isEmpty()) return sendHtml(exchange, 400, "<p>Enter an email and a password.</p>")
        val account = signIn(signUp, email, password, provider)
            ?: return sendHtml(exchange, if (signUp) 409 else 401, if (signUp) "<p>That email already has an account.</p>" else "<p>Wrong email or password.</p>")
        val code = UUID.randomUUID().toString()
        codes[code] = PendingCode(account.id, query["code_challenge"].orEmpty())
        val location = redirect + (if ('?' in redirect) "&" else "?") + "code=${encode(code)}&state=${encode(query["state"].orEmpty())}"
        exchange.responseHeaders.add("Location", location)
        exchange.sendResponseHeaders(303, -1)
    }

    /** Signs up or logs in as the sign-in page's form does; the provider used is linked to the account. */
    private fun signIn(signUp: Boolean, email: String, password: String, provider: String): Account? {
        val account = synchronized(accounts) {
            val existing = accounts.values.firstOrNull { it.email == email }
            when {
                signUp && existing != null -> null
                signUp -> Account(UUID.randomUUID().toString(), email, password, Instant.now()).also {
                    it.identities += UUID.randomUUID().toString() to "email"
                    accounts[it.id] = it
                }
                existing?.password == password -> existing
                else -> null
            }
        } ?: return null
        synchronized(account) {
            if (account.identities.none { it.second == provider }) account.identities += UUID.randomUUID().toString() to provider
        }
        return account
    }

    /** A new account signed up by email, and an access token for it, as the sign-in page would give. */
    fun signUpForAccessToken(email: String): String {
        val account = signIn(true, email, "tick-tock", "email") ?: error("$email already has an account")
        return UUID.randomUUID().toString().also { accessTokens[it] = account.id to Instant.now().plusSeconds(tokenTtlSeconds) }
    }

    private fun token(exchange: HttpExchange, grantType: String?) {
        val body = runCatching { Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject }.getOrNull()
            ?: return sendJson(exchange, 400, error("bad_json", "The body is not JSON."))
        fun field(name: String) = (body[name] as? JsonPrimitive)?.contentOrNull.orEmpty()
        val accountId = when (grantType) {
            "pkce" -> {
                val pending = codes.remove(field("auth_code"))
                val challenge = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(field("code_verifier").toByteArray()))
                pending?.takeIf { it.challenge == challenge }?.accountId
            }
            "refresh_token" -> refreshTokens.remove(field("refresh_token"))
            else -> null
        } ?: return sendJson(exchange, 400, error("invalid_grant", "The code or refresh token is invalid or used."))
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        val expiresAt = Instant.now().plusSeconds(tokenTtlSeconds)
        accessTokens[access] = accountId to expiresAt
        refreshTokens[refresh] = accountId
        sendJson(exchange, 200, buildJsonObject {
            put("access_token", access)
            put("token_type", "bearer")
            put("expires_in", tokenTtlSeconds)
            put("expires_at", expiresAt.epochSecond)
            put("refresh_token", refresh)
            put("user", userJson(accounts.getValue(accountId)))
        })
    }

    private fun withAccount(exchange: HttpExchange, block: (Account) -> Unit) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (accountId, expiresAt) = token?.let { accessTokens[it] }
            ?: return sendJson(exchange, 401, error("unauthorized", "Sign in first."))
        if (Instant.now().isAfter(expiresAt)) return sendJson(exchange, 401, error("token_expired", "The access token has expired."))
        block(accounts.getValue(accountId))
    }

    private fun userJson(account: Account): JsonObject = buildJsonObject {
        put("id", account.id)
        put("email", account.email)
        put("identities", buildJsonArray {
            synchronized(account) { account.identities.toList() }.forEach { (id, provider) ->
                add(buildJsonObject { put("identity_id", id); put("id", account.id); put("user_id", account.id); put("provider", provider) })
            }
        })
    }

    // --- profile API -----------------------------------------------------------------------

    private fun profileJson(account: Account): JsonObject = synchronized(account) {
        buildJsonObject {
            put("userId", account.id)
            put("displayName", account.displayName)
            put("bio", account.bio)
            put("avatarUrl", account.avatarUrl)
            put("createdAt", account.createdAt.toString())
            put("updatedAt", account.updatedAt.toString())
        }
    }

    private fun updateProfile(exchange: HttpExchange, account: Account) {
        val patch = runCatching { Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject }.getOrNull()
            ?: return sendJson(exchange, 400, error("bad_json", "The body is not JSON."))
        fun text(name: String): String? = patch[name]?.takeUnless { it is JsonNull }?.jsonPrimitive?.contentOrNull
        val now = Instant.now()
        synchronized(accounts) {
            val name = text("displayName")?.trim()
            if (name != null && name != account.displayName) {
                if (name.isEmpty()) return sendJson(exchange, 400, error("invalid_name", "Display names can't be blank."))
                if (accounts.values.any { it !== account && it.displayName.equals(name, ignoreCase = true) }) {
                    return sendJson(exchange, 409, error("name_taken", "That display name is already taken."))
                }
                val retryAt = account.lastRenameAt?.plus(Duration.ofHours(24))
                if (retryAt != null && now.isBefore(retryAt)) {
                    return sendJson(exchange, 429, error("rename_cooldown", "Display names can change once every 24 hours.", retryAt))
                }
                // Choosing the first name is not a rename, so it neither waits nor starts the cooldown.
                account.displayName?.let {
                    account.history.add(0, it to now)
                    account.lastRenameAt = now
                }
                account.displayName = name
            }
            if ("bio" in patch) account.bio = text("bio")
            if ("avatarUrl" in patch) account.avatarUrl = text("avatarUrl")
            account.updatedAt = now
        }
        sendJson(exchange, 200, profileJson(account))
    }

    // --- avatar storage --------------------------------------------------------------------

    private fun storage(exchange: HttpExchange, rest: String) {
        if (exchange.requestMethod == "GET" && rest.startsWith("public/avatars/")) {
            val avatar = avatars[rest.removePrefix("public/")] ?: return sendJson(exchange, 404, error("not_found", "No such object."))
            return send(exchange, 200, avatar.bytes, avatar.mime)
        }
        if (!rest.startsWith("avatars/")) return sendJson(exchange, 404, error("not_found", "No such bucket."))
        withAccount(exchange) { account ->
            // Each user writes only under their own folder.
            if (rest.split('/').getOrNull(1) != account.id) return@withAccount sendJson(exchange, 403, error("forbidden", "Not your folder."))
            when (exchange.requestMethod) {
                "POST" -> {
                    val mime = exchange.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream"
                    avatars[rest] = Avatar(exchange.requestBody.readBytes(), mime)
                    sendJson(exchange, 200, buildJsonObject { put("Key", rest) })
                }
                "DELETE" -> if (avatars.remove(rest) != null) sendJson(exchange, 200, buildJsonObject { put("message", "Deleted") })
                else sendJson(exchange, 404, error("not_found", "No such object."))
                else -> sendJson(exchange, 405, error("method_not_allowed", "Use POST or DELETE."))
            }
        }
    }

    // --- helpers ---------------------------------------------------------------------------

    private fun error(code: String, message: String, retryAt: Instant? = null): JsonObject = buildJsonObject {
        put("code", code)
        put("message", message)
        if (retryAt != null) put("retryAt", retryAt.toString())
    }

    private fun sendJson(exchange: HttpExchange, status: Int, body: JsonElement) =
        send(exchange, status, json.encodeToString(JsonElement.serializer(), body).toByteArray(), "application/json")

    private fun sendHtml(exchange: HttpExchange, status: Int, body: String) =
        send(exchange, status, "<!doctype html><title>Tick Gaming</title>$body".toByteArray(), "text/html; charset=utf-8")

    private fun send(exchange: HttpExchange, status: Int, bytes: ByteArray, contentType: String) {
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parseForm(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }

    private fun decode(value: String) = URLDecoder.decode(value, "UTF-8")
    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    companion object {
        fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        private fun zipFolder(dir: File): ByteArray {
            val buffer = ByteArrayOutputStream()
            ZipOutputStream(buffer).use { zip ->
                dir.walkTopDown().filter { it.isFile }.sortedBy { it.path }.forEach { file ->
                    zip.putNextEntry(ZipEntry(file.relativeTo(dir).invariantSeparatorsPath))
                    zip.write(file.readBytes())
                    zip.closeEntry()
                }
                zip.putNextEntry(ZipEntry("TankX/lib/data.bin"))
                zip.write(Random(42).nextBytes(2 * 1024 * 1024))
                zip.closeEntry()
            }
            return buffer.toByteArray()
        }
    }
}

/** Starts the stand-in server and prints its origin; it runs until the process is stopped. */
fun main() {
    val server = StubServer().start()
    println("stubs listening on ${server.origin}")
    Thread.currentThread().join()
}
