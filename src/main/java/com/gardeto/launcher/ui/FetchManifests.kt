package com.gardeto.launcher.ui

import com.gardeto.launcher.api.ManifestApi
import com.gardeto.launcher.model.ReleaseManifest
import com.gardeto.launcher.model.sampleCatalog

/**
 * Fetches the manifest of every product that has a manifest URL, one after another,
 * keyed by product id. Products whose manifest can't be fetched are left out.
 */
suspend fun fetchManifests(): Map<String, ReleaseManifest> =
    sampleCatalog
        .mapNotNull { product ->
            product.manifestUrl?.let { ManifestApi.fetch(it) }
        }
        .associateBy { it.productId }
