package com.gardeto.launcher.model

/**
 * Only manifestUrl is nullable; an available product is expected to carry one, as the sole
 * available entry here does.
 */
data class Product(
    val id: String,
    val name: String,
    val tagline: String,
    val available: Boolean,
    val letterMark: String,
    val category: GameCategory,
    val manifestUrl: String? = null,
    val unavailableLabel: String = "In Development",
    val description: String = "",
    val highlights: List<String> = emptyList(),
    val platforms: List<String> = emptyList(),
)
