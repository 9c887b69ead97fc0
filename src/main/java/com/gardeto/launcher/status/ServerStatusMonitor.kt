package com.gardeto.launcher.status

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.gardeto.launcher.api.ServerStatusApi
import com.gardeto.launcher.model.Product
import com.gardeto.launcher.model.ServerStatusResult
import com.gardeto.launcher.model.statusUrl

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A composition local holding the current [ServerStatusResult] for every monitored product,
 * keyed by product id. Products without a configured status endpoint simply have no entry.
 * Any composable can read it with:
 * ```
 * val statuses = LocalServerStatuses.current
 * val check = statuses["my-product"]
 * ```
 */
val LocalServerStatuses: ProvidableCompositionLocal<Map<String, ServerStatusResult>> =
    compositionLocalOf { emptyMap() }

/**
 * Fetches and polls the built-in launcher status endpoint plus every [Product] that has one,
 * publishing the latest results into [LocalServerStatuses] for the whole subtree. Each
 * endpoint is polled once immediately and then every [STATUS_REFRESH_INTERVAL_MS]. Mount this
 * high in the app tree so statuses are shared.
 */
@Composable
fun ProvideServerStatuses(products: List<Product>, content: @Composable () -> Unit) {
    val statuses = remember { mutableStateOf<Map<String, ServerStatusResult>>(emptyMap()) }
    // The built-in entry always exists, followed by whatever products declare.
    val targets = remember(products) {
        buildMap {
            // Products are put after this entry, so a product whose id is "gardeto" replaces
            // this URL.
            put("gardeto", "https://dl.launcher.example/status.json")
            products.forEach { product ->
                product.statusUrl?.let { put(product.id, it) }
            }
        }
    }

    // Keyed on targets, so a changed product list cancels this loop and starts a fresh one with an
    // immediate fetch.
    LaunchedEffect(targets) {
        while (true) {
            // The whole map is replaced at once, so products dropped from targets lose their
            // entry. Until the first round finishes, readers see an empty map.
            statuses.value = fetchAll(targets)
            // The delay counts from the end of a round, so a 3s fetch with the 60s interval starts
            // rounds 63s apart.
            delay(STATUS_REFRESH_INTERVAL_MS)
        }
    }

    CompositionLocalProvider(LocalServerStatuses provides statuses.value) { content() }
}

// Dev builds re-poll every 10s; otherwise every 60s.
private val STATUS_REFRESH_INTERVAL_MS =
    if (System.getProperty("gardeto.launcher.devBuild") == "true") 10_000L else 60_000L

/**
 * Checks every target concurrently so one slow endpoint can't stall the rest, returning a
 * complete map. Network IO runs off the main thread.
 */
suspend fun fetchAll(targets: Map<String, String>): Map<String, ServerStatusResult> =
    withContext(Dispatchers.IO) {
        // If any fetch throws, its siblings are cancelled and the exception leaves fetchAll, which
        // also ends the polling loop.
        coroutineScope {
            targets.map { (productId, statusUrl) ->
                async { productId to ServerStatusApi.fetch(statusUrl) }
            }.awaitAll().toMap()
        }
    }
